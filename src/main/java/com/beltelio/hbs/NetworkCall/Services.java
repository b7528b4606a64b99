/*
 * Holds every server address as a mutable static string plus small Android helpers. On first use
 * of the class, the static initializer calls init, which rebuilds all addresses from one base. API
 * scripts live under base + "API/", while image folders, the payment page and the share page sit
 * directly under base. A later init call replaces every address; strings a caller read earlier
 * keep their old value.
 */
package com.beltelio.hbs.NetworkCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Server addresses and small shared helpers. The base comes from the system property hbs.base
 * (default http://127.0.0.1:8080/); init(base) recomputes every address from another base.
 */
public final class Services {

    /**
     * Sent as the Accesskey form field with each request built in PassengerMapActivity.
     */
    public static final String Accesskey = "hbs-local-key";

    /**
     * Each endpoint is base + "API/" + a PHP script name, set by init.
     */
    public static String ACCEPT_PAYMENT, ACCEPT_PAYMENT_SHARE, ADD_HELP_COMMENTS, ADD_MONEY, ADD_RATINGS,
            BOOK_LATER_DEL, BOOK_LATER_LIST, CHANGE_REQUEST_STATUS, CHANGE_SHARE_REQUEST_STATUS, CHECK_FINANCE,
            CHECK_PENDING_RIDE_REQUEST, CHECK_PROMO_CODE, DRIVER_DT_UPDATE, DRIVER_HOME_UPDATE, FAVORITE,
            FAVORITE_ADD_DEL, FINANCE_LIST, FORGOT_PASSWORD, GET_DRIVER_RATING, GET_MSG, GET_SINGLE_REQUEST,
            GET_SINGLE_RIDE, GET_SINGLE_SHARE_REQUEST, GET_SINGLE_SHARE_RIDE, GET_TARIFF, NEAR_BY_ALERTS,
            PASSENGER_HOME, PROMO_LIST, RATINGS_TAGS, REGISTER, REQUEST_LIST, REQUEST_LIST_SINGLE,
            REQ_CANCEL_BEFORE_RIDE, RESEND_OTP, RESUME_RIDE, REWARDS, SEND_PAY_NOTIFICATION, SEND_PUSH, SEND_REQUEST,
            SEND_RIDE_EMAIL, UPDATE_GPS, UPDATE_VERIFY_STATUS, USER_PROFILE, PAYMENT_NOTIFY, LOGIN, VEHICLE_TYPES,
            NEAR_BY_DRIVERS, SHARE_RIDES, SHARE_REQUEST, DRIVER_ARRIVAL, METER_START, METER_STOP, SHARE_METERS,
            SHARE_METER_START, SHARE_METER_STOP;
    /**
     * Folder prefixes ending in "/", built directly on base, not under API/.
     */
    public static String USER_IMAGES, MSG_IMAGES, PROMO_IMAGES, PASSENGER_HOME_IMAGES, DRIVER_VEHICLE_IMAGES;
    /** One %s: "return" or "cancel". */
    public static String PAYMENT_URL;
    /** Two %s: the ride code, then the open type. */
    public static String SHARE;

    static {
        // Runs once when the class loads, before any of its static fields can be read, so none of
        // them is null at first use.
        init(System.getProperty("hbs.base", "http://127.0.0.1:8080/"));
    }

    private Services() {
    }

    /**
     * A null base throws on endsWith before any field changes.
     */
    public static void init(String base) {
        // Adds a trailing slash if needed, so "B" and "B/" give the same addresses.
        if (!base.endsWith("/")) {
            base += "/";
        }
        String api = base + "API/";
        ACCEPT_PAYMENT = api + "Accept_Payment.php";
        ACCEPT_PAYMENT_SHARE = api + "Accept_Payment_Share.php";
        ADD_HELP_COMMENTS = api + "Add_Help_Comments.php";
        ADD_MONEY = api + "Add_Money.php";
        ADD_RATINGS = api + "Add_Ratings.php";
        BOOK_LATER_DEL = api + "Book_Later_Del.php";
        BOOK_LATER_LIST = api + "Book_Later_List.php";
        CHANGE_REQUEST_STATUS = api + "Change_Request_Status.php";
        CHANGE_SHARE_REQUEST_STATUS = api + "Change_Share_Request_Status.php";
        CHECK_FINANCE = api + "Check_Finance.php";
        CHECK_PENDING_RIDE_REQUEST = api + "Check_Pending_Ride_Request.php";
        CHECK_PROMO_CODE = api + "Check_Promo_Code.php";
        DRIVER_DT_UPDATE = api + "Driver_Dt_Update.php";
        DRIVER_HOME_UPDATE = api + "Driver_Home_Update.php";
        FAVORITE = api + "Favorite.php";
        FAVORITE_ADD_DEL = api + "Favorite_Add_Del.php";
        FINANCE_LIST = api + "Finance_List.php";
        FORGOT_PASSWORD = api + "Forgot_Password.php";
        GET_DRIVER_RATING = api + "Get_Driver_Rating.php";
        GET_MSG = api + "Get_Msg.php";
        GET_SINGLE_REQUEST = api + "Get_Single_Request.php";
        GET_SINGLE_RIDE = api + "Get_Single_Ride.php";
        GET_SINGLE_SHARE_REQUEST = api + "Get_Single_Share_Request.php";
        GET_SINGLE_SHARE_RIDE = api + "Get_Single_Share_Ride.php";
        GET_TARIFF = api + "Get_Tariff.php";
        NEAR_BY_ALERTS = api + "Near_By_Alerts.php";
        PASSENGER_HOME = api + "Passenger_Home.php";
        PROMO_LIST = api + "Promo_List.php";
        RATINGS_TAGS = api + "Ratings_Tags.php";
        REGISTER = api + "Register.php";
        REQUEST_LIST = api + "Request_List.php";
        REQUEST_LIST_SINGLE = api + "Request_List_Single.php";
        REQ_CANCEL_BEFORE_RIDE = api + "Req_Cancel_Before_Ride.php";
        RESEND_OTP = api + "Resend_Otp.php";
        RESUME_RIDE = api + "Resume_Ride.php";
        REWARDS = api + "Rewards.php";
        SEND_PAY_NOTIFICATION = api + "Send_Pay_Notification.php";
        SEND_PUSH = api + "Send_Push.php";
        SEND_REQUEST = api + "Send_Request.php";
        SEND_RIDE_EMAIL = api + "Send_Ride_Email.php";
        // The constant name and the script name differ: UPDATE_GPS points to Update_User_Gps.php.
        UPDATE_GPS = api + "Update_User_Gps.php";
        UPDATE_VERIFY_STATUS = api + "Update_Verify_Status.php";
        USER_PROFILE = api + "User_Profile.php";
        PAYMENT_NOTIFY = api + "Payment_Notify.php";
        LOGIN = api + "Login.php";
        VEHICLE_TYPES = api + "Vehicle_Types.php";
        NEAR_BY_DRIVERS = api + "Near_By_Drivers.php";
        SHARE_RIDES = api + "Share_Rides.php";
        SHARE_REQUEST = api + "Share_Request.php";
        DRIVER_ARRIVAL = api + "Driver_Arrival.php";
        METER_START = api + "Meter_Start.php";
        METER_STOP = api + "Meter_Stop.php";
        SHARE_METERS = api + "Share_Meters.php";
        SHARE_METER_START = api + "Share_Meter_Start.php";
        SHARE_METER_STOP = api + "Share_Meter_Stop.php";
        USER_IMAGES = base + "images/users/";
        MSG_IMAGES = base + "images/msg/";
        PROMO_IMAGES = base + "images/promo/";
        PASSENGER_HOME_IMAGES = base + "images/home/";
        DRIVER_VEHICLE_IMAGES = base + "images/vehicles/";
        // E.g. String.format(PAYMENT_URL, "cancel") gives base + "payment/cancel".
        PAYMENT_URL = base + "payment/%s";
        // E.g. formatting with a ride code C and open type T gives base + "share/C/T".
        SHARE = base + "share/%s/%s";
    }

    /**
     * Hides the soft keyboard for the window that holds view; if the service is unavailable,
     * nothing happens.
     */
    public static void closeKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the Settings.Secure.ANDROID_ID string reported by the system.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Manufacturer and model joined by one space.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The market: link needs an app that handles it; without one the exception is printed and
     * nothing opens.
     */
    public static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown at once; the OK button only closes the dialog.
     */
    public static void showAlert(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.dismiss())
                .show();
    }
}
