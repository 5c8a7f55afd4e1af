package com.elvalio.kit.weblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.elvalio.app.api.Weblocker;
import com.elvalio.kit.account.AccountRegistrationRequest;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.elvalio.kit.profile.Profile;
import com.elvalio.stubs.host.Host;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeblockerSyncTest {

    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Creates the account or logs in, as the sign-up and login screens do, on a device with no data. */
    private void signIn(String email, boolean create) throws Exception {
        AccountRegistrationRequest request = new AccountRegistrationRequest();
        request.setAccountRequest("login", email);
        request.setAccountRequest("password", "secret12");
        request.setAccountRequest("email", email);
        JsonObject reply = (create ? Weblocker.api().createAccount(request)
                : Weblocker.api().authenticateAccount(request)).execute().body().extract();
        ElvalioAccount.getInstance(app).clear();
        Profile.getInstance(app).clear();
        ElvalioAccount.getInstance(app).setDeviceId(reply.get("deviceId").getAsString());
    }

    /** A full sync, on a worker thread as MyDataSync runs it. */
    private void fullSync() throws InterruptedException {
        SyncManager sync = new SyncManager(app);
        sync.configure(0);
        Thread worker = new Thread(() -> sync.beginSyncing(null));
        worker.start();
        worker.join();
    }

    @Test
    public void fullSyncSendsTheProfileAndAnotherDeviceFetchesIt() throws Exception {
        signIn("sync@b.c", true);
        Profile profile = Profile.getInstance(app);
        profile.beginTrackingProfileDataChanges();
        profile.setName("Ann Cloud");
        fullSync();
        signIn("sync@b.c", false);
        fullSync();
        assertEquals("Ann Cloud", Profile.getInstance(app).getName());
    }

    @Test
    public void purchasingSyncShowsNoTierAfterALocalTrial() throws Exception {
        signIn("unpaid@b.c", true);
        PurchasingStatus status = PurchasingStatus.Companion.current(app);
        PurchasingStatus.ResultHandler<PurchasingRequest.Response> ignore = new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
            public void onError(String message) { }
            public void onCompletion(PurchasingRequest.Response response) { }
        };
        status.saveSubscription(10011, "-1", "FREE_TRIAL", ignore);
        assertTrue(status.isUpgraded());
        status.refresh(ignore);
        host.waitMs(1000);
        assertFalse(status.isUpgraded());
    }

    /** The queue cleared while an entry syncs keeps the entry queued after the clear, and syncs it next. */
    @Test
    public void queueClearedDuringASyncKeepsTheEntryQueuedAfterIt() {
        List<String> synced = new ArrayList<>();
        SyncQueue.resumeQueue(app);
        SyncQueue.clearQueue();
        SyncQueue.add(new Entry("first", synced), app);
        SyncQueue.DigifitSyncIntentService service = Robolectric.buildService(SyncQueue.DigifitSyncIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        service.onHandleIntent(new Intent());
        assertEquals(Arrays.asList("first", "second"), synced);
    }

    /** The first entry's sync meets the user's Clear sync queue and the app's next request. */
    public static class Entry extends SyncOperation {
        private final List<String> synced;

        Entry(String id, List<String> synced) {
            super(id, "Entry");
            this.synced = synced;
        }

        @Override
        public SyncStatus sync(Context context) {
            synced.add(id);
            if (id.equals("first")) {
                SyncQueue.clearQueue();
                SyncQueue.add(new Entry("second", synced), context);
            }
            return SyncStatus.SYNC_STATUS_OK;
        }

        @Override
        public void fromJson(JSONObject container) { }

        @Override
        public SyncOperation createSyncOperationWithOperation() {
            return null;
        }
    }
}
