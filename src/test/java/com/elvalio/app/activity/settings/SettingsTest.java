/*
 * Drives settings screens for a signed-up user made by SignedUp.user. Each screen is opened with
 * SignedUp.open, passing activity type 1 for per-type screens and null otherwise. Choices are
 * checked where they land: Profile, WorkoutProfile, DeviceConfig, or an outgoing intent recorded
 * in host.outside.
 */
package com.elvalio.app.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void unitsOfMeasureGoToTheProfile() {
        Host host = SignedUp.user("settings-units@test.io");
        SignedUp.open(host, SettingsPrefsActivity.class, null);
        host.tap("Units of measure");
        host.tap("Metric");
        assertEquals("Metric", Profile.getInstance(host.front()).getUnitOfMeasure());
    }

    /** The developer settings are offered in debug builds only, and the committed build is a release. */
    @Test
    public void developerSettingsStayOutOfTheReleaseBuild() {
        Host host = SignedUp.user("settings-developer@test.io");
        SignedUp.open(host, SettingsPrefsActivity.class, null);
        // find returns null when no view shows the text, so both entries must be absent.
        assertNull(host.find("Developer settings"));
        assertNull(host.find("Development"));
    }

    @Test
    public void voiceAndLapSettingsComeBackPerActivityType() {
        Host host = SignedUp.user("settings-voice@test.io");
        // Activity type 1 is passed here and read back with WorkoutProfile.getInstance for the
        // same type.
        SignedUp.open(host, VoicePrefsActivity.class, 1);
        // The tap turns calories off, which the final assertions read back as false.
        host.tap("Calories");
        host.back();
        SignedUp.open(host, LapPrefsActivity.class, 1);
        host.tap("Laps");
        host.tap("Time");
        assertTrue(host.texts().contains("Time"));
        host.back();
        assertFalse(WorkoutProfile.getInstance(host.front(), 1).isCaloriesSwitchOn());
        assertEquals("Time", WorkoutProfile.getInstance(host.front(), 1).getAutoLapType());
    }

    /** The lap pop-up's sample, left open when a notification opens another screen, goes without a crash. */
    @Test
    public void lapPopupSampleTimesOutBehindAnotherScreen() throws Exception {
        Host host = SignedUp.user("settings-popup@test.io");
        SignedUp.open(host, LapPrefsActivity.class, 1);
        host.tap("Pop-up");
        host.tap("Pop-up");
        // Pushes a message built from comma-separated key=value fields; tapping its notification
        // brings WebViewActivity in front of the lap settings.
        host.push("title=Goal reached,host=goal,goal_id=42");
        host.tapNotification("Goal reached");
        // Eleven seconds let the pop-up sample time out while another screen is in front, and
        // WebViewActivity must still be there.
        host.waitMs(11000);
        assertEquals(WebViewActivity.class, host.front().getClass());
    }

    /** A free member who turns zone names on is offered the upgrade, and the switch stays off. */
    @Test
    public void zoneNamesAskAFreeMemberToUpgrade() {
        Host host = SignedUp.user("settings-zone-name@test.io");
        SignedUp.open(host, VoicePrefsActivity.class, 1);
        host.tap("Zone name");
        assertTrue(host.texts().contains("tv_upgrade_feature_name: Advanced audio coaching"));
        // The switch stays off because the upgrade offer replaces turning it on.
        assertFalse(WorkoutProfile.getInstance(host.front(), 1).isZoneNameSwitchOn());
    }

    @Test
    public void debugLogIsSwitchedOnAndSent() throws Exception {
        Host host = SignedUp.user("settings-help@test.io");
        SignedUp.open(host, GettingStartedInfoHelpActivity.class, null);
        host.tap("Debug logging");
        // An entry is logged so the log file holds data when it is sent.
        DebugLog.i("SettingsTest", "an entry");
        host.tap("Send debug log");
        assertTrue(DeviceConfig.getInstance(host.front()).isDebugLoggingEnabled());
        // The chooser wraps the mail intent, which sits in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());
        // the mail app gets the log file itself, which it can read
        Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        Object log = mail.getExtras().get(Intent.EXTRA_STREAM);
        assertTrue(log instanceof Uri);
        // read() returns -1 at the end of a stream, so a value of 0 or more shows at least one
        // byte could be read through the content resolver.
        assertTrue(host.front().getContentResolver().openInputStream((Uri) log).read() >= 0);
    }

    @Test
    public void limitedFunctionalityNoticeOpensTheLocationSettings() {
        Host host = SignedUp.user("settings-location@test.io");
        // Fine location is granted before the relaunch, and the notice under the hidden navigation
        // option must still link to the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.tap("nav_hidden_option");
        host.tap("location_permission_settings");
        // ACTION_APPLICATION_DETAILS_SETTINGS opens the system page for this app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.outside.get(host.outside.size() - 1).getAction());
    }
}
