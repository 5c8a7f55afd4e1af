package com.elvalio.kit.workout;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elvalio.kit.profile.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A metric workout's elevation and lap speeds, as the dashboard and the lap pop-up show them. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutUnitsTest {

    @Test
    public void aMetricWorkoutShowsNoElevationWithoutAltitudeAndItsLapMaximumInKmh() {
        Context app = RuntimeEnvironment.getApplication();
        Profile.getInstance(app).setUnitOfMeasure(Profile.PROFILE_UNIT_OF_MEASURE_METRIC);
        Workout workout = new Workout(app);
        workout.clearData();
        assertEquals("--", workout.getAltitudeCurrent());
        assertEquals("--", workout.getAltitudeMax());
        assertEquals("--", workout.getAltitudeMin());

        WSplit lap = new WSplit();
        lap.totalGPSDistance = 1.0f;
        lap.totalFootpodDistance = 1.0f;
        lap.totalSeconds = 360;
        lap.maxSpeed = 12.0f;
        workout.splitsArray.add(lap);
        assertEquals(16.09f, workout.getAvgSpeedValueForLap(0), 0.01f);
        assertEquals(19.31f, workout.getMaxSpeedForLap(0), 0.01f);
    }
}
