package com.elvalio.kit.util;

/**
 * VO2 max (ml/kg/min) formulas and the tables that turn a VO2 max into a fitness level (1 to 10)
 * and a fitness rank (percentile, 1 to 99) for the person's sex and age, and back.
 */
public class TableLookups
{
	/** Upper age bound (exclusive) of each table row; older people use the last row. */
	private static final int[] AGE_LIMITS = {30, 40, 50, 60, 70};

	/** VO2 max at each fitness level 1 to 10 (the 5th, 15th ... 95th percentile), one row per age group. */
	private static final float[][] MALE_V02_MAX = {
			{30f, 35f, 38f, 41f, 43f, 45f, 48f, 51f, 54f, 58f},
			{28f, 33f, 36f, 39f, 41f, 43f, 46f, 48f, 52f, 56f},
			{26f, 31f, 34f, 36f, 38f, 41f, 43f, 46f, 49f, 53f},
			{23f, 27f, 30f, 33f, 35f, 37f, 39f, 42f, 45f, 49f},
			{20f, 24f, 27f, 29f, 31f, 33f, 35f, 38f, 41f, 45f},
			{17f, 21f, 24f, 26f, 28f, 30f, 32f, 35f, 38f, 42f}};

	private static final float[][] FEMALE_V02_MAX = {
			{25f, 30f, 33f, 35f, 37f, 39f, 41f, 44f, 47f, 51f},
			{23f, 28f, 31f, 33f, 35f, 37f, 39f, 41f, 44f, 48f},
			{21f, 26f, 28f, 30f, 32f, 34f, 36f, 39f, 41f, 45f},
			{19f, 23f, 25f, 27f, 29f, 31f, 33f, 35f, 37f, 41f},
			{17f, 20f, 22f, 24f, 26f, 28f, 30f, 32f, 34f, 37f},
			{16f, 18f, 20f, 22f, 24f, 25f, 27f, 29f, 31f, 34f}};

	/**
	 * Rockport one mile walk (Kline): weight in pounds, walk time in seconds, average heart rate
	 * over its end.
	 */
	public static float calcVO2MaxKlineFormula(float weightInLbs, boolean female, int age, float timeInSeconds, float avgBPM)
	{
		float minutes = timeInSeconds / 60f;
		return 132.853f - 0.0769f * weightInLbs - 0.3877f * age + (female ? 0f : 6.315f)
				- 3.2649f * minutes - 0.1565f * avgBPM;
	}

	/**
	 * Cooper test: the distance in miles covered in 12 minutes, e.g. 1.5 miles gives about 42.7.
	 */
	public static float calcVO2MaxCooperMethodUsingDistanceCoveredIn12Minutes(float miles)
	{
		return 35.97f * miles - 11.29f;
	}

	public static float getMaleV02Max(int age, int fitnessLevel)
	{
		return v02MaxForLevel(MALE_V02_MAX, age, fitnessLevel);
	}

	public static float getFemaleV02Max(int age, int fitnessLevel)
	{
		return v02MaxForLevel(FEMALE_V02_MAX, age, fitnessLevel);
	}

	public static int getMaleFitnessLevel(int age, float v02Max)
	{
		return fitnessLevel(MALE_V02_MAX, age, v02Max);
	}

	public static int getFemaleFitnessLevel(int age, float v02Max)
	{
		return fitnessLevel(FEMALE_V02_MAX, age, v02Max);
	}

	public static int getMaleFitnessRank(int age, float v02Max)
	{
		return fitnessRank(MALE_V02_MAX, age, v02Max);
	}

	public static int getFemaleFitnessRank(int age, float v02Max)
	{
		return fitnessRank(FEMALE_V02_MAX, age, v02Max);
	}

	private static float[] row(float[][] table, int age)
	{
		int i = 0;
		while (i < AGE_LIMITS.length && age >= AGE_LIMITS[i])
			i++;
		return table[i];
	}

	private static float v02MaxForLevel(float[][] table, int age, int fitnessLevel)
	{
		int level = Math.min(Math.max(fitnessLevel, CalculatorUtil.DIGIFITCALC_FITNESSLEVEL_MIN), CalculatorUtil.DIGIFITCALC_FITNESSLEVEL_MAX);
		return row(table, age)[level - 1];
	}

	/** The highest level whose VO2 max is reached; below level 1's value it is still level 1. */
	private static int fitnessLevel(float[][] table, int age, float v02Max)
	{
		float[] values = row(table, age);
		int level = 1;
		while (level < values.length && v02Max >= values[level])
			level++;
		return level;
	}

	/**
	 * Interpolates the percentile between the levels' values (level n is the percentile 10n - 5),
	 * e.g. a man of 35 with 40 ranks 40.
	 */
	private static int fitnessRank(float[][] table, int age, float v02Max)
	{
		float[] values = row(table, age);
		int last = values.length - 1;
		int i = 0;
		while (i < last - 1 && v02Max >= values[i + 1])
			i++;
		float rank = 10 * i + 5 + 10 * (v02Max - values[i]) / (values[i + 1] - values[i]);
		return Math.round(Math.min(Math.max(rank, 1f), 99f));
	}
}
