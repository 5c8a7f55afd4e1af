/*
 * Stand-in for Google Fit's Value, the value of one field of a data point (see
 * com/google/android/gms/fitness/Fitness). Numbers are kept as doubles; an activity as its name.
 */
package com.google.android.gms.fitness.data;

public final class Value {
    double number;
    String activity;

    Value() {
    }

    public int asInt() {
        return (int) Math.round(number);
    }

    public float asFloat() {
        return (float) number;
    }

    public String asActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return activity != null ? activity : String.valueOf(number);
    }
}
