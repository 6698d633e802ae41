package com.ei.bmicalc;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a BMI value to a category and its label string and cell drawable.
 */
@SuppressWarnings("DuplicateStringLiteralInspection")
public class WeightCategories
{

	/**
	 * Values run from the lowest BMI band to the highest.
	 */
	public enum WeightCategory
	{
		/**
		 * Very Severely Underweight.
		 */
		VERY_SEVERELY_UNDERWEIGHT,

		/**
		 * Severely Underweight.
		 */
		SEVERELY_UNDERWEIGHT,

		/**
		 * Underweight.
		 */
		UNDERWEIGHT,

		/**
		 * Healthy.
		 */
		HEALTHY,

		/**
		 * Overweight.
		 */
		OVERWEIGHT,

		/**
		 * Obese.
		 */
		OBESE,

		/**
		 * Severely Obese.
		 */
		SEVERELY_OBESE,

		/**
		 * Very Severely Obese.
		 */
		VERY_SEVERELY_OBESE
	}

	/**
	 * Gets weight category based on BMI.
	 *
	 * @param bmi Body Mass Index
	 * @return Weight category
	 */
	public static WeightCategory getCategory(final double bmi)
	{

		// Each upper bound is inclusive: 18.5 gives UNDERWEIGHT and 18.51 gives HEALTHY. NaN fails
		// every test and falls through to VERY_SEVERELY_OBESE.
		if (bmi <= 15.0)
		{
			return WeightCategory.VERY_SEVERELY_UNDERWEIGHT;
		}
		if (bmi > 15.0 && bmi <= 16.0)
		{
			return WeightCategory.SEVERELY_UNDERWEIGHT;
		}
		if (bmi > 16.0 && bmi <= 18.5)
		{
			return WeightCategory.UNDERWEIGHT;
		}
		if (bmi > 18.5 && bmi <= 25.0)
		{
			return WeightCategory.HEALTHY;
		}
		if (bmi > 25.0 && bmi <= 30.0)
		{
			return WeightCategory.OVERWEIGHT;
		}
		if (bmi > 30.0 && bmi <= 35.0)
		{
			return WeightCategory.OBESE;
		}
		if (bmi > 35.0 && bmi <= 40.0)
		{
			return WeightCategory.SEVERELY_OBESE;
		}
		return WeightCategory.VERY_SEVERELY_OBESE;
	}

	/**
	 * Name string id's for each category.
	 */
	private final Map<WeightCategory, Integer> m_mapCategoryNameID;

	/**
	 * Style id's for each category.
	 */
	private final Map<WeightCategory, Integer> m_mapCategoryStyleID;

	/**
	 * Creates category holder.
	 */
	public WeightCategories()
	{
		// Every category needs an entry in both maps. A missing key makes get return null, and
		// unboxing it in the getters throws.
		Map<WeightCategory, Integer> temp = new HashMap<>();
		temp.put(WeightCategory.VERY_SEVERELY_UNDERWEIGHT, R.string.very_sev_underweight);
		temp.put(WeightCategory.SEVERELY_UNDERWEIGHT, R.string.sev_underweight);
		temp.put(WeightCategory.UNDERWEIGHT, R.string.underweight);
		temp.put(WeightCategory.HEALTHY, R.string.healthy);
		temp.put(WeightCategory.OVERWEIGHT, R.string.overweight);
		temp.put(WeightCategory.OBESE, R.string.obese);
		temp.put(WeightCategory.SEVERELY_OBESE, R.string.sev_obese);
		temp.put(WeightCategory.VERY_SEVERELY_OBESE, R.string.very_sev_obese);
		// Wrapped read-only so the lookups cannot change after construction.
		m_mapCategoryNameID = Collections.unmodifiableMap(temp);
		temp = new HashMap<>();
		temp.put(WeightCategory.VERY_SEVERELY_UNDERWEIGHT, R.drawable.body_cell_vs_under);
		temp.put(WeightCategory.SEVERELY_UNDERWEIGHT, R.drawable.body_cell_s_under);
		temp.put(WeightCategory.UNDERWEIGHT, R.drawable.body_cell_under);
		temp.put(WeightCategory.HEALTHY, R.drawable.body_cell_healthy);
		temp.put(WeightCategory.OVERWEIGHT, R.drawable.body_cell_over);
		temp.put(WeightCategory.OBESE, R.drawable.body_cell_obese);
		temp.put(WeightCategory.SEVERELY_OBESE, R.drawable.body_cell_s_obese);
		temp.put(WeightCategory.VERY_SEVERELY_OBESE, R.drawable.body_cell_vs_obese);
		m_mapCategoryStyleID = Collections.unmodifiableMap(temp);
	}

	/**
	 * Get category ID to inject to each data cell via string getter.
	 *
	 * @param bmi Body Mass Index
	 * @return Category name string id
	 */
	@StringRes
	public int getCategoryNameID(final double bmi)
	{
		return m_mapCategoryNameID.get(getCategory(bmi));
	}

	/**
	 * Get category ID to inject to each data cell via drawable getter.
	 *
	 * @param bmi Body Mass Index
	 * @return Category drawable id
	 */
	@DrawableRes
	public int getCategoryStyleID(final double bmi)
	{
		return m_mapCategoryStyleID.get(getCategory(bmi));
	}
}
