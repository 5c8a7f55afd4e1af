/*
 * Looks up a group's details from an invite code on a background thread and reports the outcome
 * through a listener. Callers get the singleton, then call getJoinGroupResponse, which runs the
 * network request under a shared lock so lookups from several callers go one at a time. The server
 * reply is unwrapped into a GetAccountByInviteResponse and passed to onComplete, while any
 * exception instead ends in onError. Nothing is returned to the caller directly.
 */
package com.elvalio.app.model.groups;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AccountByInvite {

    private static final String TAG = "JoinGroup";
    private static AccountByInvite instance = null;

    /**
     * Synchronized so that two threads calling at once cannot each create their own instance.
     */
    public static synchronized AccountByInvite getInstance() {
        if(instance == null) {
            instance = new AccountByInvite();
        }

        return instance;
    }

    private AccountByInvite() {

    }

    /**
     * One lock for the singleton, so every request made through it is serialized, even requests
     * for different invite codes.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Returns at once. The listener is called later on the AsyncTask background thread, not the
     * main thread, so UI work inside it has to be posted back to the main thread.
     */
    public void getJoinGroupResponse(final GetAccountByInviteListener listener, final String inviteCode) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //Lock sync thread
                    lock.lock();
                    GetAccountByInviteResponse serverResponse;
                    try {
                        //Make network request and get server response
                        serverResponse = weblockerGetAccountByInviteCode(inviteCode);
                    } finally {
                        //Unlock thread
                        lock.unlock();
                    }
                    //Call listener complete
                    if(listener != null) {
                        // Called after the lock is released, so a slow listener does not hold up
                        // the next queued lookup.
                        listener.onComplete(serverResponse);
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, "IOException: " + e);
                    if(listener != null) {
                        listener.onError();
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "General Exception Parsing: " + e);
                    if(listener != null) {
                        listener.onError();
                    }
                }
            }
        });
    }


    /**
     * Reuses the request class below, which sends the code under the invite_code key. extract()
     * unwraps the response envelope, and anything thrown here falls to the caller's catch blocks.
     */
    private static GetAccountByInviteResponse weblockerGetAccountByInviteCode (String inviteCode) throws Exception {
        JoinGroupUsingInviteCodeRequest request = new JoinGroupUsingInviteCodeRequest(inviteCode);
        WeblockerResponse<GetAccountByInviteResponse> wResponse = Weblocker.api().getAccountByInvite(request).execute().body();
        return wResponse.extract();
    }



    // ---- Callbacks ---- //

    public interface GetAccountByInviteListener {
        public void onComplete(GetAccountByInviteResponse response);
        public void onError();
    }

    //Request sent to Weblocker
    public static class JoinGroupUsingInviteCodeRequest extends WeblockerRequest {

        //Params
        private static final String INVITATION_CODE = "invite_code";

        JoinGroupUsingInviteCodeRequest(String invite)
        {
            params.put(INVITATION_CODE, invite);

        }
    }

    //Response from Weblocker
    public static class GetAccountByInviteResponse {
        /**
         * Every field is kept as a String, including flag-like ones such as is_leaderboard and
         * is_test, so callers compare text rather than booleans.
         */
        public String id;
        public String name;
        public String city;
        public String country;
        public String is_leaderboard;
        public String path;
        public String state;
        public String postal_code;
        public String description;
        public String template;
        public String member_limit;
        public String creator_accountId;
        public String invitation_code;
        public String is_enrollment_open;
        public String is_audit_enabled;
        public String is_test;
        public String group_path;
        public String is_trainer;
        public String is_root;
        public String is_HIPAA_secure;
        public String uri;
        public String pipe_path;
        public String password;
        public String creationDate;
        public String has_profile_image;
        public String has_banner_image;
        public String profile_image_filename;
        public String banner_image_filename;
        public String banner_image_removed;
        public String csv_import_enabled;

    }
}
