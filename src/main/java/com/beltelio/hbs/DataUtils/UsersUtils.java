/*
 * Read-only holder: only getters are declared, so no method here sets a field, and each getter
 * returns null until the field is filled some other way.
 */
package com.beltelio.hbs.DataUtils;

/**
 * Holds one co-user row. Ids, amounts and the category are text.
 */
public class UsersUtils {

    /**
     * Credit_Limit and Finance_Total are strings, so they must be parsed before any comparison.
     */
    private String User_Id, User_Name, Category, Credit_Limit, Finance_Total, Profile_Image;

    public String getUser_Id() {
        return User_Id;
    }

    public String getUser_Name() {
        return User_Name;
    }

    public String getCategory() {
        return Category;
    }

    public String getCredit_Limit() {
        return Credit_Limit;
    }

    public String getFinance_Total() {
        return Finance_Total;
    }

    public String getProfile_Image() {
        return Profile_Image;
    }

}
