/*
 * Robolectric tests that drive MainActivity the way a user would, by typing into its fields,
 * choosing spinner items, tapping the calendar and pressing buttons, then reading the BMI table,
 * toasts, dialogs and written files. The start method builds a fresh activity before every test.
 * The controller and activity fields are shared by all helpers, so any test that recreates or
 * restarts the activity must reassign activity before calling them again. The expected CSV strings
 * use the serialization date format for today, so they match what save and autosave write on the
 * day the test runs.
 */
package com.ei.bmicalc;

import static com.ei.bmicalc.BmiDataSet.TableCols.BMI;
import static com.ei.bmicalc.BmiDataSet.TableCols.CATEGORY;
import static com.ei.bmicalc.BmiDataSet.TableCols.DATE;
import static com.ei.bmicalc.BmiDataSet.TableCols.WEIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One test for each thing the app does, driven through MainActivity as the app joins its parts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Formatted with the same formatter the data set writes CSV dates with, so expected file text
	 * compares directly with saved output.
	 */
	private static final String TODAY = BmiDataSet.SERIALIZATION_DATE_FORMAT.format(new Date());
	private static final String HEADER = "Date,Weight,BMI\n";
	/**
	 * 70 kg at 175 cm gives 70 / 1.75² = 70 / 3.0625 = 22.857142857142858; the CSV keeps the
	 * unrounded double, while the table shows 22.86.
	 */
	private static final String TABLE_OF_70_KG = HEADER + TODAY + ",70.0,22.857142857142858\n";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start()
	{
		// Reports external storage as mounted, so the activity can use it; the autosave and
		// pre-KitKat save tests read their files back from there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start, post-create, resume and visible, so views, the picked day
		// and any autosave read back are all in place before a test touches them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private String text(final int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Always writes the centimetre field, so a test that has switched height to feet and inches
	 * must fill those fields itself instead.
	 */
	private void enter(final String weight, final String height)
	{
		((EditText) activity.findViewById(R.id.txt_weight)).setText(weight);
		((EditText) activity.findViewById(R.id.txt_cm)).setText(height);
		activity.findViewById(R.id.btn_calculate).performClick();
	}

	private void select(final int spinner, final int position)
	{
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// Spinner selection callbacks arrive through the main looper, so it is idled before the
		// test checks the swapped fields or the rewritten table.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a day as a tap on the calendar does, through its listener. */
	private void pickDay(final Calendar day)
	{
		final CalendarView calendar = activity.findViewById(R.id.cal_date);
		// CalendarView hands its listener to a private delegate, and setting the date from code
		// does not notify it, so the listener the activity registered is fetched by reflection and
		// called directly.
		final Object delegate = ReflectionHelpers.getField(calendar, "mDelegate");
		((CalendarView.OnDateChangeListener) ReflectionHelpers.getField(delegate, "mOnDateChangeListener"))
				.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	private static Calendar yesterday()
	{
		final Calendar day = Calendar.getInstance();
		// Calendar.add carries across month and year ends, so on the 1st this gives the last day
		// of the previous month.
		day.add(Calendar.DAY_OF_MONTH, -1);
		return day;
	}

	private TableLayout table()
	{
		return activity.findViewById(R.id.table_bmi);
	}

	private TextView cell(final int row, final BmiDataSet.TableCols col)
	{
		// Columns are found through TableCols.order rather than fixed indexes; rows are in table
		// order, which is by date with the earliest first.
		return (TextView) ((TableRow) table().getChildAt(row)).getChildAt(col.order);
	}

	private void assertToast(final int message)
	{
		// Only the latest toast is compared, so a test checking several messages asserts after
		// each step.
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** The file name field of the dialog that the save below KitKat shows. */
	private static EditText fileNameField()
	{
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The AppCompat dialog puts its custom view inside the custom panel, and the file name
		// field is that view's first child.
		return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
	}

	private static String read(final File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	private String autosave() throws Exception
	{
		// Autosave writes CurrentFile.csv into the app's external files directory when the
		// activity stops.
		return read(new File(activity.getExternalFilesDir(null), "CurrentFile.csv"));
	}

	@Test
	public void startShowsTheInputsAndPicksToday()
	{
		final int[] ids = {R.id.btn_calculate, R.id.btn_clear, R.id.btn_save, R.id.btn_load};
		final String[] words = {"Calculate", "Clear", "Save", "Load"};
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals(words[i], text(ids[i]));
			assertTrue(activity.findViewById(ids[i]).isEnabled());
		}
		final long picked = ((CalendarView) activity.findViewById(R.id.cal_date)).getDate();
		assertEquals(TODAY, BmiDataSet.SERIALIZATION_DATE_FORMAT.format(new Date(picked)));
		// The height fragment is an ImperialHeightFragment even while cm is selected; the unit
		// decides which of its fields show.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frg_height) instanceof ImperialHeightFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_cm).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.txt_feet).getVisibility());
		assertEquals("cm", ((Spinner) activity.findViewById(R.id.spn_height)).getSelectedItem());
		assertEquals("kg", ((Spinner) activity.findViewById(R.id.spn_weight)).getSelectedItem());
		assertEquals(0, table().getChildCount());
	}

	@Test
	public void calculateAddsSortedRowsAndReplacesTheSameDay()
	{
		enter("70", "175");
		assertEquals(DateFormat.getDateInstance().format(new Date()), cell(0, DATE).getText().toString());
		assertEquals("70", cell(0, WEIGHT).getText().toString());
		// The table rounds BMI to two decimals: 22.857… shows as 22.86.
		assertEquals("22.86", cell(0, BMI).getText().toString());
		assertEquals("Healthy", cell(0, CATEGORY).getText().toString());
		assertEquals(R.drawable.body_cell_healthy, shadowOf(cell(0, CATEGORY).getBackground()).getCreatedFromResId());
		// A second calculation on the same day replaces that day's row rather than adding one: 80
		// / 3.0625 ≈ 26.12 turns the category to Overweight.
		enter("80", "175");
		assertEquals(1, table().getChildCount());
		assertEquals("Overweight", cell(0, CATEGORY).getText().toString());
		pickDay(yesterday());
		enter("60", "175");
		// Rows are sorted by date, so yesterday's 60 kg sits above today's 80 kg.
		assertEquals(2, table().getChildCount());
		assertEquals("60", cell(0, WEIGHT).getText().toString());
		assertEquals("80", cell(1, WEIGHT).getText().toString());
	}

	@Test
	public void calculateReportsMistakes()
	{
		// An empty weight fails to parse and reports weight_type, while a weight of zero parses
		// but is rejected as weight_invalid.
		enter("", "175");
		assertToast(R.string.weight_type);
		enter("0", "175");
		assertToast(R.string.weight_invalid);
		// For height the empty field gives height_invalid and text that is not a number gives
		// height_type.
		enter("70", "");
		assertToast(R.string.height_invalid);
		enter("70", "tall");
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.height_type)));
		// None of the rejected inputs adds a row.
		assertEquals(0, table().getChildCount());
	}

	@Test
	public void heightUnitSwapsTheFieldsAndConverts()
	{
		((EditText) activity.findViewById(R.id.txt_cm)).setText("175");
		// Position 1 is feet and inches: 175 cm is 68.9 in, shown as 5 ft and 8.9 in rounded to 9.
		select(R.id.spn_height, 1);
		assertEquals(View.GONE, activity.findViewById(R.id.txt_cm).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_inch).getVisibility());
		assertEquals("5", text(R.id.txt_feet));
		assertEquals("9", text(R.id.txt_inch));
		((EditText) activity.findViewById(R.id.txt_weight)).setText("70");
		activity.findViewById(R.id.btn_calculate).performClick();
		// BMI uses the rounded 5 ft 9 in, which is 69 in or 175.26 cm, so 70 / 1.7526² gives 22.79
		// rather than the 22.86 for 175 cm.
		assertEquals("22.79", cell(0, BMI).getText().toString());
		select(R.id.spn_height, 0);
		// Switching back converts 69 in to 175.26 cm, which shows as 175.
		assertEquals("175", text(R.id.txt_cm));
	}

	@Test
	public void weightUnitRewritesTheTableAndIsReadByCalculate()
	{
		enter("70", "175");
		select(R.id.spn_weight, 1);
		// Switching to pounds rewrites the shown weights: 70 kg × 2.20462 ≈ 154.3 lb.
		assertEquals("154.3", cell(0, WEIGHT).getText().toString());
		// The weight field is now read as pounds: 154 lb ≈ 69.85 kg, and 69.85 / 3.0625 ≈ 22.81;
		// the same day's row is replaced.
		enter("154", "175");
		assertEquals("154", cell(0, WEIGHT).getText().toString());
		assertEquals("22.81", cell(0, BMI).getText().toString());
	}

	@Test
	public void clearEmptiesTheTable()
	{
		enter("70", "175");
		activity.findViewById(R.id.btn_clear).performClick();
		assertEquals(0, table().getChildCount());
	}

	@Test
	public void saveWritesTheTableToThePickedDocument() throws Exception
	{
		activity.findViewById(R.id.btn_save).performClick();
		// An empty table only reports save_table_empty.
		assertToast(R.string.save_table_empty);
		enter("70", "175");
		activity.findViewById(R.id.btn_save).performClick();
		// The create-document request is wrapped in a chooser, so its action is read from the
		// chooser's EXTRA_INTENT.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		final File file = File.createTempFile("table", ".csv");
		final Uri uri = Uri.parse("content://com.ei.bmicalc.test/table.csv");
		final FileOutputStream out = new FileOutputStream(file);
		// The shadow content resolver hands this stream to the activity's write for the picked
		// URI, so the CSV lands in the temp file.
		shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> out);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(TABLE_OF_70_KG, read(file));
		activity.findViewById(R.id.btn_save).performClick();
		// A cancelled pick with no data is reported as save_failed.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertToast(R.string.save_failed);
	}

	@Test
	public void saveBelowKitKatAsksForAFileNameThatRecreationKeeps() throws Exception
	{
		enter("70", "175");
		// SDK_INT is forced to API 18, below KitKat, so save takes the file name dialog branch.
		// The static field outlives this test, so finally sets it to VANILLA_ICE_CREAM for later
		// tests in the same run.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try
		{
			activity.findViewById(R.id.btn_save).performClick();
			fileNameField().setText("table");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs any work the dialog button queued on the main looper before the file is read.
			shadowOf(Looper.getMainLooper()).idle();
			// The name typed as table is saved as table.txt at the root of external storage.
			assertEquals(TABLE_OF_70_KG, read(new File(Environment.getExternalStorageDirectory(), "table.txt")));
			// Recreation rebuilds the activity from its saved state, and the next dialog proposing
			// table.txt shows the name survived it.
			activity = controller.recreate().get();
			activity.findViewById(R.id.btn_save).performClick();
			assertEquals("table.txt", fileNameField().getText().toString());
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}

	@Test
	public void loadJoinsThePickedFileOrReportsIt() throws Exception
	{
		enter("70", "175");
		final File file = File.createTempFile("table", ".csv");
		// A 90 kg row dated 2020 loads in next to today's 70 kg row and sorts first; its BMI of
		// 29.4 gives Overweight.
		Files.write(file.toPath(), (HEADER + "2020-01-02,90.0,29.4\n").getBytes());
		activity.findViewById(R.id.btn_load).performClick();
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(2, table().getChildCount());
		assertEquals("90", cell(0, WEIGHT).getText().toString());
		assertEquals("Overweight", cell(0, CATEGORY).getText().toString());
		// A header naming Mass instead of Weight is rejected with file_header_err.
		Files.write(file.toPath(), "Date,Mass,BMI\n".getBytes());
		activity.findViewById(R.id.btn_load).performClick();
		// The first chooser intent is passed again as the request to answer, since each load
		// starts an equal one.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertToast(R.string.file_header_err);
		activity.findViewById(R.id.btn_load).performClick();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// A cancelled pick is reported as load_failed.
		assertToast(R.string.load_failed);
	}

	@Test
	public void stopAutosavesAndTheNextStartReadsItBack() throws Exception
	{
		enter("70", "175");
		// Pausing and stopping writes the autosave, which holds the same CSV as an explicit save.
		controller.pause().stop();
		assertEquals(TABLE_OF_70_KG, autosave());
		controller.destroy();
		// After destroy, start() builds a new activity that reads the autosave back, so the 70 kg
		// row reappears.
		start();
		assertEquals("70", cell(0, WEIGHT).getText().toString());
		enter("72", "175");
		assertEquals("72", cell(0, WEIGHT).getText().toString());
		controller.pause().stop();
		// 72 / 3.0625 = 23.510204081632654, and the same-day entry replaced the loaded row rather
		// than adding one.
		assertEquals(HEADER + TODAY + ",72.0,23.510204081632654\n", autosave());
	}

	@Test
	public void recreationKeepsTheDayTableInputsAndPounds()
	{
		pickDay(yesterday());
		select(R.id.spn_weight, 1);
		enter("154", "175");
		// Recreation must keep the picked day, the table, both inputs and the pound unit.
		activity = controller.recreate().get();
		assertEquals(DateFormat.getDateInstance().format(yesterday().getTime()), cell(0, DATE).getText().toString());
		assertEquals("154", cell(0, WEIGHT).getText().toString());
		assertEquals("154", text(R.id.txt_weight));
		assertEquals("175", text(R.id.txt_cm));
		assertEquals("lb", ((Spinner) activity.findViewById(R.id.spn_weight)).getSelectedItem());
		// Calculating again still targets yesterday and replaces that row, so the count stays at
		// one.
		activity.findViewById(R.id.btn_calculate).performClick();
		assertEquals(1, table().getChildCount());
	}

	@Test
	public void aboutMenuOpensTheAboutScreen()
	{
		shadowOf(activity).clickMenuItem(R.id.about);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		// The about screen is built from the intent the menu item started, and its content holds
		// the single TextView it creates.
		final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		final TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().startsWith("BMI Calc"));
	}
}
