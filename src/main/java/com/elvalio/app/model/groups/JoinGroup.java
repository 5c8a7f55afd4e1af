/*
 * Joins a group with an invite code and a permissions map, working in the background and answering
 * through a listener. getJoinGroupResponse runs the request under a lock shared by all calls on
 * the singleton, then sorts the reply. A server error leads to onError unless it says the user is
 * already a member, which is treated as success. Exceptions thrown during the request or parsing
 * also end in onError.
 */
package com.elvalio.app.model.groups;

import android.os.AsyncTask;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerError;
import com.elvalio.app.api.WeblockerRequest;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JoinGroup {

    private static final String TAG = "JoinGroup";
    private static JoinGroup instance = null;

    public static synchronized JoinGroup getInstance() {
        if(instance == null) {
            instance = new JoinGroup();
        }

        return instance;
    }

    private JoinGroup() {

    }

    private Lock lock = new ReentrantLock();

    /**
     * Returns immediately. The listener runs on a background thread after the request finishes,
     * and only one join request runs at a time.
     */
    public void getJoinGroupResponse(final JoinGroupListener listener, final String inviteCode, final Map<String, Object> permissions) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //Lock sync thread
                    lock.lock();
                    JoinGroupUsingInviteCodeResponse serverResponse;
                    try {
                        //Make network request and get server response
                        serverResponse = weblockerJoinGroupByInviteCode(inviteCode, permissions);
                    } finally {
                        //Unlock thread
                        lock.unlock();
                    }
                    //Call listener complete
                    if(listener != null) {
                        // Example: an error message of "user is already a member of this group!"
                        // matches case-insensitively, so onComplete still gets the response and
                        // the caller sees success even though error is set.
                        if ( serverResponse.error != null && !serverResponse.error.getMessage().equalsIgnoreCase("User is already a member of this group!") ) {
                            listener.onError();
                        } else {
                            listener.onComplete(serverResponse);
                        }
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
     * extract() unwraps the response envelope, and an exception from it or from the call reaches
     * the catch blocks above.
     */
    private static JoinGroupUsingInviteCodeResponse weblockerJoinGroupByInviteCode (String inviteCode, Map<String, Object> permissions) throws Exception {
        JoinGroupUsingInviteCodeRequest request = new JoinGroupUsingInviteCodeRequest(inviteCode, permissions);
        WeblockerResponse<JoinGroupUsingInviteCodeResponse> wResponse = Weblocker.api().joinGroupUsingInvitationCode(request).execute().body();
        return wResponse.extract();
    }


    // ---- Callbacks ---- //

    public interface JoinGroupListener {
        public void onComplete(JoinGroupUsingInviteCodeResponse response);
        public void onError();
    }

    //Request sent to Weblocker

    public static class JoinGroupUsingInviteCodeRequest extends WeblockerRequest {

        //Params
        private static final String INVITATION_CODE = "invitationCode";
        /**
         * The whole permissions map is put under this one key, next to the invitation code.
         */
        private static final String PERMISSIONS = "permissions";

        JoinGroupUsingInviteCodeRequest(String invite, Map<String, Object> permissions)
        {
            params.put(INVITATION_CODE, invite);
            params.put(PERMISSIONS, permissions);

        }
    }

    //Response from Weblocker
    public static class JoinGroupUsingInviteCodeResponse {
        Map<String, Object> result;
        /**
         * Private, yet read by the enclosing class in getJoinGroupResponse, which Java allows for
         * nested classes.
         */
        private WeblockerError error;
    }

}
