/*
 * Keeps dated weight and BMI records and can mirror them as rows of a TableLayout, sorted by date.
 * Records come from a CSV file with a header row (readData), from a Bundle (setData) or one at a
 * time through addEntry, and are stored with weights in kilograms. m_dataMap holds the records and
 * m_viewMap holds the row for each date; both are keyed by the same Date so that unit changes and
 * removals can find the row. getData and writeCsv write the records back out using the fixed
 * serialization date format, while table cells use the device's default date format. Methods that
 * can fail return a localized message string on failure and null on success.
 */
package com.ei.bmicalc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BmiDataSet {
    /**
     * Used both to split lines in readData and to join fields in writeCsv; a comma has no special
     * meaning as a split regex.
     */
    private final String SEPARATOR = ",";
    /**
     * The date format used when serializing the data set to the save files. Intentionally
     * not using the system default formats to make this locale independent.
     */
    public static final DateFormat SERIALIZATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Cell positions within a row; getNewRow adds the cells in exactly this order, so these values
     * must match that order.
     */
    public enum TableCols {
        DATE        (0),
        WEIGHT      (1),
        BMI         (2),
        CATEGORY    (3);

        public final int order;
        TableCols(int o){
            order = o;
        }
    }

    /**
     * A simple POJO to hold records into assoc. arrays
     */
    static class BMIRecord {
        private final Date date;
        /**
         * Always kilograms, because addEntry converts pound values before building the record.
         */
        private final double weight;
        private final double BMI;

        BMIRecord(Date d, double w, double b){
            date   = d;
            weight = w;
            BMI    = b;
        }
    }

    /**
     * One record per Date key: adding the same Date again replaces the earlier record.
     */
    private final Map<Date, BMIRecord> m_dataMap;
    /**
     * Filled only when a table exists; its keys are a subset of m_dataMap's keys.
     */
    private final Map<Date, View> m_viewMap;
    /**
     * Device-default format for table cells; addEntry both compares and parses cell text with it,
     * so it must be the same format getNewRow writes.
     */
    private final DateFormat m_dateFormat;
    private final WeightCategories m_wCat;
    private final NumberFormat m_ftWeight;
    private final NumberFormat m_ftBMI;
    private final TableLayout  m_tableLayout;
    private final Context      m_context;
    private final LayoutInflater m_inflater;

    public BmiDataSet(final TableLayout table, Context context){
        m_dataMap   = new HashMap<>();
        m_viewMap   = new HashMap<>();
        m_dateFormat= DateFormat.getDateInstance();
        m_wCat      = new WeightCategories();
        // At most one decimal for weight (72.36 becomes "72.4") and two for BMI (22.857 becomes
        // "22.86").
        m_ftWeight  = new DecimalFormat("###.#");
        m_ftBMI     = new DecimalFormat("###.##");
        m_tableLayout = table;
        m_context   = context;

        // The inflater is only needed to build rows, so it stays null when there is no table;
        // addEntry never builds rows in that case.
        if(m_tableLayout != null)
            m_inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        else
            m_inflater = null;
    }

    /**
     * If the file cannot be opened, returns file_open_err; otherwise parses it and returns the
     * result of the shared reader-based parser.
     */
    public String readData(final File file, final boolean isImperial){
        FileReader fr;
        BufferedReader reader;
        try {
            fr = new FileReader(file);
            reader = new BufferedReader(fr);
        } catch (IOException e) {
            return(m_context.getResources().getString(R.string.file_open_err));
        }

        final String ret = readData(reader, isImperial);
        // The BufferedReader is already closed in the parser's finally block; this also closes the
        // underlying FileReader.
        closeStreamMayBe(fr);
        return ret;
    }

    public String readData(final InputStream iStream, final boolean isImperial){
        final InputStreamReader inputStreamReader = new InputStreamReader(iStream);
        final BufferedReader reader = new BufferedReader(inputStreamReader);

        final String ret = readData(reader, isImperial);
        closeStreamMayBe(inputStreamReader);
        return ret;
    }

    /**
     * Columns are found by matching header names against the localized date, weight and BMI
     * strings, so a file only parses where those strings match. The first bad number or date stops
     * parsing and returns its error, while records added before that point are kept.
     */
    private String readData(final BufferedReader reader, final boolean isImperial) {
        try {
            String line = reader.readLine();

            // First line must be a header
            if(line == null) {
                return m_context.getResources().getString(R.string.file_empty);
            } else {
                final List<String> header = Arrays.asList(line.split(SEPARATOR));
                final int dateIdx   = header.indexOf(m_context.getResources().getString(R.string.date));
                final int weightIdx = header.indexOf(m_context.getResources().getString(R.string.weight));
                final int bmiIdx    = header.indexOf(m_context.getResources().getString(R.string.bmi));

                if(dateIdx == -1 || weightIdx == -1 || bmiIdx == -1){
                    return m_context.getResources().getString(R.string.file_header_err);
                } else {
                    // Preparing to parse data
                    final int maxSize = Math.max(dateIdx, Math.max(weightIdx, bmiIdx)) + 1;

                    while((line = reader.readLine()) != null){
                        final String[] parts = line.split(SEPARATOR);

                        // Is there enough data on this row?
                        if(parts.length >= maxSize) {
                            final double weight, bmi;
                            final Date d;
                            try {
                                weight = Double.parseDouble(parts[weightIdx]);
                            } catch (NumberFormatException e) {
                                return m_context.getResources().getString(R.string.file_invalid_weight);
                            }

                            try {
                                bmi = Double.parseDouble(parts[bmiIdx]);
                            } catch (NumberFormatException e) {
                                return m_context.getResources().getString(R.string.file_invalid_bmi);
                            }

                            try {
                                d = SERIALIZATION_DATE_FORMAT.parse(parts[dateIdx]);
                            } catch (ParseException e) {
                                return m_context.getResources().getString(R.string.file_invalid_date);
                            }

                            // File weights are kilograms, so no conversion is requested; a date
                            // already present is overwritten.
                            addEntry(d, weight, bmi, false);
                        } // inner if
                    } // while

                    // New rows show kilograms, so when the display is imperial the weight cells
                    // are rewritten in pounds after loading.
                    if (isImperial) {
                        setMetricType(isImperial);
                    }
                }
            }
        } catch (IOException e){
            return m_context.getResources().getString(R.string.file_open_err);
        } finally {
            closeStreamMayBe(reader);
        }

        // Null signals a successful read.
        return null;
    }

    /**
     * Flattens the records into three parallel arrays where one index is one record, in the map's
     * iteration order rather than by date; dates use the serialization format so that setData can
     * parse them.
     */
    public Bundle getData(){
        final Bundle ret = new Bundle();
        final String[] dates = new String[m_dataMap.size()];
        final double[] bmis = new double[m_dataMap.size()];
        final double[] weights = new double[m_dataMap.size()];

        int i=0;
        for(Date d : m_dataMap.keySet()){
            BMIRecord datum = m_dataMap.get(d);

            // i advances only for stored records; the arrays are sized to the map, so every slot
            // is filled when no value is null.
            if(datum != null) {
                dates[i] = SERIALIZATION_DATE_FORMAT.format(datum.date);
                bmis[i] = datum.BMI;
                weights[i] = datum.weight;
                i++;
            }
        }
        ret.putStringArray(  BmiDataContract.PAST_DATES.value, dates);
        ret.putDoubleArray(BmiDataContract.PAST_BMIS.value, bmis);
        ret.putDoubleArray(BmiDataContract.PAST_WEIGHTS.value, weights);
        return(ret);
    }

    /**
     * The dates array drives the loop, and the other two arrays are read at the same index. When
     * isImperial is true, addEntry treats each weight as pounds and converts it. A parse failure
     * stops the loop and keeps the entries added so far.
     */
    public void setData(final Bundle d, final boolean isImperial){
        if(d == null) return;

        final String[] dates    = d.getStringArray(  BmiDataContract.PAST_DATES.value);
        final double[] bmis     = d.getDoubleArray(BmiDataContract.PAST_BMIS.value);
        final double[] weights  = d.getDoubleArray(BmiDataContract.PAST_WEIGHTS.value);

        if(bmis!=null && weights!=null && dates!=null) {
            try {
                for (int i = 0; i < dates.length; i++) {
                    addEntry(SERIALIZATION_DATE_FORMAT.parse(dates[i]), weights[i], bmis[i], isImperial);
                }
            } catch (ParseException ignore){ /* We know the format beforehand, should not get exception */ }
        }
    }

    /**
     * Only the weight cell changes, recomputed from the stored kilograms (70 kg × 2.2046 =
     * 154.322, shown as "154.3"); BMI and category do not depend on units.
     */
    public void setMetricType(boolean imperial){
        TableRow row;

        for(Date d : m_viewMap.keySet()){
            row = (TableRow)m_viewMap.get(d);
            final BMIRecord rec = m_dataMap.get(d);

            if(row != null && rec != null){
                double w = rec.weight;

                if(imperial) {
                    w = BmiUtils.kgToLb(w);
                }

                ( (TextView) (row.getChildAt(TableCols.WEIGHT.order)) )
                        .setText(m_ftWeight.format(w));
            }
        }
    }

    /**
     * Stores the record, then updates the matching table row or inserts a new row in date order. A
     * weight given in pounds is converted first, so both the map and a new row use kilograms.
     */
    public void addEntry(final Date d, double weight, final double bmi, boolean isImperial){
        if(isImperial){ weight = BmiUtils.lbToKg(weight); }

        // Update the map
        m_dataMap.put(d, new BMIRecord(d, weight, bmi));

        // The view part runs only when both a table and a context are available.
        if(m_tableLayout != null && m_context != null) {
            TextView date;
            TextView w;
            TextView b;
            TextView cat;

            // Rows are matched by formatted text, so two Dates on the same day but with different
            // times map to the same row even though their map keys differ.
            final String sResDate = m_dateFormat.format(d);
            TableRow r;
            boolean entryFound = false;

            // Iterating the table to insert the item, sorted by date
            for (int i = 0; i < m_tableLayout.getChildCount(); i++) {
                r = (TableRow)m_tableLayout.getChildAt(i);
                date = (TextView) r.getChildAt(TableCols.DATE.order);
                final String sDate = date.getText().toString();

                // Same day already shown: its cells are updated in place and m_viewMap is left as
                // it is.
                if (sResDate.equals(sDate)) {
                    // This date is already there, update
                    entryFound = true;
                    w = (TextView) r.getChildAt(TableCols.WEIGHT.order);
                    b = (TextView) r.getChildAt(TableCols.BMI.order);
                    cat = (TextView) r.getChildAt(TableCols.CATEGORY.order);
                    w.setText(m_ftWeight.format(weight));
                    b.setText(m_ftBMI.format(bmi));
                    cat.setText(m_context.getString(m_wCat.getCategoryNameID(bmi)));
                    r.getChildAt(TableCols.CATEGORY.order).setBackgroundResource(m_wCat.getCategoryStyleID(bmi));
                    break;
                } else { // Capturing the first item with later date
                    // Cell text is parsed back to a Date. Rows that do not parse are passed over,
                    // and the new row goes before the first later date, which keeps ascending
                    // order if the table is already sorted.
                    Date pDate = null;
                    try {
                        pDate = m_dateFormat.parse(sDate);
                    } catch (ParseException ignore) {
                    }

                    if (pDate != null) {
                        if (d.before(pDate)) {
                            // Add this item before this table row
                            entryFound = true;
                            addView(d, weight, bmi, i);
                            break;
                        }
                    }
                } // inner if else
            } // for

            // No item found with later date, adding the item at the end.
            if (!entryFound) {
                // -1 tells addView to append.
                addView(d, weight, bmi, -1);
            }
        } // outer if
    }// addEntry

    /**
     * Removes only the record rows and re-adds them in ascending date order after any other
     * children of the table; it needs a non-null table.
     */
    public void redraw(){
        for(final View view : m_viewMap.values()) { m_tableLayout.removeView(view); }
        final List<Date> sKeys = new ArrayList<>(m_viewMap.keySet());
        Collections.sort(sKeys);
        for(final Date d : sKeys){
            m_tableLayout.addView(m_viewMap.get(d));
        }
    }

    /**
     * Registers the row in m_viewMap so that setMetricType, removeEntry, redraw and clearTable can
     * find it.
     */
    private void addView(final Date d, final double weight, final double bmi, final int index){
        final TableRow r = getNewRow(d, weight, bmi);
        m_viewMap.put(d, r);
        if(index == -1) {
            m_tableLayout.addView(r);
        } else {
            m_tableLayout.addView(r, index);
        }
    }

    /**
     * Builds the four cells in TableCols order; the category label and background both come from
     * WeightCategories based on the BMI value.
     */
    private TableRow getNewRow(final Date d, double w, double b){
        final TableRow newRow = new TableRow(m_tableLayout.getContext());

        final TextView date = (TextView) m_inflater.inflate(R.layout.body_cell, newRow, false);
        date.setText(m_dateFormat.format(d));
        date.setTextAppearance(m_context, R.style.table_body);

        final TextView weight = (TextView)m_inflater.inflate(R.layout.body_cell, newRow, false);
        weight.setText(m_ftWeight.format(w));
        weight.setTextAppearance(m_context, R.style.table_body);

        final TextView bmi = (TextView)m_inflater.inflate(R.layout.body_cell, newRow, false);
        bmi.setText(m_ftBMI.format(b));
        bmi.setTextAppearance(m_context, R.style.table_body);

        final TextView category = (TextView)m_inflater.inflate(R.layout.body_cell, newRow, false);
        category.setText(m_context.getString(m_wCat.getCategoryNameID(b)));
        category.setBackgroundResource(m_wCat.getCategoryStyleID(b));

        newRow.addView(date);
        newRow.addView(weight);
        newRow.addView(bmi);
        newRow.addView(category);
        newRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT));

        return(newRow);
    }

    /**
     * Empties both maps and removes only the record rows; with no table m_viewMap is empty, so the
     * table is never touched.
     */
    public  void clearTable(){
        m_dataMap.clear();
        for(final View v : m_viewMap.values()){ m_tableLayout.removeView(v); }
        m_viewMap.clear();
    }


    /**
     * Has no effect for a date that is not stored; the lookup needs the exact Date, time included.
     */
    public void removeEntry(final Date d){
        if(m_dataMap.containsKey(d)){
            m_dataMap.remove(d);
            if(m_tableLayout!=null) {
                m_tableLayout.removeView(m_viewMap.get(d));
                m_viewMap.remove(d);
            }
        }
    }

    /**
     * Returns file_not_writable if the file cannot be opened; otherwise writes through the stream
     * overload, which closes the stream.
     */
    public String writeCsv(final File file){
        FileOutputStream os;
        try{
            os = new FileOutputStream(file);
        } catch (IOException e){
            return(m_context.getResources().getString(R.string.file_not_writable));
        }

        return writeCsv(os);
    }

    /**
     * The header uses the same localized names that readData searches for, so a file written and
     * read under the same locale parses back. Weights are written in kilograms with
     * Double.toString (70.5 becomes "70.5"), which Double.parseDouble reads back.
     */
    public String writeCsv(final FileOutputStream os){
        try{
            final List<Date> sortedDates = new ArrayList<>(m_dataMap.keySet());
            // Write headers
            os.write(m_context.getResources().getString(R.string.date).getBytes());
            os.write(SEPARATOR.getBytes());
            os.write(m_context.getResources().getString(R.string.weight).getBytes());
            os.write(SEPARATOR.getBytes());
            os.write(m_context.getResources().getString(R.string.bmi).getBytes());
            os.write('\n');

            // Write data
            Collections.sort(sortedDates);
            for(final Date d: sortedDates){
                final BMIRecord datum = m_dataMap.get(d);

                if(datum != null ) {
                    os.write(SERIALIZATION_DATE_FORMAT.format(datum.date).getBytes());
                    os.write(SEPARATOR.getBytes());
                    os.write(Double.toString(datum.weight).getBytes());
                    os.write(SEPARATOR.getBytes());
                    os.write(Double.toString(datum.BMI).getBytes());
                    os.write('\n');
                }
            }
        } catch(IOException e ){
            return(m_context.getResources().getString(R.string.file_not_writable));
        } finally {
            // Closes the stream whether or not the writes succeeded.
            closeStreamMayBe(os);
        }

        return(null);
    }

    /**
     * Accepts null and ignores errors on close.
     */
    private void closeStreamMayBe(final Closeable stream){
        if(stream != null){
            try {
                stream.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Reflects stored records, not table rows.
     */
    public boolean isEmpty() {
        return m_dataMap.isEmpty();
    }
}
