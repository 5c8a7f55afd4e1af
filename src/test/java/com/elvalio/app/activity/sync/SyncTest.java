/*
 * Checks syncing by driving the app through a Host under Robolectric. One test changes a setting,
 * opens the sync screen, waits, and reads the sync dates stored on the account. The other re-syncs
 * the profile from the sync log and reads the dialog and row texts. Each test signs up with its
 * own email, so the two accounts stay apart.
 */
package com.elvalio.app.activity.sync;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.app.activity.SignedUp;
import com.elvalio.app.activity.settings.SettingsPrefsActivity;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.stubs.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void fullSyncSendsTheProfileAndListsWorkouts() {
        Host host = SignedUp.user("sync-full@test.io");
        SignedUp.open(host, SettingsPrefsActivity.class, null);
        host.tap("Units of measure");
        host.tap("Metric");
        // The units change is made before the sync screen opens, so the profile has already been
        // edited when the sync runs.
        SignedUp.open(host, MyDataSync.class, null);
        host.waitMs(3000);
        assertTrue(host.texts().contains("sync_text: Sync complete"));
        ElvalioAccount account = ElvalioAccount.getInstance(host.front());
        // The epoch value is the baseline, so this passes only once the sync run has stored a real
        // date on the account.
        assertNotEquals("1970-01-01T00:00:00", account.getLastSyncDateForAccount());
        assertNotNull(account.getLastSyncDateForWorkout());
    }

    @Test
    public void syncLogResyncsTheProfile() {
        Host host = SignedUp.user("sync-log@test.io");
        SignedUp.open(host, SyncLogActivity.class, null);
        host.tap("Profile");
        host.waitMs(1000);
        assertTrue(host.texts().contains("Account successfully synced: Profile"));
        host.tap("OK");
        // With no workout synced yet, the profile row still tells when it was synced.
        assertTrue(host.texts().contains("Account has not been synced yet"));
        assertTrue(host.texts().stream().anyMatch(line -> line.startsWith("Last sync: ")));
    }
}
