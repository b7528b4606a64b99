/*
 * Tests the passenger's history screens: past trips grouped by day, booked trips that can be
 * cancelled, trip details, messages and favourites. The row helper waits until a list shows a
 * given number of rows and returns one of them. The tests click through rows and buttons and check
 * the next screen's intent, the toast shown and the backend's stored state. The favourite tests
 * send the map screen's result back to the favourites list and delete a saved place through its
 * row.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryTest extends AppTest {

    /** Row i once the list shows count rows. */
    private View row(Activity a, int list, int count, int i) {
        // Rows are counted as laid-out children, so count must fit on screen. For a count of 0 the
        // call only waits for the list to empty and returns null.
        RecyclerView rv = a.findViewById(list);
        await(() -> rv.getAdapter() != null && rv.getChildCount() == count);
        return count == 0 ? null : rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Book_Later switches the list between past trips and bookings. Driver_Id "0" and an empty
     * Category go with every history opened here.
     */
    private Activity history(boolean bookLater) {
        Intent i = new Intent(app, TripHistoryActivity.class).putExtra("Book_Later", bookLater).putExtra("Driver_Id", "0").putExtra("Category", "");
        return Robolectric.buildActivity(TripHistoryActivity.class, i).setup().get();
    }

    @Test
    public void tripHistoryShowsRidesUnderTheirDayAndOpensDetails() throws Exception {
        // Both rides are on the same day, so only the first row shows the date header. The clicked
        // ride may be either one, because the row order is not asserted.
        String r1 = stoppedRide(), r2 = stoppedRide();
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
        // Booking rows show a cancel button and hide the price.
        View first = row(a, R.id.rcTripHistory, 2, 0);
        assertEquals("02 Jan 2030 07:30:00", text(first, R.id.tvDate));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.layoutPrice).getVisibility());

        // Cancelling removes the row. The remaining booking keeps its own date, and the backend
        // then lists one booking.
        first.findViewById(R.id.btnCancel).performClick();
        View left = row(a, R.id.rcTripHistory, 1, 0);
        assertEquals("Booking cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Borella", text(left, R.id.tvPickAddress));
        assertEquals("03 Jan 2030 18:00:00", text(left, R.id.tvDate));
        assertEquals(1, call("Book_Later_List", "Category", "Client", "User_Id", "1").getJSONArray("Book_Later").length());
    }

    @Test
    public void tripInfoShowsTheRideAndOpensItsReceipt() throws Exception {
        String id = stoppedRide();
        Intent i = new Intent(app, TripInfoActivity.class).putExtra("Ride_Id", id).putExtra("Open_Type", "Ride");
        Activity a = Robolectric.buildActivity(TripInfoActivity.class, i).setup().get();
        // The trip info loads later, so the test waits for the name to appear before checking the
        // ride's addresses, vehicle and fares.
        await(() -> text(a, R.id.tvName).length() > 0);
        assertEquals("Taxi", text(a, R.id.tvTripType));
        assertEquals("Car", text(a, R.id.tvVehicleType));
        assertEquals("Kollupitiya", text(a, R.id.tvPickAddress));
        assertEquals("Bambalapitiya", text(a, R.id.tvDropAddress));
        assertEquals("Kamal Silva", text(a, R.id.tvName));
        assertEquals("Prius-CAB-1234-Toyota", text(a, R.id.tvInfo));
        assertEquals("LKR 150.00", text(a, R.id.tvMinFarePrice));
        assertEquals("LKR 80.00", text(a, R.id.tvAfterKm));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutWait).getVisibility());

        // The receipt opens with the same Ride_Id and Open_Type the info screen got.
        a.findViewById(R.id.btnReceipt).performClick();
        Intent next = nextStarted();
        assertEquals(TripReceiptActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("Ride_Id"));
        assertEquals("Ride", next.getStringExtra("Open_Type"));
    }

    @Test
    public void messagesListTheUsersNewestFirst() throws Exception {
        stoppedRide();
        signIn("1", "Client");
        Activity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Three messages, newest first: the trip-start message dated today, then an older one.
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
        // A location fix gives the map a point. Submitting without a name shows a toast and
        // returns nothing.
        map.onLocationChanged(at(6.9, 79.85));
        map.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please provide a name", ShadowToast.getTextOfLatestToast());
        ((EditText) map.findViewById(R.id.etName)).setText("Home");
        map.findViewById(R.id.btnSubmit).performClick();
        // With a name, the map returns RESULT_OK with the name, the address shown and the fix's
        // coordinates.
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals("Home", result.getStringExtra("Name"));
        assertEquals(text(map, R.id.tvAddress), result.getStringExtra("Addr"));
        assertEquals(new LatLng(6.9, 79.85), result.getParcelableExtra("latLng"));

        // The map's result is handed back to the favourites screen as if the map had closed, and
        // the list then shows the new row.
        shadowOf(fav).receiveResult(toMap, Activity.RESULT_OK, result);
        View r = row(fav, R.id.rvFav, 1, 0);
        assertEquals("Favourite added", ShadowToast.getTextOfLatestToast());
        assertEquals("Home", text(r, R.id.tvName));
    }

    /** Passenger 1's favourites with the office saved. */
    private Activity favouritesWithOffice() throws Exception {
        // Saves the office through the backend before sign-in, so the screen loads it as the only
        // favourite.
        call("Favorite_Add_Del", "Type", "Add", "User_Id", "1", "Favorite_Name", "Office", "Favorite_Latitude", "6.93", "Favorite_Longitude", "79.84",
                "Favorite_Gps", "Fort, Colombo");
        signIn("1", "Client");
        return Robolectric.buildActivity(FavoriteActivity.class).setup().get();
    }

    @Test
    public void pickingAFavouriteReturnsItsPlace() throws Exception {
        Activity fav = favouritesWithOffice();
        // Picking a row returns its address and coordinates as the result and finishes the screen.
        row(fav, R.id.rvFav, 1, 0).findViewById(R.id.layoutFav).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fav).getResultCode());
        assertEquals("Fort, Colombo", shadowOf(fav).getResultIntent().getStringExtra("addr"));
        assertEquals(new LatLng(6.93, 79.84), shadowOf(fav).getResultIntent().getParcelableExtra("latLng"));
        assertTrue(fav.isFinishing());
    }

    @Test
    public void deletingAFavouriteEmptiesTheList() throws Exception {
        Activity fav = favouritesWithOffice();
        // Deleting waits for an empty list (the helper returns null for 0), then checks the toast
        // and that the backend holds no favourites.
        row(fav, R.id.rvFav, 1, 0).findViewById(R.id.ivDel).performClick();
        row(fav, R.id.rvFav, 0, 0);
        assertEquals("Favourite deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, call("Favorite", "User_Id", "1").getJSONArray("Favorite").length());
    }
}
