/*
 * Runs the QuickBlox chat login for the user passed in by start, and only after it succeeds
 * registers the WebRtcSessionManager singleton for incoming-call sessions. The outcome goes back
 * to the starter through an optional PendingIntent. logout ends the chat session and stops the
 * service. The service cannot be bound and returns START_NOT_STICKY, and a start without the user
 * extra returns at once without logging in.
 */
package com.beltelio.hbs.QB;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

/**
 * Logs the QuickBlox user in to chat, which calls need, and then has WebRtcSessionManager receive incoming
 * calls. When a PendingIntent is given, the outcome is sent through it with result code 1002 and the extras
 * login_result and login_error_message.
 */
public class CallService extends Service {

    /**
     * Result code that every login outcome is sent with through the PendingIntent.
     */
    private static final int EXTRA_LOGIN_RESULT_CODE = 1002;
    private static final String EXTRA_QB_USER = "qb_user";
    private static final String EXTRA_PENDING_INTENT = "pending_Intent";

    /**
     * The user travels as a Serializable extra and is read back in onStartCommand; pendingIntent
     * may be null, as the two-argument overload passes.
     */
    public static void start(Context context, QBUser qbUser, PendingIntent pendingIntent) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_QB_USER, qbUser);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    public static void start(Context context, QBUser qbUser) {
        start(context, qbUser, null);
    }

    /**
     * Chat is logged out before the service is stopped.
     */
    public static void logout(Context context) {
        QBChatService.getInstance().logout();
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as well as one without the user, leaves nothing to log in, so the start
        // is ignored.
        if (intent == null || intent.getSerializableExtra(EXTRA_QB_USER) == null) {
            return START_NOT_STICKY;
        }
        final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        QBChatService.getInstance().login((QBUser) intent.getSerializableExtra(EXTRA_QB_USER), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                // The listener is added only after the chat login succeeds, so incoming sessions
                // reach WebRtcSessionManager only for a logged-in user.
                QBRTCClient.getInstance(CallService.this).addSessionCallbacksListener(WebRtcSessionManager.getInstance(CallService.this));
                sendResult(pendingIntent, true, null);
            }

            @Override
            public void onError(QBResponseException e) {
                sendResult(pendingIntent, false, e.getMessage());
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * With no PendingIntent, the outcome is dropped. Otherwise login_result carries success, and
     * login_error_message is null on success.
     */
    private void sendResult(PendingIntent pendingIntent, boolean isLoginSuccess, String errorMessage) {
        if (pendingIntent == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("login_result", isLoginSuccess);
        data.putExtra("login_error_message", errorMessage);
        try {
            pendingIntent.send(this, EXTRA_LOGIN_RESULT_CODE, data);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged; the login result itself is unaffected.
            Log.e("CallService", "Login result not delivered", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
