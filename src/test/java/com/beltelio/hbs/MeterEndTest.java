/*
 * Drives the fare screen shown when a metered ride ends, once for each role. The passenger picks
 * cash, card or a receipt. The driver waits for the passenger's choice to arrive as a push and
 * then accepts it. A road hire is completed by the driver alone, and a staff driver only waits.
 * Each test first creates a stopped ride or a shared meter through server calls, signs in as the
 * role, opens the screen with the ride ids as extras and waits for the total to load. Outcomes are
 * read back from the stored ride, the started screens and the posted notifications.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.beltelio.hbs.BackServices.MessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MeterEndTest extends AppTest {

    /**
     * Gives the screen a location fix right after it loads, so steps that need the phone's
     * position can run; beforeAnyFix does the same without the fix.
     */
    private MeterEndActivity open(String userId, String type, String... extras) {
        MeterEndActivity end = beforeAnyFix(userId, type, extras);
        end.onLocationChanged(at(6.9271, 79.8612));
        return end;
    }

    private MeterEndActivity beforeAnyFix(String userId, String type, String... extras) {
        // Signs in before building the screen so it loads as that user. The method returns only
        // once the total amount is filled in, which means the ride's fare has arrived from the
        // server.
        signIn(userId, type);
        Intent intent = new Intent(app, MeterEndActivity.class);
        // Extras come as key, value pairs, so {"Ride_Id", ride, "Road_Hire", "No"} puts two
        // extras; an odd count runs past the array's end and throws.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        MeterEndActivity end = Robolectric.buildActivity(MeterEndActivity.class, intent).setup().get();
        await(() -> !text(end, R.id.tvTotalAmount).isEmpty());
        return end;
    }

    /**
     * Reads the notification posted with id 1, which the first test arranges to be the ad; it is
     * null until that notification is posted.
     */
    private Notification adPosted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void passengerPaysCashGetsTheNearbyAdBesideThePushesAndOpensRatingOfTheDriver() throws Exception {
        String ride = stoppedRide();
        ReflectionHelpers.setStaticField(MessagingService.class, "notificationId", 0); // a new process: the first push is number 1
        // Delivering the passenger's pending pushes first fixes how many notifications exist
        // before the ad, so the count check below can expect exactly one more.
        int pushes = deliverPushes("1");
        MeterEndActivity end = open("1", "Client", "Ride_Id", ride, "Road_Hire", "No");
        assertEquals("LKR 470.00", text(end, R.id.tvTotalAmount));
        // The complete button belongs to the driver's road hire and stays hidden for a passenger.
        assertEquals(View.GONE, end.findViewById(R.id.btnComplete).getVisibility());

        end.findViewById(R.id.tvCash).performClick();
        await(() -> adPosted() != null);
        assertEquals("Ad Near By You", adPosted().extras.getString(Notification.EXTRA_TITLE));
        // With, say, 2 pushes delivered the manager must hold 3 notifications, which shows the ad
        // is posted beside the pushes rather than replacing one.
        assertEquals(pushes + 1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // The cash choice is stored on the ride as Pay_Selected before any driver reacts.
        assertEquals("1", ride(ride).getString("Pay_Selected"));

        end.findViewById(R.id.layoutNext).performClick();
        // Next opens the rating screen for the ride's other party, user 2, the driver.
        assertEquals("2", startedScreen(RateActivity.class).getStringExtra("User_Id"));
    }

    @Test
    public void passengerPaysByCardAndTheDriverIsToldThePaymentNumber() throws Exception {
        String ride = stoppedRide();
        MeterEndActivity end = open("1", "Client", "Ride_Id", ride, "Road_Hire", "No");
        end.findViewById(R.id.tvCard).performClick();
        // Card payment goes through PaymentActivity started for a result, carrying the fare, the
        // ride and the Taxi type.
        Intent pay = shadowOf(end).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(470.0, pay.getDoubleExtra("Pay_Amount", 0), 0.001);
        assertEquals(ride, pay.getStringExtra("Ride_Id"));
        assertEquals("Taxi", pay.getStringExtra("Type"));

        // Handing back RESULT_OK with Success and a payment number makes the screen record the
        // card payment on the ride; the ad notification marks that this step has finished.
        shadowOf(end).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("Success", true).putExtra("PaymentNo", "320025"));
        await(() -> adPosted() != null);
        JSONObject r = ride(ride);
        assertEquals("Card", r.getString("Payment_Type"));
        assertEquals("320025", r.getString("PaymentNo"));
    }

    @Test
    public void passengerEmailsTheReceipt() throws Exception {
        MeterEndActivity end = open("1", "Client", "Ride_Id", stoppedRide(), "Road_Hire", "No");
        end.findViewById(R.id.tvSave).performClick();
        await(() -> "Receipt sent to passenger@hbs.local".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void driverAcceptsEachPaymentTypeThePassengerChoseThenRatesThePassenger() throws Exception {
        // Each payment type gets its own fresh ride, so one pass's accepted payment cannot carry
        // into the next.
        for (String type : new String[]{"Cash", "Card", "Corporate"}) {
            String ride = stoppedRide();
            // the corporate ride is accepted before the driver's phone has a location fix
            MeterEndActivity end = type.equals("Corporate") ? beforeAnyFix("2", "Driver", "Ride_Id", ride, "Road_Hire", "No")
                    : open("2", "Driver", "Ride_Id", ride, "Road_Hire", "No");
            Button accept = end.findViewById(R.id.btnAccept);
            // Accept stays hidden until the passenger's choice arrives; sending the pay
            // notification and delivering the driver's pushes is what reveals it.
            assertEquals(View.GONE, accept.getVisibility());
            call("Send_Pay_Notification", "Payment_Type", type, "Ride_Id", ride, "Share_Meter_Id", "0", "PaymentNo", "");
            deliverPushes("2");
            assertEquals(View.VISIBLE, accept.getVisibility());

            accept.performClick();
            // Accepting moves the driver on to rate the passenger, user 1, and marks the payment
            // received on the ride with the chosen type.
            assertEquals("1", startedScreen(RateActivity.class).getStringExtra("User_Id"));
            JSONObject r = ride(ride);
            assertEquals(type, r.getString("Payment_Type"));
            assertEquals("1", r.getString("Payments_Received"));
        }
    }

    @Test
    public void driverAcceptsASharedMeterPaymentAndGoesBackToTheSharedRide() throws Exception {
        shareRequestAccepted();
        // The first meter of share ride 1 is started and stopped at 4 km so it has a fare, and the
        // card choice is sent before the driver opens the screen.
        String meter = call("Share_Meters", "Share_Ride_Id", "1").getJSONArray("Meters").getJSONObject(0).getString("Share_Meter_Id");
        call("Share_Meter_Start", "Share_Meter_Id", meter);
        call("Share_Meter_Stop", "Share_Meter_Id", meter, "Distance", "4");
        call("Send_Pay_Notification", "Payment_Type", "Card", "Ride_Id", "0", "Share_Meter_Id", meter, "PaymentNo", "");

        // Ride_Id is 0 here, so the screen works from Share_Meter_Id, and the accept label names
        // the card payment it was told about.
        MeterEndActivity end = open("2", "Driver", "Ride_Id", "0", "Share_Meter_Id", meter, "Road_Hire", "No");
        deliverPushes("2");
        Button accept = end.findViewById(R.id.btnAccept);
        assertEquals(end.getString(R.string.accept_card), accept.getText().toString());
        accept.performClick();
        // For a shared meter, accepting returns to the shared ride's screen instead of rating, and
        // the payment is stored on the meter.
        assertEquals("1", startedScreen(MeterShareActivity.class).getStringExtra("Share_Ride_Id"));
        JSONObject m = call("Get_Single_Share_Ride", "Share_Meter_Id", meter).getJSONObject("Ride");
        assertEquals("Card", m.getString("Payment_Type"));
        assertEquals("1", m.getString("Payments_Received"));
    }

    @Test
    public void driverCompletesARoadHireOnceTheLocationIsKnown() throws Exception {
        // A road hire has no request, hence Request_Id 0; the driver starts and stops the ride
        // directly.
        String ride = call("Meter_Start", "Request_Id", "0", "User_Id", "2", "Pick_Latitude", "6.9344", "Pick_Longitude", "79.8428",
                "Pick_Address", "Fort").getString("Ride_Id");
        call("Meter_Stop", "Ride_Id", ride, "Distance", "3", "Wait_Seconds", "0", "Latitude", "6.8940", "Longitude", "79.8547", "Drop_Address", "Bambalapitiya");
        signIn("2", "Driver");
        // Built without the open helper so that no location fix is given yet.
        MeterEndActivity end = Robolectric.buildActivity(MeterEndActivity.class,
                new Intent().putExtra("Ride_Id", ride).putExtra("Road_Hire", "Yes")).setup().get();
        await(() -> !text(end, R.id.tvTotalAmount).isEmpty());
        Button complete = end.findViewById(R.id.btnComplete);
        assertEquals(View.VISIBLE, complete.getVisibility());
        // Completing before any fix is refused with a toast and nothing is started.
        complete.performClick();
        assertEquals("Please wait until location fetch", ShadowToast.getTextOfLatestToast());

        // Once a fix arrives, the same tap completes the ride, opens the driver's home and
        // finishes this screen.
        end.onLocationChanged(at(6.8940, 79.8547));
        complete.performClick();
        startedScreen(DriverMainActivity.class);
        assertTrue(end.isFinishing());
    }

    @Test
    public void staffDriverWaitsForThePaymentWithTheScreenKeptOn() throws Exception {
        MeterEndActivity end = open("3", "Staff_Driver", "Ride_Id", stoppedRide(), "Road_Hire", "No");
        // A staff driver sees only the waiting layout, and the window keeps the screen on while
        // the payment is awaited.
        assertEquals(View.VISIBLE, end.findViewById(R.id.layoutWait).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.layoutEnd).getVisibility());
        assertNotEquals(0, end.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
