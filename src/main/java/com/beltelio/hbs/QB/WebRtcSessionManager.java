/*
 * Keeps one process-wide manager, built on the application context, that holds at most one current
 * call session, which CallActivity reads and clears. As the QuickBlox session listener, it adopts
 * a new incoming session only when none is current and opens CallActivity for it as an incoming
 * call. Sessions that arrive while one is current are not taken up here.
 */
package com.beltelio.hbs.QB;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call that CallActivity shows. A new incoming session becomes that call when no call is current,
 * and CallActivity opens for it.
 */
public class WebRtcSessionManager implements QBRTCClientSessionCallbacks {

    private static WebRtcSessionManager instance;
    private final Context context;
    private QBRTCSession currentSession;

    private WebRtcSessionManager(Context context) {
        this.context = context;
    }

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity. Since that
            // context is not an Activity, CallActivity.start adds FLAG_ACTIVITY_NEW_TASK.
            instance = new WebRtcSessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession currentSession) {
        this.currentSession = currentSession;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        if (currentSession == null) {
            currentSession = session;
            CallActivity.start(context, true);
        }
    }
}
