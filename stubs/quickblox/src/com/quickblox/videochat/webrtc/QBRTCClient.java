// Stand-in for the QuickBlox SDK, written for this project: creates call sessions.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import java.util.List;

public class QBRTCClient {
    private static final QBRTCClient instance = new QBRTCClient();

    public static QBRTCClient getInstance(Context context) {
        return instance;
    }

    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        return new QBRTCSession(opponents, conferenceType);
    }
}
