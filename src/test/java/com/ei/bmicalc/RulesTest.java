/*
 * Checks the rules beneath the screens directly, without an activity: the BMI formula in BmiUtils,
 * the category bands in WeightCategories and CSV reading and writing in BmiDataSet. The data set
 * gets the app context, from which it takes its error messages. readData answers null on success
 * or the message to show.
 */
package com.ei.bmicalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * The rules that the app rests on: the BMI formula, the category bands and the CSV files.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty data
	 * set.
	 */
	private final BmiDataSet data = new BmiDataSet(null, context);

	private String read(final String csv)
	{
		return data.readData(new ByteArrayInputStream(csv.getBytes()), false);
	}

	@Test
	public void bmiConvertsImperialUnitsAndAnswersMinusOneForZeroHeight()
	{
		// False flags mark pounds and inches: 154 lb ≈ 69.85 kg and 69 in = 1.7526 m give 69.85 /
		// 3.0716 ≈ 22.74.
		assertEquals(22.74, BmiUtils.getBmi(154, false, 69, false), 0.005);
		// A zero height answers -1 rather than dividing by zero.
		assertEquals(-1, BmiUtils.getBmi(70, true, 0, true), 0);
	}

	@Test
	public void categoryBandsIncludeTheirUpperEdge()
	{
		// Each edge belongs to the band below it and 0.01 above falls into the next, so the seven
		// edges need the categories in values() order, eight bands in all.
		final double[] edges = {15, 16, 18.5, 25, 30, 35, 40};
		final WeightCategories.WeightCategory[] bands = WeightCategories.WeightCategory.values();
		for (int i = 0; i < edges.length; i++)
		{
			assertEquals(bands[i], WeightCategories.getCategory(edges[i]));
			assertEquals(bands[i + 1], WeightCategories.getCategory(edges[i] + 0.01));
		}
	}

	@Test
	public void csvWrittenIsReadBackAsTheSameRecords() throws Exception
	{
		// Rows read out of date order come back sorted, and 154 is written as 154.0 because
		// weights are held as doubles.
		assertNull(read("Date,Weight,BMI\n2026-03-01,154,22.74\n2026-02-01,70.5,23.02\n"));
		final File first = File.createTempFile("first", ".csv");
		final File second = File.createTempFile("second", ".csv");
		assertNull(data.writeCsv(first));
		final BmiDataSet copy = new BmiDataSet(null, context);
		assertNull(copy.readData(first, false));
		assertNull(copy.writeCsv(second));
		final String csv = new String(Files.readAllBytes(second.toPath()));
		assertEquals("Date,Weight,BMI\n2026-02-01,70.5,23.02\n2026-03-01,154.0,22.74\n", csv);
	}

	@Test
	public void readDataReportsBadFilesAndSkipsShortRows()
	{
		assertEquals(context.getString(R.string.file_empty), read(""));
		assertEquals(context.getString(R.string.file_header_err), read("Date,Weight\n"));
		assertEquals(context.getString(R.string.file_invalid_weight), read("Date,Weight,BMI\n2026-03-01,x,22\n"));
		assertEquals(context.getString(R.string.file_invalid_bmi), read("Date,Weight,BMI\n2026-03-01,70,x\n"));
		assertEquals(context.getString(R.string.file_invalid_date), read("Date,Weight,BMI\n1.3.2026,70,22\n"));
		// A row with only two fields is skipped without an error, which leaves the set empty.
		assertNull(read("Date,Weight,BMI\n2026-03-01,70\n"));
		assertTrue(data.isEmpty());
	}
}
