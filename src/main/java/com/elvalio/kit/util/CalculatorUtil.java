/*
 * Estimates exercise energy use. The MET-based getCalories first picks a MET value and then scales
 * it by weight and minutes. That MET value is either interpolated from per-fitness speed tables or
 * looked up by intensity level, after first asking WorkoutTypeDefManager for a definition. Workout
 * type codes 128, 256 and 512 each select their own pair of static tables, and every other code
 * shares the bike tables. No per-call state is kept. Separate helpers give maximum heart rate from
 * age, average speed from distance and time, and a heart-rate-based calorie estimate.
 */
package com.elvalio.kit.util;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class CalculatorUtil
{
    private static final String TAG = "CalculatorUtil";

    /**
     * Bounds used to clamp the fitness level before searching the speed tables; the intensity
     * bounds match the literal 1 and 5 that the intensity lookup clamps to.
     */
    public static final int DIGIFITCALC_FITNESSLEVEL_MIN = 1;
    public static final int DIGIFITCALC_FITNESSLEVEL_MAX = 10;
    public static final int DIGIFITCALC_INTENSITYLEVEL_MIN = 1;
    public static final int DIGIFITCALC_INTENSITYLEVEL_AVG= 3;
    public static final int DIGIFITCALC_INTENSITYLEVEL_MAX = 5;

    /**
     * Returns an age-based maximum heart rate using one of two linear formulas, chosen by the
     * build check. For age 40 the first gives 206.9 - 26.8 = 180.1 and the second gives 220 - 40 =
     * 180. The int result of the second branch is widened to float on return, and age is not
     * range-checked.
     */
    public static float getMaxHr(final int age)
    {
        if(AppBuild.isRevUpCardioBuild())
        {
            return 206.9f - ( (float)age * 0.67f);
        }
        else
        {
            return 220 - age;
        }
    }

    /**
     * Combines a MET value with MET × 3.5 × kg / 200 per minute, then multiplies by minutes; for
     * MET 8, 70 kg and 30 minutes that is 9.8 per minute and 294 in total. fitnessLevel and
     * speedInMPH only matter when speed is above zero, and intensityLevel only when it is not.
     * Each call writes one debug log line with inputs and result.
     */
    public static float getCalories(final int workoutType,
                                    final float durationInMinutes,
                                    final float weightInKGs,
                                    final int fitnessLevel,
                                    final float speedInMPH,
                                    final int intensityLevel)
    {
        float met = getMETValue(workoutType, fitnessLevel, speedInMPH, intensityLevel);
        float cals = durationInMinutes * ((met * 3.5f * weightInKGs) / 200.0f);
        DebugLog.i(TAG, String.format("getCalories(): workoutType=%d fitLevel=%d speed=%1.2f intensity=%d MET=%1.2f cals=%1.2f",
                workoutType, fitnessLevel, speedInMPH, intensityLevel, met, cals));
        return cals;
    }

    /**
     * Wraps getCalories with fixed inputs: type 128, fitness 5, intensity 5 and 100 kg, converting
     * seconds to minutes. With speed 0 and 1800 seconds it takes the intensity path; if no workout
     * definition supplies a MET, the run table gives 16, so 30 × (16 × 3.5 × 100 / 200) = 840.
     */
    public static float calculateCalories(float speedInMPH, float durationInSeconds)
    {
        int workoutType = 128;
        int fitLevel = 5;
        int intensity = 5;
        float weight = 100f;
        float durationInMinutes = durationInSeconds / 60;

        return getCalories(workoutType, durationInMinutes, weight, fitLevel, speedInMPH, intensity);
    }


    /**
     * Dispatches on speed: any positive speed uses the fitness-and-speed tables, while zero or a
     * negative speed falls back to the intensity lookup.
     */
    public static float getMETValue( final int workoutType, final int fitnessLevel, final float speedInMPH, final int intensityLevel)
    {
        // use speed if it is > zero, otherwise try and use the intensity level
        return (speedInMPH > 0)
                ? getMETValue(workoutType, fitnessLevel, speedInMPH)
                : getMETValue(workoutType, intensityLevel) ;
    }

    /**
     * Looks up MET by intensity level, preferring a WorkoutTypeDef that reports
     * hasMetForIntensity; the static tables are only reached when the manager returns null or the
     * definition has no intensity data.
     */
    public static float getMETValue( final int workoutType, final int intensityLevel )
    {
        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
        if( workoutTypeDef != null && workoutTypeDef.hasMetForIntensity())
        {
            return workoutTypeDef.getMetForIntensity(intensityLevel);
        }
        else
        {
            float met = 0.0f;
            metLevelForIntensity[] aryMetLookupByIntensity;
            // Codes 128, 256 and 512 pick their named tables; every other code, including 2, uses
            // the bike table.
            switch( workoutType )
            {
                case 128:
                    aryMetLookupByIntensity = aryMetLookupByIntensityForRun;
                    break;
                case 256:
                    aryMetLookupByIntensity = aryMetLookupByIntensityForWalk;
                    break;
                case 512:
                    aryMetLookupByIntensity = aryMetLookupByIntensityForHike;
                    break;
                default:
                    aryMetLookupByIntensity = aryMetLookupByIntensityForBike;
                    break;
            }

            // shift from 1-5 scale to 0-4 index
            int level = Math.min(Math.max(intensityLevel, 1), 5);

            // The clamp keeps the index in 0..4, so intensity 0 reads the first entry and 9 reads
            // the last; for the walk table, intensity 3 becomes index 2 and returns 4.0.
            level--;
            // Entries are read by array position, so each intensity table must keep exactly five
            // entries ordered from intensity 1 to 5.
            met = aryMetLookupByIntensity[level].metValue;

            return met;
        }
    }

    /**
     * Finds the row whose fitnessLevel equals the clamped level, then maps speed onto that row's
     * two anchor points. At or below the slow speed it gives the slow MET, at or above the fast
     * speed it gives the fast MET, and between them it interpolates. met starts at 0 and is
     * returned unchanged if no row matches; each table shown holds levels 1 to 10, so a clamped
     * level always finds a row.
     */
    public static float getMETValue( final int workoutType, final int fitnessLevel, final float speedInMPH)
    {
        float met = 0.0f;

        metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitness;
        // Same code-to-table mapping as the intensity lookup, so adding a workout type means
        // updating both switches.
        switch( workoutType )
        {
            case 128:
                aryMetLookupBySpeedAndFitness = aryMetLookupBySpeedAndFitnessForRun;
                break;
            case 256:
                aryMetLookupBySpeedAndFitness = aryMetLookupBySpeedAndFitnessForWalk;
                break;
            case 512:
                aryMetLookupBySpeedAndFitness = aryMetLookupBySpeedAndFitnessForHike;
                break;
            default:
                aryMetLookupBySpeedAndFitness = aryMetLookupBySpeedAndFitnessForBike;
                break;
        }


        // Clamps fitness into 1..10, so 0 becomes 1 and 12 becomes 10.
        int level = Math.max(fitnessLevel, DIGIFITCALC_FITNESSLEVEL_MIN);
        level = Math.min(level, DIGIFITCALC_FITNESSLEVEL_MAX);

        for( int i=0; i<aryMetLookupBySpeedAndFitness.length; i++ )
        {
            metLevelForSpeedAndFitness levels = aryMetLookupBySpeedAndFitness[i];

            if( levels.fitnessLevel == level )
            {
                metLevelForSpeed slow = levels.speedSlowest;
                metLevelForSpeed fast = levels.speedFastest;
                float slowSpeed = slow.speedInMPH;
                float fastSpeed = fast.speedInMPH;

                // In the bike rows the slow MET falls as fitness rises while the fast anchor stays
                // at 16 mph and 15 MET, so fitness changes the result most at low speeds.
                if( speedInMPH <= slowSpeed )
                {
                    met = slow.metValue;
                }
                else if( speedInMPH == fastSpeed )
                {
                    met = fast.metValue;
                }
                else if( speedInMPH >= fastSpeed )
                {
                    met = fast.metValue;
                }
                else if( speedInMPH >= slowSpeed && speedInMPH <= fastSpeed )
                {
                    // interpolate linearly between the slowest and fastest MET values
                    float deltaMet = Math.abs(fast.metValue - slow.metValue);
                    float deltaSpeed = Math.abs(fastSpeed - slowSpeed);
                    // Take the run table at fitness 5 (3.75 mph → 5.22, 10 mph → 16) and a speed
                    // of 6.875 mph: the fraction is 3.125 / 6.25 = 0.5, the MET gap of 10.78 gives
                    // 5.39, and the result is 10.61. deltaSpeed is never zero here because this
                    // branch needs slow < speed < fast.
                    float speedPercent = (speedInMPH - slowSpeed) / deltaSpeed;
                    float adjMet = deltaMet * speedPercent;
                    met = slow.metValue + adjMet;
                }

                // Stops at the first matching row, so a duplicated fitness level would only ever
                // read its first entry.
                break;
            }
        }

        return met;
    }

    /**
     * One speed-table row: a fitness level with the slowest and fastest speed anchors used for
     * clamping and interpolation.
     */
    private static class metLevelForSpeedAndFitness
    {
        public int fitnessLevel;
        public metLevelForSpeed speedSlowest;
        public metLevelForSpeed speedFastest;

        public metLevelForSpeedAndFitness( final int fitnessLevel, final metLevelForSpeed speedSlowest, final metLevelForSpeed speedFastest )
        {
            this.fitnessLevel = fitnessLevel;
            this.speedSlowest = speedSlowest;
            this.speedFastest = speedFastest;
        }
    }

    /**
     * One anchor point pairing a speed in mph with the MET at that speed.
     */
    private static class metLevelForSpeed
    {
        public float speedInMPH;
        public float metValue;

        public metLevelForSpeed(final float speedInMPH, final float metValue )
        {
            this.speedInMPH = speedInMPH;
            this.metValue = metValue;
        }
    }

    /**
     * One intensity table entry pairing a level with its MET value.
     */
    private static class metLevelForIntensity
    {
        public int intensityLevel;
        public float metValue;

        public metLevelForIntensity(final int intensityLevel, final float metValue )
        {
            this.intensityLevel = intensityLevel;
            this.metValue = metValue;
        }
    }

    // TODO move this data into a file
    static metLevelForIntensity[] aryMetLookupByIntensityForRun =
    {
        new metLevelForIntensity(1, 3.00f),
        new metLevelForIntensity(2, 6.00f),
        new metLevelForIntensity(3, 9.00f),
        new metLevelForIntensity(4,12.00f),
        new metLevelForIntensity(5,16.00f)
    };

    // TODO move this data into a file
    static metLevelForIntensity[] aryMetLookupByIntensityForWalk =
    {
        new metLevelForIntensity(1, 2.00f),
        new metLevelForIntensity(2, 3.00f),
        new metLevelForIntensity(3, 4.00f),
        new metLevelForIntensity(4, 5.00f),
        new metLevelForIntensity(5, 6.00f)
    };

    // TODO move this data into a file
    static metLevelForIntensity[] aryMetLookupByIntensityForHike =
    {
        new metLevelForIntensity(1, 3.00f),
        new metLevelForIntensity(2, 4.00f),
        new metLevelForIntensity(3, 5.00f),
        new metLevelForIntensity(4, 6.00f),
        new metLevelForIntensity(5, 7.00f)
    };


    // TODO move this data into a file
    static metLevelForIntensity[] aryMetLookupByIntensityForBike =
    {
        new metLevelForIntensity(1, 4.00f),
        new metLevelForIntensity(2, 6.00f),
        new metLevelForIntensity(3, 9.00f),
        new metLevelForIntensity(4,12.00f),
        new metLevelForIntensity(5,15.00f)
    };

    // TODO move this data into a file
    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForRun =
    {
        new metLevelForSpeedAndFitness(1, new metLevelForSpeed( 3.75f, 7.00f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(2, new metLevelForSpeed( 3.75f, 6.56f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(3, new metLevelForSpeed( 3.75f, 6.11f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(4, new metLevelForSpeed( 3.75f, 5.67f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(5, new metLevelForSpeed( 3.75f, 5.22f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(6, new metLevelForSpeed( 3.75f, 4.78f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(7, new metLevelForSpeed( 3.75f, 4.33f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(8, new metLevelForSpeed( 3.75f, 3.89f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(9, new metLevelForSpeed( 3.75f, 3.44f), new metLevelForSpeed(10.00f,16.00f)),
        new metLevelForSpeedAndFitness(10, new metLevelForSpeed( 3.75f, 3.00f), new metLevelForSpeed(10.00f,16.00f))
    };

    // TODO move this data into a file
    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForWalk =
    {
        new metLevelForSpeedAndFitness(1, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(2, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(3, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(4, new metLevelForSpeed( 2.0f, 2.5f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(5, new metLevelForSpeed( 2.0f, 2.5f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(6, new metLevelForSpeed( 2.0f, 2.5f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(7, new metLevelForSpeed( 2.0f, 2.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(8, new metLevelForSpeed( 2.0f, 2.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(9, new metLevelForSpeed( 2.0f, 2.0f), new metLevelForSpeed(5.0f, 6.0f)),
        new metLevelForSpeedAndFitness(10, new metLevelForSpeed( 2.0f, 2.0f), new metLevelForSpeed(5.0f, 6.0f))
    };

    // TODO move this data into a file
    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForHike =
    {
        new metLevelForSpeedAndFitness(1, new metLevelForSpeed( 2.0f, 4.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(2, new metLevelForSpeed( 2.0f, 4.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(3, new metLevelForSpeed( 2.0f, 4.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(4, new metLevelForSpeed( 2.0f, 3.5f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(5, new metLevelForSpeed( 2.0f, 3.5f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(6, new metLevelForSpeed( 2.0f, 3.5f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(7, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(8, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(9, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 7.0f)),
        new metLevelForSpeedAndFitness(10, new metLevelForSpeed( 2.0f, 3.0f), new metLevelForSpeed(5.0f, 7.0f))
    };

    // TODO move this data into a file
    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForBike =
        {
                new metLevelForSpeedAndFitness(1, new metLevelForSpeed( 5.0f, 6.00f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(2, new metLevelForSpeed( 5.0f, 5.67f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(3, new metLevelForSpeed( 5.0f, 5.33f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(4, new metLevelForSpeed( 5.0f, 5.00f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(5, new metLevelForSpeed( 5.0f, 4.67f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(6, new metLevelForSpeed( 5.0f, 4.33f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(7, new metLevelForSpeed( 5.0f, 4.00f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(8, new metLevelForSpeed( 5.0f, 3.67f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(9, new metLevelForSpeed( 5.0f, 3.33f), new metLevelForSpeed(16.0f, 15.0f)),
                new metLevelForSpeedAndFitness(10, new metLevelForSpeed( 5.0f, 3.00f), new metLevelForSpeed(16.0f, 15.0f))
        };


    /**
     * Runs getCalories over fitness 1 to 10 and speeds from 1 in steps of 0.5, with 60 minutes and
     * intensity 1. Speeds stay below 20 for types 128 and 2, and below 10 for types 256 and 512.
     * Return values are discarded, so the only output is the debug log line each call writes.
     * Every speed is positive, so only the speed tables are exercised, and type 2 lands in the
     * default bike tables.
     */
    public static void doUnitTests()
    {
        float weight = 79.3787f; // KGs

        for( int fitLevel=0; fitLevel<10; fitLevel++ )
        {
            int fitness = fitLevel + 1;

            for( float speed=1; speed<20; speed+=0.5f)
            {
                getCalories(128, 60, weight, fitness, speed, 1);
            }
        }

        for( int fitLevel=0; fitLevel<10; fitLevel++ )
        {
            int fitness = fitLevel + 1;

            for( float speed=1; speed<20; speed+=0.5f)
            {
                getCalories(2, 60, weight, fitness, speed, 1);
            }
        }

        for( int fitLevel=0; fitLevel<10; fitLevel++ )
        {
            int fitness = fitLevel + 1;

            for( float speed=1; speed<10; speed+=0.5f)
            {
                getCalories(256, 60, weight, fitness, speed, 1);
            }
        }

        for( int fitLevel=0; fitLevel<10; fitLevel++ )
        {
            int fitness = fitLevel + 1;

            for( float speed=1; speed<10; speed+=0.5f)
            {
                getCalories(512, 60, weight, fitness, speed, 1);
            }
        }


    }

    /**
     * @param distanceInMiles Distance in miles
     * @param timeInSeconds   Time in seconds
     * @return mph
     */
    public static float calculateAvgSpeed(float distanceInMiles, float timeInSeconds)
    {
        // Non-positive distance or time returns 0 instead of dividing; otherwise 3 miles in 1800
        // seconds is 30 minutes, 0.5 hours and 6 mph.
        if (distanceInMiles <= 0.0f || timeInSeconds <= 0.0f)
        {
            return 0.0f;
        }

        float timeInMinutes = timeInSeconds / 60;
        float timeInHours = timeInMinutes / 60;
        return distanceInMiles / timeInHours;
    }

    /// get calories from average heart rate
    public static float getCalories( float durationInMinutes, boolean male, float avgPulse, float weightInKg,float ageInYears)
    {
        // Linear estimate from pulse, weight, age and minutes with separate coefficients per sex,
        // divided by 4.184 on return. For a male with pulse 150, 80 kg, age 30 and 60 minutes:
        // 41.1 + 8.24 + 11.4 + 27 - 59.3954 = 28.3446, giving about 6.77. Nothing clamps the sum,
        // so small inputs give a negative result.
        float cals0to1;

        if (male)
        {
            cals0to1 = (0.274f * avgPulse) + (0.103f * weightInKg) + (0.380f * ageInYears) + (0.450f * durationInMinutes) - 59.3954f;
        }
        else
        {
            cals0to1 = (0.271f * avgPulse) - 36.3781f + (0.394f * weightInKg) + (0.404f * ageInYears) + (0.634f * durationInMinutes) - 59.3954f;
        }

        return cals0to1 / 4.184f;
    }

}
