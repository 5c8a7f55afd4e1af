/*
 * Integer codes for workout activities. WorkoutSummary stores the code as ecomodule and compares
 * it with OTHER when a server record names a custom type. Most activities use small codes, while
 * RUN, WALK, HIKE, OTHER and GPX_TCX_IMPORT use powers of two from 128 to 2048, and two spin
 * variants use negative codes. isOther classifies a code, and WorkoutLocation holds an outdoor and
 * an indoor value.
 */
package com.elvalio.kit.workout;

public class WorkoutType {

    /**
     * ALL is 0 and is declared alongside the activity codes. The small codes are not contiguous: 5
     * to 7, 9 and 55 are unused. New codes must therefore be checked against the existing values
     * rather than assigned by counting the lines.
     */
    public static final int ALL 					         =  0;
    public static final int CARDIO                           =  1;
    public static final int BIKE 		                     =  2;
    public static final int CORE 		                     =  3;
    public static final int SPIN 		                     =  4;
    public static final int POWER 		                     =  8;
    public static final int AEROBICS 		                 =  10;
    public static final int BADMINTON 		                 =  11;
    public static final int BALLET 		                     =  12;
    public static final int BASEBALL 		                 =  13;
    public static final int BASKETBALL 		                 =  14;
    public static final int CROSSCOUNTRYSKIING               =  15;
    public static final int CROSSFIT 		                 =  16;
    public static final int CURLING  		                 =  17;
    public static final int DANCING                          =  18;
    public static final int DIVING 		                     =  19;
    public static final int DOWNHILLSKIING 		             =  20;
    public static final int ELLIPTICAL                       =  21;
    public static final int ERGOMETER 		                 =  22;
    public static final int FOOTBALL 		                 =  23;
    public static final int FRISBEE 		                 =  24;
    public static final int GOLFING 		                 =  25;
    public static final int GYMNASTICS 		                 =  26;
    public static final int HANDBALL 		                 =  27;
    public static final int HORSEBACKRIDING  		         =  28;
    public static final int ICEHOCKEY 		                 =  29;
    public static final int INLINESKATING 		             =  30;
    public static final int INSANITY  		                 =  31;
    public static final int JUMPROPE 		                 =  32;
    public static final int KAYAKNG 		                 =  33;
    public static final int KITESKIING 		                 =  34;
    public static final int KITESURFING  		             =  35;
    public static final int MARTIALARTS 		             =  36;
    public static final int MOTORBIKING 		             =  37;
    public static final int MOUNTAINBIKING 		             =  38;
    public static final int NORDICTRACK 		             =  39;
    public static final int P90X   		                     =  40;
    public static final int PADDLEBOARDING 		             =  41;
    public static final int PARAGLIDING 		             =  42;
    public static final int PILATES 		                 =  43;
    public static final int ROCKCLIMBING 		             =  44;
    public static final int ROWING 		                     =  45;
    public static final int RUGBY 		                     =  46;

    /**
     * These negative codes sit between RUGBY and SAILING in the source but outside the positive
     * sequence, and isOther returns false for both.
     */
    public static final int SPIN_WORKOUT_TYPE_HOME      =  -2;
    public static final int SPIN_WORKOUT_TYPE_STUDIO  = -3;

    public static final int SAILING 		                 =  47;
    public static final int SKATEBOARDING 		             =  48;
    public static final int SKATING 		                 =  49;
    public static final int SLEDDING  		                 =  50;
    public static final int SNOWBOARDING 		             =  51;
    public static final int SNOWSHOEING 		             =  52;
    public static final int SOCCER   		                 =  53;
    public static final int SQUASH 		                     =  54;
    public static final int SURFING 		                 =  56;
    public static final int SWIMMING  		                 =  57;
    public static final int TABLETENNIS 		             =  58;
    public static final int TENNIS 		                     =  59;
    public static final int TREADMILLRUN 		             =  60;
    public static final int TREADMILLWALK 		             =  61;
    public static final int VOLLEYBALL 		                 =  62;
    public static final int WEIGHTLIFTING                    =  63;
    public static final int WINDSURFING 		             =  64;
    public static final int YOGA 		                     =  65;
    public static final int ZUMBA   		                 =  66;
    public static final int BOXING                           =  67;
    public static final int DOGWALKING                       =  68;

    public static final int ICESKATING 		                 =  69;
    public static final int SKIING 		                     =  70;
    public static final int BARRE  		                     =  71;
    public static final int ROMANTICPLAY                     =  72;
    public static final int FAMILYPLAY 		                 =  73;
    public static final int FOCUST25 		                 =  74;
    public static final int HIIT                             =  75;
    public static final int STRETCH   		                 =  76;
    public static final int TRX  		                     =  77;
    public static final int CIRCUITTRAIN                     =  78;
    /**
     * PADDLEBOARD at 79 and MOUNTAINBIKE at 81 are separate codes from PADDLEBOARDING at 41 and
     * MOUNTAINBIKING at 38, so a comparison against one code does not match the other.
     */
    public static final int PADDLEBOARD   		             =  79;
    public static final int KETTLEBELLS 		             =  80;
    public static final int MOUNTAINBIKE                     =  81;
    public static final int STAIRSTEPPER    		         =  82;
    public static final int STAIRS                           =  83;

    /**
     * These five codes are powers of two declared out of numeric order: RUN 128, WALK 256, HIKE
     * 512, OTHER 1024 and GPX_TCX_IMPORT 2048.
     */
    public static final int WALK 	                	     = 256;
    public static final int HIKE    	                     = 512;
    public static final int RUN     	            	     = 128;
    public static final int OTHER  		                     = 1024;
    public static final int GPX_TCX_IMPORT 		             = 2048;

    //
    // Utility methods
    //

    public static boolean isOther(int type) {
        // Only OTHER itself and codes strictly above GPX_TCX_IMPORT count. For example, 1024 and
        // 4096 return true, while 2048, 83 and -2 return false.
        if (type == WorkoutType.OTHER || type > WorkoutType.GPX_TCX_IMPORT) {
            return true;
        }

        return false;
    }

    /**
     * Nothing in this class maps activity codes to these two values.
     */
    public enum WorkoutLocation
    {
        WORKOUT_LOCATION_OUTDOORS,
        WORKOUT_LOCATION_INDOORS
    }

}
