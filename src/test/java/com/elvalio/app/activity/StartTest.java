/*
 * Launches the app with no account through Host and checks that the activity it returns in front
 * is the registration LaunchActivity.
 */
package com.elvalio.app.activity;

import static org.junit.Assert.assertEquals;

import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newUserGoesFromSplashToRegistration() {
        Host host = new Host();
        assertEquals(LaunchActivity.class, host.launch().getClass());
    }
}
