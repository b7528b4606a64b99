// Stand-in for the QuickBlox SDK, written for this project: the chat connection that calls need, and which users
// are logged in to chat in this process.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    private volatile QBUser user;
    private final Set<Integer> loggedIn = ConcurrentHashMap.newKeySet();

    public static QBChatService getInstance() {
        return instance;
    }

    /** Logs in with the account's login and password; the answer comes on the main thread. */
    public void login(QBUser qbUser, QBEntityCallback<Void> callback) {
        QBUsers.signIn(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                user = result;
                loggedIn.add(result.getId());
                callback.onSuccess(null, params);
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    public void logout() {
        if (user != null) {
            loggedIn.remove(user.getId());
        }
        user = null;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /** Whether the account with this id is logged in to chat. */
    public boolean isLoggedIn(int userId) {
        return loggedIn.contains(userId);
    }

    /** The logged-in account, or null. */
    public QBUser getUser() {
        return user;
    }
}
