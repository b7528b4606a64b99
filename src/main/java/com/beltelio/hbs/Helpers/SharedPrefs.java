/*
 * Keeps the app's state in one private preferences file, written with apply(). Plain values sit
 * under fixed keys, or under a prefix joined to the caller's key, so user data and server settings
 * can share the file. The QuickBlox user and the opponent list are held as JSON text, and service
 * intents as intent URIs. Readers turn missing entries, and JSON or URIs that fail to parse, into
 * "", null, 0 or an empty list instead of throwing.
 */
package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The app's stored state in one preferences file: the signed-in user, server settings, the
 * QuickBlox user and call opponents, the running services and the driver's meter track.
 * String getters give "" for a missing key.
 */
public class SharedPrefs {

    /**
     * The prefixes keep keyed data apart: setUserData("Lang", …) writes "User_Data_Lang", while
     * setDataPage1("Lang", …) writes "Page1_Lang".
     */
    private static final String USER_DATA = "User_Data_", PAGE1 = "Page1_", QB_USER = "Qb_User", QB_USERS = "Qb_Users";

    private final SharedPreferences prefs;

    public SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("hbs_prefs", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // apply() writes to disk in the background, but later reads in the same process see the
        // new value at once.
        prefs.edit().putString(key, value).apply();
    }

    public String getUserId() {
        return get("User_Id");
    }

    public void setUserId(String userId) {
        put("User_Id", userId);
    }

    /** "Client", "Driver" or "Staff_Driver". */
    public String getUserType() {
        return get("User_Type");
    }

    public void setUserType(String userType) {
        put("User_Type", userType);
    }

    public String getUserData(String key) {
        return get(USER_DATA + key);
    }

    public void setUserData(String key, String value) {
        put(USER_DATA + key, value);
    }

    /** Server settings stored at login (e.g. "Alert_Gap_Seconds", "Bottom Number"). */
    public String getDataPage1(String key) {
        return get(PAGE1 + key);
    }

    public void setDataPage1(String key, String value) {
        put(PAGE1 + key, value);
    }

    public void saveUserData(QBUser user) {
        put(QB_USER, toJson(user).toString());
    }

    public boolean hasQbUser() {
        // This checks only that the key exists, so a stored "" still counts as present and then
        // fails to parse in getQbUser, which returns null.
        return prefs.contains(QB_USER);
    }

    public QBUser getQbUser() {
        try {
            return hasQbUser() ? fromJson(new JSONObject(get(QB_USER))) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Adds a call opponent, replacing any stored one with the same id. */
    public void saveUser(QBUser user) {
        JSONArray array = new JSONArray();
        // The list is rebuilt without any entry whose id equals the new user's, and then the new
        // user is appended, so a re-saved opponent moves to the end. Entries that have no id are
        // always kept.
        for (QBUser saved : getAllUsers()) {
            if (saved.getId() == null || !saved.getId().equals(user.getId())) {
                array.put(toJson(saved));
            }
        }
        array.put(toJson(user));
        put(QB_USERS, array.toString());
    }

    public ArrayList<QBUser> getAllUsers() {
        ArrayList<QBUser> users = new ArrayList<>();
        try {
            // A missing list reads as "[]". If an entry fails to parse, the loop stops there and
            // returns the users read before it.
            JSONArray array = new JSONArray(prefs.getString(QB_USERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                users.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    /** Clears the call opponents only; the current QuickBlox user stays. */
    public void clearDB() {
        prefs.edit().remove(QB_USERS).apply();
    }

    public void clearStorage() {
        // Removes every key in the file: login data, server settings, QuickBlox data, services and
        // the ride track.
        prefs.edit().clear().apply();
    }

    public void setUserService(Intent intent) {
        // toUri(0) encodes the component and the extras, such as "Category", so getIntent can
        // rebuild an equivalent intent.
        put("User_Service", intent.toUri(0));
    }

    public Intent getUserService() {
        return getIntent("User_Service");
    }

    public void setRideService(Intent intent) {
        put("Ride_Service", intent.toUri(0));
    }

    public Intent getRideService() {
        return getIntent("Ride_Service");
    }

    /** Stores the meter track: distance so far in metres and the last point as JSON. */
    public void setRideData(double distanceMetres, String lastJson) {
        // Both values go in one edit, so a reader never pairs the distance from one update with
        // the point from another.
        prefs.edit().putString("Ride_Distance", String.valueOf(distanceMetres)).putString("Ride_Last", lastJson).apply();
    }

    public double getRideDataDistance() {
        String distance = get("Ride_Distance");
        // The distance is written with String.valueOf, so it parses back to the same value; a
        // missing key gives 0.
        return distance.equals("") ? 0 : Double.parseDouble(distance);
    }

    /** The last meter point as JSON, "{}" when none is stored. */
    public String getRideDataLast() {
        return prefs.getString("Ride_Last", "{}");
    }

    public void clearRideArray() {
        prefs.edit().remove("Ride_Distance").remove("Ride_Last").apply();
    }

    private Intent getIntent(String key) {
        try {
            return prefs.contains(key) ? Intent.parseUri(get(key), 0) : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static JSONObject toJson(QBUser user) {
        JSONObject object = new JSONObject();
        try {
            object.put("Id", user.getId());
            object.put("Login", user.getLogin());
            object.put("Password", user.getPassword());
            object.put("Full_Name", user.getFullName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private static QBUser fromJson(JSONObject object) {
        QBUser user = new QBUser();
        if (object.has("Id")) {
            // optInt runs only when "Id" is present, so a stored user without one keeps a null id
            // instead of 0; saveUser relies on that null to keep such entries.
            user.setId(object.optInt("Id"));
        }
        // optString with a null fallback leaves an absent field null rather than "".
        user.setLogin(object.optString("Login", null));
        user.setPassword(object.optString("Password", null));
        user.setFullName(object.optString("Full_Name", null));
        return user;
    }
}
