// Stand-in for the QuickBlox SDK, written for this project: the chat connection that calls need.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static final QBChatService instance = new QBChatService();
    private volatile QBUser user;

    public static QBChatService getInstance() {
        return instance;
    }

    /** Logs in with the account's login and password; the answer comes on the main thread. */
    public void login(QBUser qbUser, QBEntityCallback<Void> callback) {
        QBUsers.signIn(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                user = result;
                callback.onSuccess(null, params);
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    public void logout() {
        user = null;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /** The logged-in account, or null. */
    public QBUser getUser() {
        return user;
    }
}
