// Stand-in for the QuickBlox SDK, written for this project: creates call sessions and hands each started one to
// the session listeners of its opponents who are logged in to chat in this process.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QBRTCClient {
    static final QBRTCClient instance = new QBRTCClient();
    /** Session listeners by the id of the user logged in to chat when each was added. */
    private final Map<Integer, Set<QBRTCClientSessionCallbacks>> listeners = new HashMap<>();

    public static QBRTCClient getInstance(Context context) {
        return instance;
    }

    /** The session is the logged-in user's call to the opponents. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType conferenceType) {
        return new QBRTCSession(QBChatService.getInstance().getUser().getId(), opponents, conferenceType);
    }

    public synchronized void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        listeners.computeIfAbsent(QBChatService.getInstance().getUser().getId(), id -> new LinkedHashSet<>()).add(listener);
    }

    /** Each opponent who is logged in to chat is told on the main thread, as the SDK answers asynchronously. */
    synchronized void start(QBRTCSession session) {
        for (Integer opponent : session.getOpponents()) {
            if (QBChatService.getInstance().isLoggedIn(opponent)) {
                for (QBRTCClientSessionCallbacks listener : listeners.getOrDefault(opponent, Set.of())) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveNewSession(session));
                }
            }
        }
    }
}
