/*
 * Stand-in for Google Fit's Field (com.google.android.gms:play-services-fitness, not served; see
 * com/google/android/gms/fitness/Fitness for the whole stand-in).
 */
package com.google.android.gms.fitness.data;

/**
 * A field here has only a name, while Google Fit's Field also has a value format (integer, float,
 * string or map), read through getFormat.
 */
public final class Field {
    public static final Field FIELD_ACCURACY = new Field("accuracy");
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_ALTITUDE = new Field("altitude");
    public static final Field FIELD_AVERAGE = new Field("average");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_DISTANCE = new Field("distance");
    public static final Field FIELD_DURATION = new Field("duration");
    public static final Field FIELD_LATITUDE = new Field("latitude");
    public static final Field FIELD_LONGITUDE = new Field("longitude");
    public static final Field FIELD_MAX = new Field("max");
    public static final Field FIELD_MIN = new Field("min");
    public static final Field FIELD_RPM = new Field("rpm");
    public static final Field FIELD_SPEED = new Field("speed");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_WATTS = new Field("watts");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
