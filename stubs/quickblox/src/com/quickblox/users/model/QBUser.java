// Stand-in for the QuickBlox SDK, written for this project: a QuickBlox user account.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;

/**
 * Holds no email or phone, unlike the SDK's QBUser; only id, login, password, full name, tags.
 */
public class QBUser implements Serializable {
    private Integer id;
    private String login, password, fullName;
    private StringifyArrayList<String> tags;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }
}
