// Stand-in for the QuickBlox SDK, written for this project: what a listener is told of incoming calls.
package com.quickblox.videochat.webrtc;

public interface QBRTCClientSessionCallbacks {
    /** A call that another user started, with this listener's user among its opponents. */
    void onReceiveNewSession(QBRTCSession session);
}
