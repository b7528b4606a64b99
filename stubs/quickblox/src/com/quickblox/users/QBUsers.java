// Stand-in for the QuickBlox SDK, written for this project: the user accounts signed up in this process.
package com.quickblox.users;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class QBUsers {
    /** Accounts by login, each with its password. */
    private static final Map<String, QBUser> users = new LinkedHashMap<>();
    private static int lastId;

    private QBUsers() {
    }

    /** A taken login fails with 422. The answer is the new account with its id, without the password. */
    public static Performer<QBUser> signUp(QBUser user) {
        return Performer.of(() -> {
            synchronized (users) {
                if (users.containsKey(user.getLogin())) {
                    throw new QBResponseException(422, "login has already been taken");
                }
                QBUser account = copy(user);
                account.setId(++lastId);
                account.setPassword(user.getPassword());
                users.put(account.getLogin(), account);
                return copy(account);
            }
        });
    }

    /** An unknown login or a wrong password fails with 401. */
    public static Performer<QBUser> signIn(QBUser user) {
        return Performer.of(() -> {
            synchronized (users) {
                QBUser account = users.get(user.getLogin());
                if (account == null || !Objects.equals(account.getPassword(), user.getPassword())) {
                    throw new QBResponseException(401, "Unauthorized");
                }
                return copy(account);
            }
        });
    }

    public static Performer<Void> deleteUser(int userId) {
        return Performer.of(() -> {
            synchronized (users) {
                for (QBUser account : users.values()) {
                    if (account.getId() == userId) {
                        users.remove(account.getLogin());
                        return null;
                    }
                }
                throw new QBResponseException(404, "User " + userId + " not found");
            }
        });
    }

    public static Performer<QBUser> getUserByLogin(String login) {
        return Performer.of(() -> {
            synchronized (users) {
                QBUser account = users.get(login);
                if (account == null) {
                    throw new QBResponseException(404, "User " + login + " not found");
                }
                return copy(account);
            }
        });
    }

    /** The account as the server shows it: everything but the password. */
    private static QBUser copy(QBUser user) {
        QBUser copy = new QBUser();
        copy.setId(user.getId());
        copy.setLogin(user.getLogin());
        copy.setFullName(user.getFullName());
        copy.setTags(user.getTags());
        return copy;
    }
}
