package com.elvalio.app.activity.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.elvalio.app.activity.settings.SettingsPrefsActivity;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activity types and favourites (W22) and the members-only target zones (W14, W15). */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSettingsTest {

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
        host.tap("Other");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Kayak polo");
        host.tap("Ok");
        WorkoutTypeDef custom = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle("Kayak polo");
        assertTrue(custom.getWorkoutType() >= 9001);
        assertTrue(custom.isFavorite());
    }

    @Test
    public void targetZonesAskAFreeUserToUpgrade() throws Exception {
        Host host = openSettings("zones@settings.test");
        host.tap("My heart rate zones");
        assertEquals(SettingsPrefsActivity.class, host.front().getClass());
        assertTrue(host.texts().contains("tv_upgrade_feature_name: Advanced charts zones analysis"));
    }
}
