package com.ei.bmicalc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * {@link android.app.Activity activity} that does the whole work.
 */
@SuppressWarnings({"CallToSuspiciousStringMethod", "DuplicateStringLiteralInspection"})
public class MainActivity extends AppCompatActivity
{
	/**
	 * Sets MIME type for document picker intent to text file.
	 */
	private static final String MIME_TEXT = "text/plain";

	/**
	 * Extension appended to legacy save file names, {@code .txt}.
	 */
	private static final String EXTENSION = ".txt";

	/**
	 * Activities started from this one with intent.
	 */
	private enum Activity
	{
		/**
		 * Load table activity id.
		 */
		LOAD(1),

		/**
		 * Save table activity id.
		 */
		SAVE(2);

		/**
		 * Id value.
		 */
		final int value;

		/**
		 * Creates enum value.
		 *
		 * @param value Id value
		 */
		Activity(final int value) {this.value = value;}
	}

	/**
	 * {@link BmiDataSet dataset holder} to simplify data manipulation.
	 */
	private BmiDataSet m_bmiHolder;

	/**
	 * Current date object to hold date user entered BMI values for
	 */
	private Calendar m_calDate = Calendar.getInstance();

	/**
	 * Calendar view to manage {@link #m_calDate}
	 */
	private CalendarView m_calViewDate;

	/**
	 * Height input container
	 */
	private ImperialHeightFragment m_heightFragment;

	/**
	 * Weight input container
	 */
	private EditText m_txtWeight;

	/**
	 * Height metrics selector
	 */
	private Spinner m_spnHeightMetrics;

	/**
	 * Weight metrics selector
	 */
	private Spinner m_spnWeightMetrics;

	/**
	 * Default location to save data to if user didn't save data manually
	 */
	private File m_flePersistent;

	/**
	 * Last output file selected by user in case of repeat save operation
	 */
	private String m_OutputFile;

	/**
	 * Set to true when data is modified
	 */
	private boolean m_isModified = false;

	/* Overrides */

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		m_flePersistent = new File(getExternalFilesDir(null), "CurrentFile.csv");
		initComponents();
		m_bmiHolder.redraw();
		populateData(savedInstanceState);
	}

	// Routes picker results by request code. A load that succeeds marks the table modified so it
	// is autosaved later; a save result leaves the flag alone.
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Activity.LOAD.value)
		{
			if (resultCode == RESULT_OK)
			{
				invokeHolderMayBe(data, requestCode);
				// Set only after a successful pick, so the loaded table reaches the persistent
				// file on the next autosave.
				m_isModified = true;
			}
			else
			{
				Toast.makeText(getBaseContext(), getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == Activity.SAVE.value)
		{
			if (resultCode == RESULT_OK)
			{
				invokeHolderMayBe(data, requestCode);
			}
			else
			{
				Toast.makeText(getBaseContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Autosave runs only if something changed since the last write.
		saveTableToStorageMayBe();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// These three values are read back in populateData when the activity is recreated.
		outState.putLong(BmiDataContract.DATE.value, m_calDate.getTimeInMillis());
		outState.putString(BmiDataContract.SAVE_FILE.value, m_OutputFile);
		outState.putBundle(BmiDataContract.BMI_TABLE.value, m_bmiHolder.getData());
		// Also clears the modified flag when the write succeeds, so a following onStop writes
		// nothing unless the table changes again.
		saveTableToStorageMayBe();
		final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		// Height is truncated to a whole number here, for example 170.6 is stored as 170.
		editor.putInt(BmiDataContract.HEIGHT.value, (int) m_heightFragment.getHeight());
		editor.putInt(BmiDataContract.HEIGHT_METRICS.value, m_spnHeightMetrics.getSelectedItemPosition());
		editor.putString(BmiDataContract.WEIGHT.value, m_txtWeight.getText().toString());
		editor.putInt(BmiDataContract.WEIGHT_METRICS.value, m_spnWeightMetrics.getSelectedItemPosition());
		editor.apply();
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			final Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* Methods */

	/**
	 * Finds views and sets up their listeners
	 */
	private void initComponents()
	{
		// CalendarView months are zero-based like Calendar, so the listener passes them straight
		// through.
		m_calViewDate = findViewById(R.id.cal_date);
		m_calViewDate.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
		{
			@Override
			public void onSelectedDayChange(final CalendarView view, final int year, final int month,
											final int dayOfMonth)
			{
				m_calDate.set(year, month, dayOfMonth);
			}
		});
		// The fragment must be declared in the layout with this id, or every later height call
		// fails.
		m_heightFragment = (ImperialHeightFragment) getSupportFragmentManager().findFragmentById(R.id.frg_height);
		m_txtWeight = findViewById(R.id.txt_weight);
		m_spnHeightMetrics = findViewById(R.id.spn_height);
		m_spnWeightMetrics = findViewById(R.id.spn_weight);
		final TableLayout bmiTable = findViewById(R.id.table_bmi);
		m_bmiHolder = new BmiDataSet(bmiTable, getApplicationContext());
		final Button calculateBtn = findViewById(R.id.btn_calculate);
		calculateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Get necessary data, check it
				double weight;
				try
				{
					// Empty or non-numeric text throws here and is reported as a type error before
					// any range check.
					weight = Double.parseDouble(m_txtWeight.getText().toString());
				}
				catch (NumberFormatException ignored)
				{
					Toast.makeText(getBaseContext(), getString(R.string.weight_type), Toast.LENGTH_SHORT).show();
					return;
				}
				final double height = m_heightFragment.getHeight();
				if (weight <= 0)
				{
					Toast.makeText(getBaseContext(), getString(R.string.weight_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				if (height <= 0)
				{
					Toast.makeText(getBaseContext(), getString(R.string.height_invalid), Toast.LENGTH_SHORT).show();
					return;
				}
				// Process options and write data to table
				final boolean USE_LB = m_spnWeightMetrics.getSelectedItem().equals(getString(R.string.lb));
				// The second argument is true whenever the weight is not in pounds.
				final double bmi = BmiUtils.getBmi(weight, !USE_LB, height,
						m_spnHeightMetrics.getSelectedItem().equals(getString(R.string.metric)));
				// The entry takes the date last picked in the calendar, not today's date.
				m_bmiHolder.addEntry(m_calDate.getTime(), weight, bmi, USE_LB);
				// addEntry writes the weight cell in kilograms; show the table in the selected unit.
				m_bmiHolder.setMetricType(USE_LB);
				m_isModified = true;
			}
		});
		m_spnWeightMetrics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
			{
				final boolean USE_LB = m_spnWeightMetrics.getItemAtPosition(i).equals(getString(R.string.lb));
				// Switching units only changes how the table is shown; it does not mark the data
				// modified.
				m_bmiHolder.setMetricType(USE_LB);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView)
			{
				// Method stub
			}
		});
		m_spnHeightMetrics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
			{
				m_heightFragment.setMetricType(m_spnHeightMetrics.getItemAtPosition(i)
						.equals(getString(R.string.imperial)));
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView)
			{
				// Method stub
			}
		});
		final Button clearBtn = findViewById(R.id.btn_clear);
		clearBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				m_bmiHolder.clearTable();
				m_isModified = true;
			}
		});
		final Button saveBtn = findViewById(R.id.btn_save);
		final Button loadBtn = findViewById(R.id.btn_load);
		// Storage state is read once at setup. Loading also works on read-only media, but saving
		// needs a writable mount.
		final String STATE = Environment.getExternalStorageState();
		loadBtn.setEnabled(STATE.equals(Environment.MEDIA_MOUNTED_READ_ONLY) || STATE.equals(Environment.MEDIA_MOUNTED));
		saveBtn.setEnabled(STATE.equals(Environment.MEDIA_MOUNTED));
		saveBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// Empty tables are refused in both the legacy and the document-picker paths.
				if (m_bmiHolder.isEmpty())
				{
					Toast.makeText(getBaseContext(), getString(R.string.save_table_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				// ACTION_CREATE_DOCUMENT exists only from KitKat on, so older devices ask for a
				// plain file name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					// No Storage Access Framework: ask for a file name in external storage
					final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.save_tbl_dialog);
					final EditText etFile = new EditText(MainActivity.this);
					etFile.setText(m_OutputFile);
					builder.setView(etFile);
					// Cleared while the dialog is open, so Cancel leaves no remembered name and OK
					// sets it again.
					m_OutputFile = null;
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int id)
						{
							m_OutputFile = etFile.getText().toString();
							// An empty name writes nothing.
							if (!m_OutputFile.isEmpty())
							{
								// The check ignores case: "data.TXT" is kept as is, while "data"
								// becomes "data.txt".
								if (!m_OutputFile.toLowerCase().endsWith(EXTENSION))
								{
									m_OutputFile += EXTENSION;
								}
								// The name is resolved against the external storage root, so it
								// may include subfolders.
								final File LEGACY_FILE = new File(Environment.getExternalStorageDirectory(), m_OutputFile);
								final String ERR_MSG = m_bmiHolder.writeCsv(LEGACY_FILE);
								// writeCsv returns null on success and an error message otherwise.
								if (ERR_MSG == null)
								{
									Toast.makeText(getBaseContext(), getString(R.string.saved_to_legacy) + LEGACY_FILE.getPath(), Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(getBaseContext(), ERR_MSG, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int id)
						{
							dialog.cancel();
						}
					});
					builder.show();
					return;
				}
				// In Kitkat+ and we have SAF
				final Intent intent = new Intent();
				intent.setType(MIME_TEXT);
				intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				final String TITLE = getString(R.string.save_tbl_dialog);
				// The request code is the only thing onActivityResult uses to tell save from load.
				startActivityForResult(Intent.createChooser(intent, TITLE), Activity.SAVE.value);
			}
		});
		loadBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				final Intent intent = new Intent();
				intent.setType(MIME_TEXT);
				// GET_CONTENT works on every API level, so loading needs no version split.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				final String TITLE = getString(R.string.load_tbl_dialog);
				startActivityForResult(Intent.createChooser(intent, TITLE), Activity.LOAD.value);
			}
		});
	}

	/**
	 * Invokes reader or writer functions to holder
	 *
	 * @param data       Result intent holding the file URI
	 * @param requestVal Requested action
	 */
	private void invokeHolderMayBe(final Intent data, final int requestVal)
	{
		// A missing intent or URI ends silently, with no toast.
		if (data == null)
		{
			return;
		}
		final Uri uri = data.getData();
		if (uri == null)
		{
			return;
		}
		String errMsg = null;
		try
		{
			if (requestVal == Activity.SAVE.value)
			{
				final OutputStream out = getContentResolver().openOutputStream(uri);
				if (out != null)
				{
					errMsg = m_bmiHolder.writeCsv((FileOutputStream) out);
				}
			}
			else
			{
				final InputStream in = getContentResolver().openInputStream(uri);
				if (in != null)
				{
					// Loaded values are read using the weight unit selected at that moment.
					errMsg = m_bmiHolder.readData(in, m_spnWeightMetrics.getSelectedItem().equals(getString(R.string.lb)));
				}
			}
		}
		catch (FileNotFoundException ignored)
		{
			// Only a missing file is caught here; other failures are left to the holder's returned
			// message.
			errMsg = String.format(getString(R.string.file_not_found_tmpl), uri.getPath());
		}
		if (errMsg != null)
		{
			Toast.makeText(getBaseContext(), errMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads data from preferences and saved instance state, if available
	 *
	 * @param savedInstanceState stored data
	 */
	private void populateData(final Bundle savedInstanceState)
	{
		// Restores preferences first, then the date, then the table. The table comes from saved
		// state if present, otherwise from the autosave file.
		m_calViewDate = findViewById(R.id.cal_date);
		final SharedPreferences PREF = getPreferences(MODE_PRIVATE);
		// Height units are selected before setHeight so its imperial flag matches the restored
		// selection. A missing preference gives position 0.
		m_spnHeightMetrics.setSelection(PREF.getInt(BmiDataContract.HEIGHT_METRICS.value, 0));
		m_heightFragment.setHeight(PREF.getInt(BmiDataContract.HEIGHT.value, 0),
				m_spnHeightMetrics.getSelectedItem().equals(getString(R.string.imperial)));
		m_txtWeight.setText(PREF.getString(BmiDataContract.WEIGHT.value, ""));
		m_spnWeightMetrics.setSelection(PREF.getInt(BmiDataContract.WEIGHT_METRICS.value, 0));
		final boolean USE_LB = m_spnWeightMetrics.getSelectedItem().equals(getString(R.string.lb));
		// TIME is null only when there is no saved state; then the date falls back to now.
		final Long TIME = savedInstanceState == null ? null : savedInstanceState.getLong(BmiDataContract.DATE.value);
		if (TIME == null)
		{
			final Date NOW = new Date();
			m_calDate.setTimeInMillis(NOW.getTime());
			m_calViewDate.setDate(NOW.getTime());
		}
		else
		{
			m_calDate.setTimeInMillis(TIME);
			m_calViewDate.setDate(TIME);
		}
		// Entries are keyed by day, as files hold them, so that a later entry for the day
		// replaces the earlier one.
		m_calDate.set(Calendar.HOUR_OF_DAY, 0);
		m_calDate.set(Calendar.MINUTE, 0);
		m_calDate.set(Calendar.SECOND, 0);
		m_calDate.set(Calendar.MILLISECOND, 0);
		boolean isPopulated = false;
		if (savedInstanceState != null)
		{
			m_OutputFile = savedInstanceState.getString(BmiDataContract.SAVE_FILE.value);
			final Bundle data = savedInstanceState.getBundle(BmiDataContract.BMI_TABLE.value);
			if (data != null)
			{
				// getData saved the weights in kilograms.
				m_bmiHolder.setData(data, false);
				isPopulated = true;
			}
		}
		// The autosave file is read only when saved state did not supply a table.
		if (!isPopulated && m_flePersistent.canRead())
		{
			m_bmiHolder.readData(m_flePersistent, m_spnWeightMetrics.getSelectedItem().equals(getString(R.string.lb)));
		}
		// The unit is applied after the data is in place, so the table shows the restored
		// selection.
		m_bmiHolder.setMetricType(USE_LB);
	}

	/**
	 * Stores internal table to storage if it was modified (thanks to lazy writing)
	 */
	private void saveTableToStorageMayBe()
	{
		// Writes only when changed, and clears the flag only when the write succeeds; a failure is
		// shown and retried on the next call. Both onStop and onSaveInstanceState call this.
		if (m_isModified)
		{
			final String errMsg = m_bmiHolder.writeCsv(m_flePersistent);
			if (errMsg == null)
			{
				m_isModified = false;
			}
			else
			{
				Toast.makeText(getBaseContext(), errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
