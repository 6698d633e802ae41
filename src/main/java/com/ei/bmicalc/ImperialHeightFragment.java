package com.ei.bmicalc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Height input shown either as centimeters or as feet plus inches. The fragment starts in metric
 * mode because m_blnIsImperial defaults to false. Switching modes converts the value already
 * entered.
 */
public class ImperialHeightFragment extends Fragment {
    private boolean m_blnIsImperial;
    private EditText  m_txtHeightCm;
    private EditText m_txtHeightFeet;
    private EditText m_txtHeightInch;
    private TextView m_lblCm;
    private TextView m_lblFeet;
    private TextView m_lblInch;
    /**
     * The "#" pattern prints no fraction digits and rounds half-even, so 175.26 is shown as "175".
     */
    private final NumberFormat m_nfIntFormatter = new DecimalFormat("#");

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static ImperialHeightFragment newInstance() {
        return new ImperialHeightFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_height, container, false);

        m_txtHeightCm  = rootView.findViewById(R.id.txt_cm);
        m_txtHeightFeet= rootView.findViewById(R.id.txt_feet);
        m_txtHeightInch= rootView.findViewById(R.id.txt_inch);
        m_lblCm         = rootView.findViewById(R.id.lbl_cm);
        m_lblFeet       = rootView.findViewById(R.id.lbl_feet);
        m_lblInch       = rootView.findViewById(R.id.lbl_inch);

        return rootView;
    }

    /**
     * Does nothing when the requested mode is already active. The height must be read before the
     * flag flips, because getHeight picks its fields by the flag.
     */
    public void setMetricType(final boolean imperial){
        if(imperial != m_blnIsImperial) {
            final double height = this.getHeight();
            final double convertedHeight = (imperial? BmiUtils.cmToIn(height) : BmiUtils.inToCm(height));
            final int metricsToHide = (imperial? View.GONE : View.VISIBLE);
            final int  imperialToHide = (imperial? View.VISIBLE : View.GONE);

            // Hide the metrics entries
            m_txtHeightCm.setVisibility(metricsToHide);
            m_lblCm.setVisibility(metricsToHide);
            // Display the imperial entries
            m_txtHeightFeet.setVisibility(imperialToHide);
            m_txtHeightInch.setVisibility(imperialToHide);
            m_lblFeet.setVisibility(imperialToHide);
            m_lblInch.setVisibility(imperialToHide);
            // Must be set before updateUI, which also chooses fields by it.
            m_blnIsImperial = imperial;
            // Update the UI
            updateUI(convertedHeight);
        }
    }

    /**
     * Get the height value in the currently selected units
     * @return The height in inches when imperial, otherwise in cms
     */
    public double getHeight(){
        // Empty fields count as 0. On a parse error a toast is shown and the sum so far is
        // returned, for example just the feet when the inch field is bad.
        double ret = 0;

        if(m_blnIsImperial){
            // Height in feet + inches
            try {
                // Height in inches
                if (!m_txtHeightFeet.getText().toString().isEmpty()) {
                    ret += BmiUtils.feetToInches(
                            Double.parseDouble(m_txtHeightFeet.getText().toString()));
                }

                if (!m_txtHeightInch.getText().toString().isEmpty()) {
                    ret += Double.parseDouble(
                            m_txtHeightInch.getText().toString());
                }
            } catch(NumberFormatException e){
                Toast.makeText(getContext(), getString(R.string.height_type), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Height in cms
            try {
                if (!m_txtHeightCm.getText().toString().isEmpty()) {
                    ret = Double.parseDouble(
                            m_txtHeightCm.getText().toString()
                    );
                }
            } catch(NumberFormatException e){
                Toast.makeText(getContext(), getString(R.string.height_type), Toast.LENGTH_SHORT).show();
            }

        }

        return(ret);
    }

    /**
     * newHeight must be in the units of the mode that imperial selects.
     */
    public void setHeight(final int newHeight, final boolean imperial){
        // Make sure metric type is the same we are setting the value
        if(imperial != m_blnIsImperial){
            setMetricType(imperial);
        }

        updateUI(newHeight);
    }

    /**
     * The value is in the active mode's units: inches when imperial. Zero clears all three fields.
     */
    private void updateUI(final double newHeight){
        if(newHeight == 0){
            // Delete everything
            m_txtHeightFeet.setText("");
            m_txtHeightInch.setText("");
            m_txtHeightCm.setText("");
        } else {
            if(m_blnIsImperial) {
                // Updating inch and feet fields, both split from the same whole inches so that
                // rounding never shows 12 in.
                final double inches = Math.rint(newHeight);
                m_txtHeightFeet.setText(m_nfIntFormatter.format((int) BmiUtils.inchToFeet(inches)));
                m_txtHeightInch.setText(m_nfIntFormatter.format(inches % BmiUtils.INCHES_IN_FEET));
            } else {
                // Updating cms field
                m_txtHeightCm.setText(m_nfIntFormatter.format(newHeight));
            }
        }
    }
}
