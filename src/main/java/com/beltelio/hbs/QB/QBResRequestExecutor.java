package com.beltelio.hbs.QB;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

/**
 * QuickBlox account requests. Each answer reaches its callback on the main thread.
 */
public class QBResRequestExecutor {

    /** A login that is already taken fails with HTTP 422. */
    public void signUpNewUser(QBUser newUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signUp(newUser).performAsync(callback);
    }

    public void signInUser(QBUser currentUser, QBEntityCallback<QBUser> callback) {
        QBUsers.signIn(currentUser).performAsync(callback);
    }

    public void deleteCurrentUser(int currentQbUserId, QBEntityCallback<Void> callback) {
        QBUsers.deleteUser(currentQbUserId).performAsync(callback);
    }
}
