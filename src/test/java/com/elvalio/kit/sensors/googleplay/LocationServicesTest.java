package com.elvalio.kit.sensors.googleplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.elvalio.stubs.devices.Devices;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A run's GPS source: the fused location updates it asks for reach it and add up its distance. */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {

    @Test
    public void gpsFixesAddUpTheDistance() {
        Devices.install("gps");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host host = new Host();
        host.launch();
        LocationServices gps = new LocationServices(RuntimeEnvironment.getApplication());
        gps.startRun();
        host.waitMs(12000);
        assertTrue(gps.getLastReading() != null);
        assertTrue(gps.getAccumulatedDistanceInMiles() > 0);
    }
}
