/*
 * Tests the driver side of a trip against the app's screens and backend actions. The GPS service
 * test advances the main looper's clock and counts logged location posts. The trip screen tests
 * click buttons and check the passenger's side through backend queries and pushes. The meter tests
 * feed timed location fixes to the meter screens. They then compare the distance, waiting time and
 * fare shown on screen with what the backend stores when the meter stops. The resume test shows
 * that the track counted before an app restart is sent first and is not counted twice.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.beltelio.hbs.BackServices.UpdateGps;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The driver's trip: GPS service, accepted request, taxi meter and share meters. */
public class DriverTripTest extends AppTest {

    /**
     * Location time is in milliseconds, so seconds are multiplied by 1000. The meter tests then
     * read gaps such as 60 to 300 as 240 s.
     */
    private static Location at(double lat, double lng, long seconds) {
        Location l = at(lat, lng);
        l.setTime(seconds * 1000);
        return l;
    }

    /**
     * Signs in driver 2 and opens the trip screen for the given request. It waits until the pickup
     * address is filled, so callers can assert on views that load later.
     */
    private TripDriverActivity tripScreen(String requestId) {
        signIn("2", "Driver");
        TripDriverActivity trip = Robolectric.buildActivity(TripDriverActivity.class,
                new Intent(app, TripDriverActivity.class).putExtra("Request_Id", requestId)).setup().get();
        await(() -> text(trip, R.id.tvPickAddress).equals("Kollupitiya"));
        return trip;
    }

    /**
     * Opens the meter with Request_Id and Ride_Id both "0" and isMeterStart false. It returns once
     * Ride_Id is no longer "0", which means the screen has got a ride id for the road hire.
     */
    private MeterActivity roadHire() {
        signIn("2", "Driver");
        Intent intent = new Intent(app, MeterActivity.class).putExtra("Request_Id", "0").putExtra("Ride_Id", "0")
                .putExtra("Pick_Latitude", "6.9271").putExtra("Pick_Longitude", "79.8612").putExtra("Pick_Address", "Fort")
                .putExtra("Pick_Location", new LatLng(6.9271, 79.8612)).putExtra("isMeterStart", false);
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class, intent).setup().get();
        await(() -> !meter.Ride_Id.equals("0"));
        return meter;
    }

    /**
     * Counts log entries under the tag "update_Data" that carry Category=Driver. The GPS test
     * takes this count before and after letting time pass.
     */
    private static long gpsPosts() {
        return ShadowLog.getLogsForTag("update_Data").stream().filter(l -> l.msg.contains("Category=Driver")).count();
    }

    @Test
    public void gpsServiceFromDriverHomePostsLocationWithCategoryInForeground() throws Exception {
        // Overlay permission is granted before the home screen is built; the test then expects
        // that screen to have started a service.
        ShadowSettings.setCanDrawOverlays(true);
        signIn("2", "Driver");
        Robolectric.buildActivity(DriverMainActivity.class).setup();
        // Builds the service from the intent the home screen started and runs its first start
        // command.
        ServiceController<UpdateGps> service = Robolectric.buildService(UpdateGps.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.get().onLocationChanged(at(7.0, 80.0, 0));
        service.startCommand(0, 2); // the meter starts the same service again

        // Idling the main looper for 66 s runs the delayed tasks due in that time. Exactly one
        // post shows that the second start did not add a second posting loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
        assertEquals(1, gpsPosts());
        // The backend must list exactly one driver within radius 1 of the posted point. The check
        // is polled because the post may land later.
        await(() -> {
            try {
                return call("Near_By_Drivers", "Vehicle_Id", "1", "Latitude", "7.0", "Longitude", "80.0", "Max_Radius", "1")
                        .getJSONArray("Drivers").length() == 1;
            } catch (Exception e) {
                // The await predicate cannot throw checked exceptions, so the JSON and call
                // failures are wrapped.
                throw new RuntimeException(e);
            }
        });
        // After destroy, another 180 s of idling must leave the count at 1, so no posting outlives
        // the service.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertEquals(1, gpsPosts());
    }

    @Test
    public void tripShowsRequestAndArrivedNotifiesPassenger() throws Exception {
        TripDriverActivity trip = tripScreen(acceptedRequest());
        assertEquals("Nimal Perera", text(trip, R.id.tvName));
        assertEquals("Bambalapitiya", text(trip, R.id.tvDropAddress));
        // Pending pushes for passenger 1 are drained first, so the count of 1 below is only the
        // arrival push.
        deliverPushes("1");

        trip.findViewById(R.id.btnArrived).performClick();
        await(() -> text(trip, R.id.tvStatus).equals("Arrived at the pickup"));
        assertEquals(1, deliverPushes("1"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Driver arrived".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void tripCancelEndsRequestAndReturnsHome() throws Exception {
        String id = acceptedRequest();
        TripDriverActivity trip = tripScreen(id);
        // Cancelling finishes the screen and opens the driver home. Afterwards the backend reports
        // Request_Id "0" for driver 2, meaning no pending request is left.
        trip.findViewById(R.id.btnCancel).performClick();
        await(trip::isFinishing);
        assertEquals(DriverMainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0", call("Check_Pending_Ride_Request", "User_Id", "2", "Category", "Driver").getString("Request_Id"));
    }

    @Test
    public void tripStartMeterStartsRideForPassenger() throws Exception {
        TripDriverActivity trip = tripScreen(acceptedRequest());
        // Start hands the request's pickup to the meter. Building the meter from that intent
        // creates a ride, and the passenger's pending check must return the same Ride_Id.
        trip.findViewById(R.id.btnStart).performClick();
        Intent next = nextStarted();
        assertEquals("6.9147", next.getStringExtra("Pick_Latitude"));
        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class, next).setup().get();
        await(() -> !meter.Ride_Id.equals("0"));
        assertEquals(meter.Ride_Id, call("Check_Pending_Ride_Request", "User_Id", "1", "Category", "Client").getString("Ride_Id"));
    }

    @Test
    public void roadHireMeterCountsDistanceAndWaitingIntoServerFare() throws Exception {
        MeterActivity meter = roadHire();
        // The fix at t=0 is the origin. At t=60 the phone has moved about 2 m at speed 5, which
        // counts as neither distance nor waiting. At t=300 it has moved about 1 m while standing,
        // which adds 300−60 = 240 s of waiting. At t=360 it is 0.018° of latitude further, about 2
        // km, shown as 1.99 km.
        meter.onLocationChanged(at(6.9271, 79.8612, 0));
        Location moving = at(6.92712, 79.8612, 60);
        moving.setSpeed(5f);
        meter.onLocationChanged(moving);                           // short step while moving: neither
        meter.onLocationChanged(at(6.92711, 79.86121, 300));       // short step standing: 240 s waiting
        meter.onLocationChanged(at(6.9451, 79.8612, 360));         // about 2 km
        assertEquals("1.99 km", text(meter, R.id.tvDistance));
        assertEquals("4:00", text(meter, R.id.tvWaitTime));
        // The price is polled rather than read, and it must equal the Grand_Total the backend
        // stores after stop.
        await(() -> text(meter, R.id.tvPrice).equals("LKR 234.20"));

        // Stop finishes the meter and opens the end screen marked as a road hire. The backend
        // keeps waiting time as "04:00", while the meter showed "4:00".
        meter.findViewById(R.id.btnStop).performClick();
        await(meter::isFinishing);
        Intent end = nextStarted();
        assertEquals(MeterEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("Yes", end.getStringExtra("Road_Hire"));
        JSONObject ride = ride(meter.Ride_Id);
        assertEquals("04:00", ride.getString("Waiting_Time"));
        Activity screen = Robolectric.buildActivity(MeterEndActivity.class, end).setup().get();
        // The end screen's total must be the backend's Grand_Total with the LKR prefix.
        await(() -> text(screen, R.id.tvTotalAmount).equals("LKR " + ride.optString("Grand_Total")));
        assertEquals("234.20", ride.getString("Grand_Total"));
    }

    @Test
    public void resumedRideAddsTrackBeforeAndAfterRestart() throws Exception {
        MeterActivity meter = roadHire();
        meter.onLocationChanged(at(6.9271, 79.8612, 0));
        // The same point at 0 and 300 s gives 300 s of waiting, and the next fix adds about 2 km.
        meter.onLocationChanged(at(6.9271, 79.8612, 300));         // 5 min waiting
        meter.onLocationChanged(at(6.9451, 79.8612, 360));         // about 2 km
        String rideId = meter.Ride_Id;

        // The app restarts: the driver home sends the phone's track and reopens the meter.
        ShadowSettings.setCanDrawOverlays(true);
        // With a ride in progress, the home screen finishes and starts the meter again with the
        // same Ride_Id.
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        await(home::isFinishing);
        Intent resume = startedScreen(MeterActivity.class);
        assertEquals(rideId, resume.getStringExtra("Ride_Id"));
        // The track before the restart reached the backend as 1.99 km, 300 waiting seconds and the
        // last latitude. The local distance is reset to 0, so the resumed meter does not count
        // that leg again.
        JSONObject sent = ride(rideId);
        assertEquals("1.99", sent.getString("Distance"));
        assertEquals("300", sent.getString("Wait_Seconds"));
        assertEquals("6.9451", sent.getString("Last_Latitude"));
        assertEquals(0, new SharedPrefs(app).getRideDataDistance(), 0);
        MeterActivity resumed = Robolectric.buildActivity(MeterActivity.class, resume).setup().get();
        // From 400 to 520 s adds 120 s, so the total is 300 + 120 = 420 s, shown as 7:00. Moving
        // 0.018° north adds about 1.99 km, and only this leg is stored locally (1990 ± 10 m). The
        // screen shows both legs as 3.98 km.
        resumed.onLocationChanged(at(6.9451, 79.8612, 400));
        resumed.onLocationChanged(at(6.9451, 79.8612, 520));       // 2 min waiting
        resumed.onLocationChanged(at(6.9631, 79.8612, 600));       // about 2 km
        assertEquals(1990, new SharedPrefs(app).getRideDataDistance(), 10);
        await(() -> text(resumed, R.id.tvDistance).equals("3.98 km") && text(resumed, R.id.tvWaitTime).equals("7:00"));

        // After stop, the backend ride holds the combined 3.98 km and 07:00.
        resumed.findViewById(R.id.btnStop).performClick();
        await(resumed::isFinishing);
        JSONObject ride = ride(rideId);
        assertEquals("3.98", ride.getString("Distance"));
        assertEquals("07:00", ride.getString("Waiting_Time"));
    }

    @Test
    public void shareMeterStartsAndStopsPassengerMeter() throws Exception {
        // Share ride 1 is prepared as accepted; its meter starts as "Not started" and runs only
        // after Start.
        shareRequestAccepted();
        signIn("2", "Driver");
        MeterShareActivity screen = Robolectric.buildActivity(MeterShareActivity.class,
                new Intent(app, MeterShareActivity.class).putExtra("Share_Ride_Id", "1")).setup().get();
        await(() -> text(screen, R.id.tvName).equals("Nimal Perera"));
        assertEquals("Not started", text(screen, R.id.tvStatus));

        screen.findViewById(R.id.btnStart).performClick();
        await(() -> text(screen, R.id.tvStatus).equals("Meter running"));
        // 0.027° of latitude over 600 s is about 3 km, shown as 2.99 km.
        screen.onLocationChanged(at(6.9344, 79.8428, 0));
        screen.onLocationChanged(at(6.9614, 79.8428, 600));         // about 3 km
        assertEquals("2.99 km", text(screen, R.id.tvDistance));

        // Stop opens the end screen with Ride_Id "0" and a Share_Meter_Id. The backend's share
        // ride under that id holds the same 2.99 km.
        screen.findViewById(R.id.btnStop).performClick();
        Intent end = startedScreen(MeterEndActivity.class);
        assertEquals("0", end.getStringExtra("Ride_Id"));
        String meterId = end.getStringExtra("Share_Meter_Id");
        assertEquals("2.99", call("Get_Single_Share_Ride", "Share_Meter_Id", meterId).getJSONObject("Ride").getString("Distance"));
    }
}
