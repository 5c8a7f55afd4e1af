/*
 * Drives the settings screens through the stub host to check activity types and zone sets.
 * openSettings reuses SavedWorkoutTest.signedUpInNewProcess for a free account. paidZoneSettings
 * goes through RoutinesTest.paid and the home hub's gear sheet. Tests that make a paid account
 * clear PaidAccounts in finally. The zone tests check the screens and also the Profile defaults
 * and zone set lists left behind, including after a sync with the stub cloud.
 */
package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.elvalio.app.activity.settings.SettingsPrefsActivity;
import com.elvalio.app.activity.targetzones.HeartZoneEditorActivity;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.elvalio.stubs.cloud.PaidAccounts;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Activity types and favourites, the members-only target zones and power zones. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSettingsTest {

    /**
     * Fresh singletons, then launch, More and the settings entry.
     */
    static Host openSettings(String email) throws Exception {
        Host host = SavedWorkoutTest.signedUpInNewProcess(email);
        host.launch();
        host.tap("More");
        host.tap("menu_settings");
        return host;
    }

    @Test
    public void customActivityTypeIsAddedAsAFavourite() throws Exception {
        Host host = openSettings("types@settings.test");
        host.tap("Manage favorite");
        // Other asks for a name in an alert dialog whose view is the text field itself; Ok then
        // adds the type.
        host.tap("Other");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Kayak polo");
        host.tap("Ok");
        WorkoutTypeDef custom = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle("Kayak polo");
        // Custom types are expected to get ids at or above 9001.
        assertTrue(custom.getWorkoutType() >= 9001);
        assertTrue(custom.isFavorite());
    }

    @Test
    public void targetZonesAskAFreeUserToUpgrade() throws Exception {
        Host host = openSettings("zones@settings.test");
        host.tap("My heart rate zones");
        // A free user stays on the settings screen and sees the upgrade panel in place of the zone
        // list.
        assertEquals(SettingsPrefsActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("tv_upgrade_feature_name: Advanced charts zones analysis"));
    }

    /** A paid user's zone settings, opened from the gear sheet of the home hub. */
    static Host paidZoneSettings(String email) {
        Host host = RoutinesTest.paid(email);
        host.tap("activity_selector_gear");
        host.tap("My heart rate zones");
        return host;
    }

    @Test
    public void aPaidUserMakesPowerZonesFromAverageWatts() throws Exception {
        try {
            Host host = paidZoneSettings("power@settings.test");
            host.tap("My power zones");
            host.tap("zone_list_activity_add_power_set_button");
            // From 250 average watts, zone 2 starts at 150 (60%) and zone 5 at 300 (120%); zone 5
            // ends at 1300.
            host.type("zone_activity_power_zone_custom_input", "250");
            host.tap("zone_activity_power_zone_calculate_button");
            assertTrue(host.texts().containsAll(Arrays.asList("zone_activity_zone_2_min: 150",
                    "zone_activity_zone_5_min: 300", "zone_activity_zone_5_max: 1300")));
            host.type("zone_activity_title_text", "FTP 250");
            host.menu("Save");
            assertTrue(host.texts().contains("zone_list_item_name: FTP 250"));
            // Back on the zone settings, the zone sync uploads the set; the server's copy replaces it
            // and stays the default.
            host.back();
            // The wait lets the upload and the server's replacement finish before the list is
            // reopened.
            host.waitMs(3000);
            host.tap("My power zones");
            assertTrue(host.texts().contains("zone_list_item_name: FTP 250"));
            // The profile's default power set id must now point at the server's copy, still named
            // FTP 250.
            String defaultId = Profile.getInstance(host.front()).getDefaultPowerRateZoneSetId();
            assertEquals("FTP 250", TargetPowerZoneSetList.getInstance(host.front()).getZoneSetById(defaultId).getName());
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void aPaidUsersHeartZonesSyncAndTheirDeletionReachesTheCloud() throws Exception {
        try {
            Host host = paidZoneSettings("heart@settings.test");
            host.tap("My heart rate zones");
            host.menu("Add zone set");
            host.type("zone_activity_title_text", "Tempo");
            // A bound that is no number is refused, and the set stays open to be put right.
            host.type("zone_activity_zone_1_min", "");
            host.menu("Save");
            host.tap("OK");
            assertEquals(HeartZoneEditorActivity.class, host.front().getClass());
            host.type("zone_activity_zone_1_min", "100");
            // 185 is the fifth zone's max, checked below as zone index 4.
            host.type("zone_activity_zone_5_max", "185");
            host.menu("Save");
            // The full sync of "Sync" sends the new set before it takes the cloud's sets.
            host.tap("zone_list_activity_sync_button");
            host.waitMs(5000);
            host.back();
            // The new set has become the profile's default heart set.
            String defaultId = Profile.getInstance(host.front()).getDefaultHeartRateZoneSetId();
            TargetHeartZoneSet tempo = TargetHeartZoneSetList.getInstance(host.front()).getZoneSetById(defaultId);
            assertEquals("Tempo", tempo.getName());
            assertEquals(185, tempo.getTargetHeartZone(4).getMaxBPM(), 0);
            // The sync clears the set's new-since-last-sync flag.
            assertFalse(tempo.isNewZoneSetSinceLastSync());
            // A long press deletes the set after OK, and the next sync sends the deletion so the
            // cloud does not bring the set back.
            host.longPress("Tempo");
            host.tap("OK");
            host.tap("zone_list_activity_sync_button");
            host.waitMs(5000);
            host.back();
            assertFalse(host.texts().contains("zone_list_item_name: Tempo"));
        } finally {
            PaidAccounts.clear();
        }
    }

    @Test
    public void theRevUpBuildListsItsOwnDefaultHeartZones() throws Exception {
        // A fresh install of the RevUp build: its default set, not the general one, heads the list.
        TargetHeartZoneSetList.clear(RuntimeEnvironment.getApplication());
        AppBuild.setAppBuild("com.elvalio.revupcardio");
        try {
            Host host = paidZoneSettings("revup@settings.test");
            host.tap("My heart rate zones");
            assertTrue(host.texts().contains("zone_list_item_name: RevUp! Cardio"));
            assertFalse(host.texts().contains("zone_list_item_name: 220-Age"));
        } finally {
            // Restores the test package's build and clears again, so later tests rebuild the
            // general defaults.
            AppBuild.setAppBuild(RuntimeEnvironment.getApplication().getPackageName());
            TargetHeartZoneSetList.clear(RuntimeEnvironment.getApplication());
            PaidAccounts.clear();
        }
    }
}
