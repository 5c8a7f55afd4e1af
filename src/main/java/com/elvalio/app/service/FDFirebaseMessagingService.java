package com.elvalio.app.service;

import androidx.annotation.NonNull;

import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.deeplink.DeepLinkRouter;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.development.DebugLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives FCM messages and token changes, routing notifications with data to DeepLinkRouter and
 * sending new tokens to the account API.
 */
public class FDFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FDFirebaseMessagingService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        DebugLog.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload and data. Both are necessary to execute handler.
        if (remoteMessage.getNotification() != null && remoteMessage.getData().size() > 0) {

            DebugLog.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            DebugLog.i(TAG, "Message data payload: " + remoteMessage.getData());

            // Messages without a notification, or with an empty data map, only log the sender and
            // are not routed.
            DeepLinkRouter.handleNotification(this, remoteMessage.getNotification(), remoteMessage.getData());
        }
    }

    /**
     * Called when a new registration token is issued for this application instance.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        DebugLog.i(TAG, "onTokenRefresh: " + token);

        // The token is stored before the registration check, so it is kept locally even when the
        // server sync below is skipped.
        ElvalioAccount account = ElvalioAccount.getInstance(ElvalioApplication.get());
        account.setPushRegistrationToken(token);

        // if we have a registered user, sync registration with server
        if (account.hasRegistered()) {
            syncRegistrationToken(token);
        } else {
            DebugLog.e(TAG, "user has not logged in yet. registration token sync skipped.");
        }
    }

    /**
     * The server result is only logged in both callbacks; nothing is retried or stored here.
     */
    private void syncRegistrationToken(String token) {

        // create request for user update
        FCMRegistrationTokenRequest request = new FCMRegistrationTokenRequest(token);

        // async request to weblocker
        Weblocker.api().updateAccount(request).enqueue(new Callback<WeblockerResponse<JsonObject>>() {
            @Override
            public void onResponse(Call call, Response response) {
                DebugLog.i(TAG, "onResponse: " + response);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    private static class FCMRegistrationTokenRequest extends ElvalioAccount.AccountRequest {

        private static final String DEVICE_PUSH_TOKENS = "device_push_tokens";

        // pass Firebase registration token to FD api as a single item list
        FCMRegistrationTokenRequest(String token) {
            // The server receives the token under device_push_tokens as a list with exactly one
            // element.
            List<String> device_push_tokens = Arrays.asList(token);
            params.put(DEVICE_PUSH_TOKENS, device_push_tokens);
        }
    }
}
