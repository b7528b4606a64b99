/*
 * Tests the driver home screen. open signs a driver in, sets both alert gaps to 30 seconds, builds
 * DriverMainActivity and waits for the profile name. Each test then acts as the driver by
 * clicking, and as the passenger or server by calling endpoints and delivering pushes. It checks
 * the vehicle row read back through User_Profile, popups found among the shown dialogs, and
 * screens started for a result whose answers are handed back by hand.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.BackServices.UpdateGps;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lk.payhere.androidsdk.PHConstants;
import lk.payhere.androidsdk.PHMainActivity;
import lk.payhere.androidsdk.PHResponse;
import lk.payhere.androidsdk.model.StatusResponse;

public class DriverHomeTest extends AppTest {

    private DriverMainActivity open(String userId, String type) {
        signIn(userId, type);
        // Both alert gaps are stored before the screen is built, so the screen starts with these
        // values.
        new SharedPrefs(app).setDataPage1("Alert_Gap_Seconds", "30");
        new SharedPrefs(app).setDataPage1("Alert_Gap_Seconds_Share", "30");
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class, new Intent()).setup().get();
        // The user name shows only once the profile answer has arrived, so the screen is ready
        // after this.
        await(() -> !text(home, R.id.tvUserName).isEmpty());
        return home;
    }

    private JSONObject vehicle(String userId) throws Exception {
        // The driver's vehicle row, where online status, trip mode and destination settings land.
        return call("User_Profile", "User_Id", userId).getJSONObject("Vehicle");
    }

    /** The open dialog that holds the view (progress dialogs come and go around it). */
    private static Dialog popupWith(int viewId) {
        // Returns the first showing dialog that holds the view, or null, so awaits can poll it
        // until the popup appears.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) return d;
        }
        return null;
    }

    /** The intent `from` started for a result, checked to open `screen`. */
    private static Intent startedFor(Activity from, Class<? extends Activity> screen) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity to, Intent started, Activity finished) {
        // Copies the finished screen's result code and intent, since Robolectric does not return
        // them on its own.
        shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void profileShowsStatusAndTheDriverSwitchesOfflineAndTripMode() throws Exception {
        DriverMainActivity home = open("2", "Driver");
        assertEquals("Kamal Silva", text(home, R.id.tvUserName));
        assertEquals("driver@hbs.local", text(home, R.id.tvUserEmail));
        CheckBox status = home.findViewById(R.id.cbStatus);
        // Driver 2 starts online, with three trip modes and the third selected.
        assertTrue(status.isChecked());
        Spinner mode = home.findViewById(R.id.spHome);
        assertEquals(3, mode.getCount());
        assertEquals(2, mode.getSelectedItemPosition());

        // Unticking sends the offline status; the server's Is_Online then reads "0".
        status.performClick();
        await(() -> vehicleIs("2", "Is_Online", "0"));
        // The label becomes the offline string followed by two spaces.
        assertEquals(home.getString(R.string.offline) + "  ", status.getText().toString());
        // Choosing the first mode stores Trip_Mode "1" on the server.
        mode.setSelection(0);
        await(() -> vehicleIs("2", "Trip_Mode", "1"));
    }

    private boolean vehicleIs(String userId, String key, String value) {
        // Wraps checked exceptions so the check can serve as an await condition.
        try {
            return vehicle(userId).getString(key).equals(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void destinationModeTakesThePointPickedOnDtSelectAndTurnsOff() throws Exception {
        DriverMainActivity home = open("2", "Driver");
        CheckBox dt = home.findViewById(R.id.cbDt);
        // While destination mode is off, tapping the row opens DtSelectActivity for a result.
        home.findViewById(R.id.layoutDt).performClick();
        Intent started = startedFor(home, DtSelectActivity.class);
        DtSelectActivity select = Robolectric.buildActivity(DtSelectActivity.class, started).setup().get();
        // The first fix sets the picked point.
        select.onLocationChanged(at(6.8649, 79.8997));
        select.onLocationChanged(at(7.1, 80.1));                   // later fixes keep the picked point
        select.findViewById(R.id.btnConfirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        // The result carries the first fix and the address text shown on the screen.
        assertEquals(new LatLng(6.8649, 79.8997), result.getParcelableExtra("DT_GPS"));
        assertEquals(text(select, R.id.tvAddress), result.getStringExtra("DT_GPS_Text"));
        // Handing the result back makes the home screen turn destination mode on at the server.
        returnResult(home, started, select);
        await(dt::isChecked);
        JSONObject v = vehicle("2");
        assertEquals("1", v.getString("DT_Active"));
        assertEquals("6.8649", v.getString("DT_GPS_Latitude"));

        // Tapping again while on turns the mode off without opening the picker.
        home.findViewById(R.id.layoutDt).performClick();
        await(() -> !dt.isChecked());
        assertEquals("0", vehicle("2").getString("DT_Active"));
    }

    @Test
    public void requestPopupDeclinedThenAcceptedOpensTheTrip() throws Exception {
        open("2", "Driver");
        String first = sendRequest();
        // Delivering driver 2's pushes makes the screen show the request popup.
        deliverPushes("2");
        await(() -> popupWith(R.id.tvDecline) != null);
        Dialog popup = popupWith(R.id.tvDecline);
        assertEquals("Kollupitiya", ((TextView) popup.findViewById(R.id.tvPickAddress)).getText().toString());
        popup.findViewById(R.id.tvDecline).performClick();
        await(() -> !popup.isShowing());
        // A declined request reads Status "0".
        assertEquals("0", call("Get_Single_Request", "Request_Id", first, "Driver_Home", "Yes").getString("Status"));

        String second = sendRequest();
        deliverPushes("2");
        await(() -> popupWith(R.id.tvAcceptRequest) != null);
        popupWith(R.id.tvAcceptRequest).findViewById(R.id.tvAcceptRequest).performClick();
        // Accepting opens the trip screen for the second request and makes it the driver's pending
        // one.
        assertEquals(second, startedScreen(TripDriverActivity.class).getStringExtra("Request_Id"));
        assertEquals(second, call("Check_Pending_Ride_Request", "User_Id", "2", "Category", "Driver").getString("Request_Id"));
    }

    @Test
    public void shareRequestAcceptedOpensTheShareMeter() throws Exception {
        DriverMainActivity home = open("2", "Driver");
        // The share request is for share ride 1, so its push goes to driver 2.
        shareRequest();
        deliverPushes("2");
        await(() -> popupWith(R.id.tvAcceptRequest) != null);
        popupWith(R.id.tvAcceptRequest).findViewById(R.id.tvAcceptRequest).performClick();
        View shareRide = home.findViewById(R.id.ivShareRequest);
        // The share-request button appears only after acceptance.
        await(() -> shareRide.getVisibility() == View.VISIBLE);
        shareRide.performClick();
        Intent meter = nextStarted();
        assertEquals(MeterShareActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals("1", meter.getStringExtra("Share_Ride_Id"));
    }

    @Test
    public void roadHireWaitsForALocationThenStartsTheMeterThere() {
        DriverMainActivity home = open("2", "Driver");
        View roadHire = home.findViewById(R.id.btnRoadHire);
        await(() -> roadHire.getVisibility() == View.VISIBLE);
        roadHire.performClick();
        // With no location yet, road hire refuses and starts nothing.
        assertEquals("Please wait until location fetch", ShadowToast.getTextOfLatestToast());
        // onLocationChanged draws on the map first, which never loads here
        home.currentLatLng = new LatLng(6.9271, 79.8612);
        roadHire.performClick();
        Intent meter = nextStarted();
        assertEquals(MeterActivity.class.getName(), meter.getComponent().getClassName());
        // Road hire has no booked request, so Request_Id is "0" and the meter opens not yet
        // started.
        assertEquals("0", meter.getStringExtra("Request_Id"));
        assertEquals("6.9271", meter.getStringExtra("Pick_Latitude"));
        assertFalse(meter.getBooleanExtra("isMeterStart", true));
    }

    @Test
    public void lowCreditDriverTopsUpTheWalletByCard() throws Exception {
        // Driver 3, signed in as Staff_Driver, has low credit, so the check button appears.
        DriverMainActivity home = open("3", "Staff_Driver");
        View check = home.findViewById(R.id.btnCheck);
        await(() -> check.getVisibility() == View.VISIBLE);
        check.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("low credit"));
        // Agreeing to top up opens the wallet popup with an amount field.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> popupWith(R.id.edtAmt) != null);
        Dialog wallet = popupWith(R.id.edtAmt);
        // An empty amount is refused.
        wallet.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please provide proper amount to add", ShadowToast.getTextOfLatestToast());
        ((EditText) wallet.findViewById(R.id.edtAmt)).setText("500");
        wallet.findViewById(R.id.btnSubmit).performClick();

        // Submitting starts PaymentActivity for a result; the test builds it from that intent
        // itself.
        Intent started = startedFor(home, PaymentActivity.class);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, started).setup().get();
        // PaymentActivity starts the gateway's screen for a result once it is set up.
        await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
        // the gateway stand-in answers unpaid; the test pays
        StatusResponse paid = new StatusResponse();
        // Payment number 7001 comes back as the string "7001".
        paid.setPaymentNo(7001);
        shadowOf(payment).receiveResult(startedFor(payment, PHMainActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(PHConstants.INTENT_EXTRA_RESULT, new PHResponse<>(1, "Paid", paid)));
        Intent result = shadowOf(payment).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertTrue(result.getBooleanExtra("Success", false));
        assertEquals("7001", result.getStringExtra("PaymentNo"));
        // The typed 500 comes back in the text form of a double, "500.0".
        assertEquals("500.0", result.getStringExtra("Amount"));
        // Counts toasts first so the wait below catches the new one, not an earlier toast with the
        // same text.
        int toasts = ShadowToast.shownToastCount();
        returnResult(home, started, payment);
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("LKR 500.00 added to your wallet", ShadowToast.getTextOfLatestToast());
        // The server's finance check now reports the topped-up balance.
        assertEquals("Balance LKR 500.00", call("Check_Finance", "User_Id", "3").getString("Message"));
    }

    @Test
    public void logoutFromTheDrawerTakesTheDriverOfflineAndToLogin() throws Exception {
        DriverMainActivity home = open("2", "Driver");
        home.currentLatLng = new LatLng(6.9271, 79.8612);
        // Sets a location and sends it, then waits until the GPS service has been recorded in
        // shared preferences.
        home.updateGps();
        await(() -> new SharedPrefs(app).getUserService() != null);
        RecyclerView menu = home.findViewById(R.id.rvNavDrawer);
        // Row 5 of the drawer is the logout entry.
        View logout = menu.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.layoutDrawer);
        logout.performClick();
        // Closing the popup cancels the logout.
        popupWith(R.id.ivClose).findViewById(R.id.ivClose).performClick();
        assertNull(shadowOf(app).getNextStoppedService());         // still signed in: the GPS service runs on

        logout.performClick();
        // Confirming the logout finishes the home screen.
        popupWith(R.id.btnLogout).findViewById(R.id.btnLogout).performClick();
        await(home::isFinishing);
        // Logging out stops UpdateGps, opens LoginActivity, takes the vehicle offline and clears
        // the stored user id.
        assertEquals(UpdateGps.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0", vehicle("2").getString("Is_Online"));
        assertEquals("", new SharedPrefs(app).getUserId());
    }
}
