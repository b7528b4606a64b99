// Stand-in for the QuickBlox SDK, written for this project: a call from its caller to its opponents, of one type;
// starting it reaches the opponents through QBRTCClient; no media flows.
package com.quickblox.videochat.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QBRTCSession {
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;

    QBRTCSession(Integer callerId, List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        this.callerId = callerId;
        this.opponents = new ArrayList<>(opponents);
        this.conferenceType = conferenceType;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    /** Rings the opponents; the user info travels with the call and is not read here. */
    public void startCall(Map<String, String> userInfo) {
        QBRTCClient.instance.start(this);
    }

    /** No media flows here, so there is nothing to stop. */
    public void hangUp() {
    }
}
