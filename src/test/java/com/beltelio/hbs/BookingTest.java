/*
 * Each test signs passenger 1 in as a Client and opens one booking screen with Robolectric. It
 * drives the screen through clicks, location fixes and results handed back from FavoriteActivity,
 * then checks toasts, the started intent's extras, or the request read back from the server.
 * Helpers build the map screens with a home id, pick the drop, lay out and rebind RecyclerView
 * rows to test view reuse, and confirm that a cancel finishes the screen and returns to
 * MainActivity.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.DriverVehicleUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The passenger's booking screens: the taxi and share maps, the share-ride choice and cancelling. */
public class BookingTest extends AppTest {
    /**
     * The same pick and drop coordinates that AppTest's request helper and shareRides below send
     * to the server.
     */
    static final LatLng PICK = new LatLng(6.9147, 79.8730), DROP = new LatLng(6.8940, 79.8547);

    @Before
    public void passenger() {
        signIn("1", "Client");
        // Stored so that the estimate intent carries IB "0", as checked below.
        new SharedPrefs(app).setUserData("IB", "0");
    }

    private static Location at(LatLng p) {
        return at(p.latitude, p.longitude);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Home_Id chooses the home whose vehicles and rides the screen loads; the name is fixed.
     */
    private <T extends PassengerMapActivity> T map(Class<T> screen, String homeId) {
        Intent i = new Intent(app, screen).putExtra("Home_Id", homeId).putExtra("Home_Name", "Yann");
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** The drop chosen on FavoriteActivity, handed back as that screen does. */
    private void dropFromFavorite(PassengerMapActivity a) {
        // Tapping the destination field opens FavoriteActivity instead of taking typed text.
        a.edtDest.performClick();
        Intent fav = nextStarted();
        assertEquals(FavoriteActivity.class.getName(), fav.getComponent().getClassName());
        // latLng and addr are the extra keys the map screen reads from FavoriteActivity's result.
        shadowOf(a).receiveResult(fav, Activity.RESULT_OK, new Intent().putExtra("latLng", DROP).putExtra("addr", "Bambalapitiya"));
        assertEquals("Bambalapitiya", text(a, R.id.edtDest));
    }

    @Test
    public void taxiMapHandsTypePointsAndFreeDriversToTheEstimate() {
        PassengerMapActivity a = map(PassengerMapActivity.class, "1");
        // Waits because the three vehicle types for home 1 arrive over the network.
        await(() -> a.spVehicle.getCount() == 3);
        // With the spinner still at its first entry, Next refuses to go on.
        a.btnNext.performClick();
        assertEquals("Please select a vehicle type", toast());

        // Entry 1 is the type whose Vehicle_Id and Tariff_Id are both "1" in the estimate intent.
        a.spVehicle.setSelection(1);
        // A location fix at the pick point makes the screen fetch free drivers; one is found
        // there.
        a.onLocationChanged(at(PICK));
        await(() -> a.driverList.size() == 1);
        a.btnNext.performClick();
        assertEquals("Please select a drop location", toast());

        dropFromFavorite(a);
        a.btnNext.performClick();
        Intent next = nextStarted();
        assertEquals(EstimationTaxiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("Vehicle_Id"));
        assertEquals("1", next.getStringExtra("Tariff_Id"));
        assertEquals("1", next.getStringExtra("Home_Id"));
        assertEquals(PICK, next.getParcelableExtra("Pick_Location"));
        assertEquals(DROP, next.getParcelableExtra("Drop_Location"));
        assertEquals("Bambalapitiya", next.getStringExtra("Drop_Address"));
        // No discount was entered, so the code is empty and its id "0".
        assertEquals("", next.getStringExtra("Discount_Code"));
        assertEquals("0", next.getStringExtra("Discount_Id"));
        assertEquals("0", next.getStringExtra("IB"));
        // The free drivers travel as parcelables under the key Driver_Id.
        ArrayList<DriverVehicleUtils> drivers = next.getParcelableArrayListExtra("Driver_Id");
        assertEquals("2", drivers.get(0).getUser_Id());
        assertEquals("Kamal Silva", drivers.get(0).getUser_Name());
    }

    @Test
    public void shareMapHandsTheOpenRidesToTheShareEstimate() throws Exception {
        // Home 4 offers share rides; no vehicle type is chosen, yet the intent carries Vehicle_Id
        // 5.
        PassengerMapShareActivity a = map(PassengerMapShareActivity.class, "4");
        a.onLocationChanged(at(PICK));
        dropFromFavorite(a);
        a.btnNext.performClick();
        // Waits, since the open share rides load over the network before the estimate screen
        // starts.
        Intent next = startedScreen(EstimationShareActivity.class);
        assertEquals("5", next.getStringExtra("Vehicle_Id"));
        assertEquals("5", next.getStringExtra("Tariff_Id"));
        assertEquals(DROP, next.getParcelableExtra("Drop_Location"));
        assertEquals("1", new JSONArray(next.getStringExtra("Share_Ride_Array")).getJSONObject(0).getString("Share_Ride_Id"));
    }

    private String shareRides() throws Exception {
        // Asks the server directly for home 4's share rides between the pick and drop points, as
        // JSON text.
        return call("Share_Rides", "Home_Id", "4", "Pick_Latitude", "6.9147", "Pick_Longitude", "79.8730",
                "Drop_Latitude", "6.8940", "Drop_Longitude", "79.8547").getJSONArray("Share_Ride_Array").toString();
    }

    /** A row scrolled away and bound again to row j, as a long list reuses it. */
    private static void reuse(RecyclerView list, View row, int j) {
        // Binding an existing holder to another position is what a scrolled list does when it
        // reuses a row.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), j);
    }

    /** Row i of a list once it is laid out. */
    private View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        // Rows exist only after layout, which happens on the main looper that await runs.
        await(() -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void chosenShareRideIsRequestedAndTheTripOpens() throws Exception {
        JSONArray rides = new JSONArray(shareRides());
        // A copy of the first ride with id 2 and a new start time gives the list a second row to
        // rebind into.
        rides.put(new JSONObject(rides.getJSONObject(0).toString()).put("Share_Ride_Id", "2").put("Start_Time", "09:00"));
        Intent i = new Intent(app, SelectShareRideActivity.class).putExtra("Share_Ride_Array", rides.toString()).putExtra("Pick_Location", PICK)
                .putExtra("Drop_Location", DROP).putExtra("Pick_Address", "Kollupitiya").putExtra("Drop_Address", "Bambalapitiya")
                .putExtra("Payment_Type", "Cash").putExtra("Estimated_Price", "167.81");
        Activity a = Robolectric.buildActivity(SelectShareRideActivity.class, i).setup().get();
        // Confirm with nothing ticked is refused.
        a.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please select a share ride", toast());

        View first = row(a, R.id.rvShareRide, 0);
        CheckBox box = first.findViewById(R.id.cbGetRideSelected);
        box.performClick();
        // Row 0's view, rebound to row 1, must not keep row 0's tick.
        reuse(a.findViewById(R.id.rvShareRide), first, 1);
        assertFalse(box.isChecked());
        // Rebound back to row 0, the tick returns, so the following confirm goes through.
        reuse(a.findViewById(R.id.rvShareRide), first, 0);
        a.findViewById(R.id.btnConfirm).performClick();
        Intent trip = startedScreen(TripPassengerActivity.class);
        // Request_Id "0" marks a share trip rather than a taxi request.
        assertEquals("0", trip.getStringExtra("Request_Id"));
        // Reads the saved share request back to check the screen sent the pick address and payment
        // type.
        JSONObject request = call("Get_Single_Share_Request", "Share_Request_Id", trip.getStringExtra("Share_Request_Id")).getJSONObject("Request");
        assertEquals("Kollupitiya", request.getString("Pick_Locations"));
        assertEquals("Cash", request.getString("Payment_Type"));
    }

    private Activity cancel(String requestId, String shareRequestId) {
        // The id of the kind not being cancelled is passed as "0".
        Intent i = new Intent(app, CancelActivity.class).putExtra("Request_Id", requestId).putExtra("Share_Request_Id", shareRequestId);
        return Robolectric.buildActivity(CancelActivity.class, i).setup().get();
    }

    private void cancelWithAReason(Activity a) {
        // Any reason works; row 2 is the third on the list.
        row(a, R.id.rvCancel, 2).findViewById(R.id.rbCancel).performClick();
        submitted(a);
    }

    private void submitted(Activity a) {
        a.findViewById(R.id.btnSubmit).performClick();
        // The screen finishes only after the server answers, hence the wait before checking the
        // toast.
        await(a::isFinishing);
        assertEquals("Request cancelled", toast());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private JSONObject pending() throws Exception {
        return call("Check_Pending_Ride_Request", "User_Id", "1", "Category", "Client");
    }

    @Test
    public void cancelWithAReasonCancelsTheTripAndGoesHome() throws Exception {
        Activity a = cancel(acceptedRequest(), "0");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select a reason", toast());
        row(a, R.id.rvCancel, 2).findViewById(R.id.rbCancel).performClick();
        reuse(a.findViewById(R.id.rvCancel), row(a, R.id.rvCancel, 2), 0); // the ticked reason keeps its tick
        submitted(a);
        // Request_Id "0" means the passenger has no pending ride left.
        assertEquals("0", pending().getString("Request_Id"));
    }

    @Test
    public void cancellingAShareRequestWithdrawsItWithNoDeclinePush() throws Exception {
        String id = shareRequest();
        // The share request is pending before the cancel.
        assertEquals(id, pending().getString("Share_Request_Id"));
        cancelWithAReason(cancel("0", id));
        assertEquals("0", pending().getString("Share_Request_Id"));
        // Passenger 1's outbox is empty, so withdrawing sent no decline notice back.
        assertEquals(0, deliverPushes("1"));
    }
}
