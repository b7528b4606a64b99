package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryTest extends AppTest {

    /** A finished 5 km cash taxi ride of passenger 1 with driver 2, made as both phones would; returns its Ride_Id. */
    static String ride(AppTest t) throws Exception {
        String req = t.call("Send_Request", "Passenger_Id", "1", "Driver_Id", "2", "Vehicle_Id", "1", "Home_Id", "1", "Pick_Latitude", "6.9147",
                "Pick_Longitude", "79.8730", "Pick_Locations", "Kollupitiya", "Drop_Latitude", "6.9", "Drop_Longitude", "79.9", "Drop_Locations", "Borella",
                "Estimated_Price", "470", "Discount_Id", "0", "Payment_Type", "Cash").getString("Request_Id");
        t.call("Change_Request_Status", "Request_Id", req, "Request_Status", "Accept", "Cancel_Reason", "", "Category", "Driver");
        String ride = t.call("Meter_Start", "Request_Id", req, "User_Id", "2", "Pick_Latitude", "6.9147", "Pick_Longitude", "79.8730",
                "Pick_Address", "Kollupitiya").getString("Ride_Id");
        t.call("Meter_Stop", "Ride_Id", ride, "Distance", "5", "Wait_Seconds", "0", "Latitude", "6.9", "Longitude", "79.9", "Drop_Address", "Borella");
        return ride;
    }

    /** Row i once the list shows count rows. */
    private View row(Activity a, int list, int count, int i) {
        RecyclerView rv = a.findViewById(list);
        await(() -> rv.getAdapter() != null && rv.getChildCount() == count);
        return count == 0 ? null : rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Activity history(boolean bookLater) {
        Intent i = new Intent(app, TripHistoryActivity.class).putExtra("Book_Later", bookLater).putExtra("Driver_Id", "0").putExtra("Category", "");
        return Robolectric.buildActivity(TripHistoryActivity.class, i).setup().get();
    }

    @Test
    public void tripHistoryShowsRidesUnderTheirDayAndOpensDetails() throws Exception {
        String r1 = ride(this), r2 = ride(this);
        signIn("1", "Client");
        Activity a = history(false);
        View first = row(a, R.id.rcTripHistory, 2, 0), second = row(a, R.id.rcTripHistory, 2, 1);
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()), text(first, R.id.tvDate));
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutDate).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.layoutDate).getVisibility());
        assertEquals("LKR 470.00", text(first, R.id.tvTotal));
        assertEquals("Paid by Cash", text(first, R.id.tvPayType));

        first.findViewById(R.id.layoutRide).performClick();
        Intent next = nextStarted();
        assertEquals(TripInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("Ride_Id").equals(r1) || next.getStringExtra("Ride_Id").equals(r2));
        assertEquals("Ride", next.getStringExtra("Open_Type"));
    }

    @Test
    public void cancellingABookingDropsItsRowAndKeepsTheOthersDate() throws Exception {
        signIn("1", "Client");
        Activity a = history(true);
        View first = row(a, R.id.rcTripHistory, 2, 0);
        assertEquals("02 Jan 2030 07:30:00", text(first, R.id.tvDate));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.layoutPrice).getVisibility());

        first.findViewById(R.id.btnCancel).performClick();
        View left = row(a, R.id.rcTripHistory, 1, 0);
        assertEquals("Booking cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Borella", text(left, R.id.tvPickAddress));
        assertEquals("03 Jan 2030 18:00:00", text(left, R.id.tvDate));
        assertEquals(1, call("Book_Later_List", "Category", "Client", "User_Id", "1").getJSONArray("Book_Later").length());
    }

    @Test
    public void tripInfoShowsTheRideAndOpensItsReceipt() throws Exception {
        String id = ride(this);
        Intent i = new Intent(app, TripInfoActivity.class).putExtra("Ride_Id", id).putExtra("Open_Type", "Ride");
        Activity a = Robolectric.buildActivity(TripInfoActivity.class, i).setup().get();
        await(() -> text(a, R.id.tvName).length() > 0);
        assertEquals("Taxi", text(a, R.id.tvTripType));
        assertEquals("Car", text(a, R.id.tvVehicleType));
        assertEquals("Kollupitiya", text(a, R.id.tvPickAddress));
        assertEquals("Borella", text(a, R.id.tvDropAddress));
        assertEquals("Kamal Silva", text(a, R.id.tvName));
        assertEquals("Prius-CAB-1234-Toyota", text(a, R.id.tvInfo));
        assertEquals("LKR 150.00", text(a, R.id.tvMinFarePrice));
        assertEquals("LKR 80.00", text(a, R.id.tvAfterKm));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutWait).getVisibility());

        a.findViewById(R.id.btnReceipt).performClick();
        Intent next = nextStarted();
        assertEquals(TripReceiptActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("Ride_Id"));
        assertEquals("Ride", next.getStringExtra("Open_Type"));
    }

    @Test
    public void messagesListTheUsersNewestFirst() throws Exception {
        ride(this);
        signIn("1", "Client");
        Activity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        View top = row(a, R.id.rvMsg, 3, 0);
        assertEquals("Trip started", text(top, R.id.tvTitle));
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()), text(top, R.id.tvDate));
        assertEquals("01 Feb 2024", text(row(a, R.id.rvMsg, 3, 1), R.id.tvDate));
    }

    @Test
    public void favouriteAddedOnTheMapIsListed() {
        signIn("1", "Client");
        Activity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        fav.findViewById(R.id.btnAdd).performClick();
        Intent toMap = nextStarted();
        IBMapActivity map = Robolectric.buildActivity(IBMapActivity.class, toMap).setup().get();
        Location loc = new Location("gps");
        loc.setLatitude(6.9);
        loc.setLongitude(79.85);
        map.onLocationChanged(loc);
        ((EditText) map.findViewById(R.id.etName)).setText("Home");
        map.findViewById(R.id.btnSubmit).performClick();

        shadowOf(fav).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        View r = row(fav, R.id.rvFav, 1, 0);
        assertEquals("Favourite added", ShadowToast.getTextOfLatestToast());
        assertEquals("Home", text(r, R.id.tvName));
    }

    @Test
    public void pickingAFavouriteReturnsItsPlace() throws Exception {
        call("Favorite_Add_Del", "Type", "Add", "User_Id", "1", "Favorite_Name", "Office", "Favorite_Latitude", "6.93", "Favorite_Longitude", "79.84",
                "Favorite_Gps", "Fort, Colombo");
        signIn("1", "Client");
        Activity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        row(fav, R.id.rvFav, 1, 0).findViewById(R.id.layoutFav).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fav).getResultCode());
        assertEquals("Fort, Colombo", shadowOf(fav).getResultIntent().getStringExtra("addr"));
        assertEquals(new LatLng(6.93, 79.84), shadowOf(fav).getResultIntent().getParcelableExtra("latLng"));
        assertTrue(fav.isFinishing());
    }

    @Test
    public void deletingAFavouriteEmptiesTheList() throws Exception {
        call("Favorite_Add_Del", "Type", "Add", "User_Id", "1", "Favorite_Name", "Office", "Favorite_Latitude", "6.93", "Favorite_Longitude", "79.84",
                "Favorite_Gps", "Fort, Colombo");
        signIn("1", "Client");
        Activity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        row(fav, R.id.rvFav, 1, 0).findViewById(R.id.ivDel).performClick();
        row(fav, R.id.rvFav, 0, 0);
        assertEquals("Favourite deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("Favorite", "User_Id", "1").getJSONArray("Favorite").length());
    }
}
