/*
 * Tests the passenger's home screen against the server's data. Each test signs in passenger 1 with
 * the needed permissions granted, opens the home and waits for its chain of loads. It then taps
 * tiles or icons and checks the started intent or the toast. Pushes delivered while the home is
 * open can replace it with another screen.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** The passenger's home: tiles, drawer header, pending-trip icons and the pushes it follows. */
@Config(shadows = ReceiverContextShadow.class)
public class PassengerHomeTest extends AppTest {

    @Before
    public void passenger() {
        // ReceiverContextShadow.use and done bracket every test in this class, so its receiver
        // handling never carries into another test.
        ReceiverContextShadow.use();
        signIn("1", "Client");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void hostDone() {
        ReceiverContextShadow.done();
    }

    /** Changes a row of the stand-in's data, as its admin would. */
    @SuppressWarnings("unchecked")
    private void setRow(String table, String id, String key, String value) {
        table(table).get(id).put(key, value);
    }

    /** Opens the home and waits until its chain of loads has reached the pending trips. */
    private MainActivity home() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        await(() -> !text(a, R.id.tvUserName).isEmpty());
        RecyclerView rv = a.rvHome;
        // Measuring and laying out the list at a fixed 1080 by 6000 size creates a view holder for
        // every tile; without it findViewHolderForAdapterPosition returns null and tapTile fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        return a;
    }

    private static void tapTile(MainActivity a, int position) {
        View tile = a.rvHome.findViewHolderForAdapterPosition(position).itemView;
        // A tile shows one of two icons, so the click goes to whichever one is visible: ivHome, or
        // else ivHome1.
        View icon = tile.findViewById(R.id.ivHome);
        (icon.getVisibility() == View.VISIBLE ? icon : tile.findViewById(R.id.ivHome1)).performClick();
    }

    @Test
    public void homeLoadsTilesProfileAndPendingTrip() throws Exception {
        String request = acceptedRequest();
        MainActivity a = home();
        // The request icon appears once the accepted request is found; the ride icon stays hidden
        // because no meter has started.
        await(() -> a.ivRequest.getVisibility() == View.VISIBLE);
        assertEquals(5, a.rvHome.getAdapter().getItemCount());
        assertEquals("Nimal Perera", text(a, R.id.tvUserName));
        assertEquals("passenger@hbs.local", text(a, R.id.tvUserEmail));
        assertEquals(View.GONE, a.ivRide.getVisibility());

        a.ivRequest.performClick();
        Intent trip = nextStarted();
        assertEquals(TripPassengerActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(request, trip.getStringExtra("Request_Id"));
        assertEquals("0", trip.getStringExtra("Share_Request_Id"));
    }

    @Test
    public void tileRefusesWhenInactiveOrCommissionBlocked() {
        setRow("homes", "3", "Is_Active", "0");
        setRow("users", "1", "Commission_Block", "1");
        MainActivity a = home();
        // Tile 2 is the home made inactive above and refuses with a welcome toast. Tile 0 is
        // active, but the commission block stops it, and neither tile starts a screen.
        tapTile(a, 2);
        assertEquals("Welcome to HOPIT", ShadowToast.getTextOfLatestToast());
        tapTile(a, 0);
        assertEquals("You have unsettled outstanding amount. Pls settle to continue. Tks.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void tileOpensItsBookingScreen() {
        MainActivity a = home();
        tapTile(a, 0);
        Intent taxi = nextStarted();
        assertEquals(PassengerMapActivity.class.getName(), taxi.getComponent().getClassName());
        // Position 0 carries home 1 to the taxi map and position 4 carries home 5 to the
        // shared-ride map, so tile order follows the loaded homes.
        assertEquals("1", taxi.getStringExtra("Home_Id"));
        assertEquals("Yann Texi", taxi.getStringExtra("Home_Name"));
        tapTile(a, 4);
        Intent shuttle = nextStarted();
        assertEquals(PassengerMapShareActivity.class.getName(), shuttle.getComponent().getClassName());
        assertEquals("5", shuttle.getStringExtra("Home_Id"));
    }

    @Test
    public void meterStartPushOpensTheMeter() throws Exception {
        String request = acceptedRequest();
        MainActivity a = home();
        // Starting the meter while the home is open sends the passenger a push; delivering it
        // opens the meter for this ride and closes the home.
        String ride = startMeter(request);
        deliverPushes("1");
        Intent meter = nextStarted();
        assertEquals(MeterPassengerActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals(ride, meter.getStringExtra("Ride_Id"));
        assertEquals("0", meter.getStringExtra("Share_Meter_Id"));
        assertTrue(a.isFinishing());
    }
}
