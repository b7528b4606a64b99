/*
 * Tests the passenger's path from a fare estimate to the end of the meter. Estimates are built
 * with a given list of drivers, and confirming sends a request that is offered to one driver at a
 * time. The popup names the current driver, the request ids gather in requestList, and after the
 * alert gap set in setup the next driver is tried. Accepting, arrival, meter start and meter stop
 * are produced by server calls and reach the screens as pushes. Each push opens the next screen
 * and finishes the current one.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beltelio.hbs.DataUtils.DriverVehicleUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The passenger's booking and trip screens: fare estimates, the driver-by-driver request, the trip and the meter. */
@Config(shadows = ReceiverContextShadow.class)
public class PassengerTripTest extends AppTest {
    /**
     * Pick and drop points shared by every estimate; the screens report the distance between them
     * as 3.06 KM.
     */
    static final LatLng PICK = new LatLng(6.9147, 79.8730), DROP = new LatLng(6.8940, 79.8547);

    @Before
    public void passenger() {
        ReceiverContextShadow.use();
        signIn("1", "Client");
        // Sets the wait before a request moves on to the next driver to 30 seconds, which the test
        // of unanswered requests idles through.
        new SharedPrefs(app).setDataPage1("Alert_Gap_Seconds", "30");
    }

    @After
    public void hostDone() {
        ReceiverContextShadow.done();
    }

    /**
     * Builds a driver entry for the estimate's list; block is the Commission_Block flag, "1" for a
     * blocked driver.
     */
    private static DriverVehicleUtils driver(String id, String name, String block) {
        DriverVehicleUtils d = new DriverVehicleUtils();
        d.setUser_Id(id);
        d.setUser_Name(name);
        d.setCommission_Block(block);
        d.setVehicle_Id("1");
        d.setProfile_Image("");
        return d;
    }

    private EstimationTaxiActivity estimateTaxi(DriverVehicleUtils... drivers) {
        // The drivers go in as a parcelable list under Driver_Id, in the order they are to be
        // offered the request.
        Intent i = new Intent(app, EstimationTaxiActivity.class).putExtra("Vehicle_Id", "1").putExtra("Pick_Location", PICK)
                .putExtra("Drop_Location", DROP).putExtra("Home_Id", "1").putExtra("Tariff_Id", "1").putExtra("Drop_Address", "")
                .putExtra("Discount_Code", "").putExtra("Discount_Id", "0").putExtra("IB", "0")
                .putParcelableArrayListExtra("Driver_Id", new ArrayList<>(List.of(drivers)));
        return Robolectric.buildActivity(EstimationTaxiActivity.class, i).setup().get();
    }

    private String offeredTo(EstimationTaxiActivity a, int requests) {
        // Waits until the given number of requests has been sent and returns the newest id, so
        // offeredTo(a, 2) is the request made to the second driver.
        await(() -> a.requestList.size() == requests);
        return a.requestList.get(requests - 1);
    }

    /**
     * Works like the inherited text helper but reads a dialog's views, such as the driver popup.
     */
    private static String text(Dialog popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void taxiFareLinesComeFromTheTariff() {
        EstimationTaxiActivity a = estimateTaxi(driver("2", "Kamal Silva", "0"));
        // Waiting for the price means the tariff and the route distance have both loaded.
        await(() -> !text(a, R.id.tvPrice).isEmpty());
        assertEquals("Minimum Fare (First 1 km)", text(a, R.id.tvMinFare));
        assertEquals("LKR 150.00", text(a, R.id.tvMinFarePrice));
        assertEquals("LKR 80.00", text(a, R.id.tvAfterKm));
        assertEquals("3.06 KM", text(a, R.id.tvDistance));
        assertEquals("LKR 315.00", text(a, R.id.tvPrice));
    }

    @Test
    public void promoCodeIsRefusedOrAppliedToTheRide() throws Exception {
        EstimationTaxiActivity a = estimateTaxi(driver("2", "Kamal Silva", "0"));
        // An empty code is refused at once; a known code and an unknown one each need a server
        // answer, hence the waits on the toast.
        a.findViewById(R.id.tvApplyPromo).performClick();
        assertEquals("Please provide promo code", toast());
        a.edtPromo.setText("WELCOME100");
        a.findViewById(R.id.tvApplyPromo).performClick();
        await(() -> toast().startsWith("Promo code applied"));
        a.edtPromo.setText("NOPE");
        a.findViewById(R.id.tvApplyPromo).performClick();
        await(() -> toast().equals("Invalid or expired promo code"));

        // The refused code does not undo the applied one: the ride started from this request
        // carries a discount of 100.00.
        a.btnConfirm.performClick();
        String request = offeredTo(a, 1);
        accept(request);
        assertEquals("100.00", ride(startMeter(request)).getString("Discount_Amount_Value"));
    }

    @Test
    public void unansweredRequestGoesToTheNextDriverUntilOneAccepts() throws Exception {
        // Driver 3 is put online so the request can move on to a second driver.
        call("Driver_Home_Update", "User_Id", "3", "Update_Type", "Is_Online", "Value", "1");
        EstimationTaxiActivity a = estimateTaxi(driver("2", "Kamal Silva", "0"), driver("3", "Ruwan Fernando", "1"));
        // With card chosen, driver 3 is still offered the request even though he carries a
        // commission block.
        a.findViewById(R.id.cbDebit).performClick();
        a.btnConfirm.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Kamal Silva", text(popup, R.id.tvName));

        offeredTo(a, 1);
        // Idling the main looper through the 30-second alert gap with no answer moves the popup,
        // and a second request, on to the next driver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Ruwan Fernando", text(popup, R.id.tvName));

        String second = offeredTo(a, 2);
        accept(second);
        // The acceptance reaches the passenger as a push. The push shows the driver's name in a
        // toast, opens the trip for the accepted request and finishes the estimate.
        deliverPushes("1");
        assertEquals("Ruwan Fernando accepted your request", toast());
        Intent trip = nextStarted();
        assertEquals(TripPassengerActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(second, trip.getStringExtra("Request_Id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void allDriversBusyWhenEveryCashDriverDeclines() throws Exception {
        EstimationTaxiActivity a = estimateTaxi(driver("3", "Ruwan Fernando", "1"), driver("2", "Kamal Silva", "0"));
        a.btnConfirm.performClick();
        // Driver 3 is listed first, but the popup opens on Kamal Silva, so driver 3 is passed over
        // for this cash request. When the only offered driver cancels, the push ends the search
        // with the busy toast.
        assertEquals("Kamal Silva", text(ShadowDialog.getLatestDialog(), R.id.tvName));
        call("Change_Request_Status", "Request_Id", offeredTo(a, 1), "Request_Status", "Cancel", "Cancel_Reason", "", "Category", "Driver");
        deliverPushes("1");
        assertEquals("All Drivers Are Busy at the moment", toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelWithdrawsTheOpenRequest() throws Exception {
        EstimationTaxiActivity a = estimateTaxi(driver("2", "Kamal Silva", "0"));
        a.btnConfirm.performClick();
        String request = offeredTo(a, 1);
        // Cancelling from the popup withdraws the request on the server, so a late accept by the
        // driver is told the request is no longer available.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        await(a::isFinishing);
        assertEquals("Request is no longer available", accept(request).getString("Message"));
    }

    @Test
    public void shareEstimateHandsFareAndRidesToTheRideChoice() throws Exception {
        // The shared-ride list comes from the server for the same points and is handed to the
        // estimate as a JSON string, which must reach the next screen unchanged.
        String rides = call("Share_Rides", "Home_Id", "4", "Pick_Latitude", "6.9147", "Pick_Longitude", "79.8730",
                "Drop_Latitude", "6.8940", "Drop_Longitude", "79.8547").getJSONArray("Share_Ride_Array").toString();
        Intent i = new Intent(app, EstimationShareActivity.class).putExtra("Vehicle_Id", "5").putExtra("Pick_Location", PICK)
                .putExtra("Drop_Location", DROP).putExtra("Home_Id", "4").putExtra("Tariff_Id", "5").putExtra("Share_Ride_Array", rides);
        EstimationShareActivity a = Robolectric.buildActivity(EstimationShareActivity.class, i).setup().get();
        await(() -> !text(a, R.id.tvPrice).isEmpty());
        assertEquals("Minimum Fare(First 2 km)", text(a, R.id.tvMinFare));
        assertEquals("LKR 45.00", text(a, R.id.tvAfterKm));
        assertEquals("3.06 KM", text(a, R.id.tvWaitPrice));
        assertEquals("LKR 167.81", text(a, R.id.tvPrice));

        // Card is chosen before confirming. A shared estimate sends no request; it passes its
        // price, the payment type and the rides to the ride choice.
        a.findViewById(R.id.cbDebit).performClick();
        a.btnConfirm.performClick();
        Intent next = nextStarted();
        assertEquals(SelectShareRideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("167.81", next.getStringExtra("Estimated_Price"));
        assertEquals("Card", next.getStringExtra("Payment_Type"));
        assertEquals(rides, next.getStringExtra("Share_Ride_Array"));
    }

    private TripPassengerActivity trip(String requestId) {
        // Share_Request_Id 0 opens the trip as a plain, unshared request.
        Intent i = new Intent(app, TripPassengerActivity.class).putExtra("Request_Id", requestId).putExtra("Share_Request_Id", "0");
        return Robolectric.buildActivity(TripPassengerActivity.class, i).setup().get();
    }

    @Test
    public void tripShowsTheDriverAndTheArrival() throws Exception {
        String request = acceptedRequest();
        TripPassengerActivity a = trip(request);
        await(() -> !text(a, R.id.tvName).isEmpty());
        assertEquals("Kamal Silva", text(a, R.id.tvName));
        assertEquals("Prius-CAB-1234-Toyota", text(a, R.id.tvInfo));
        assertEquals("Taxi + Share", text(a, R.id.tvTripType));
        assertEquals("0772345678", text(a, R.id.tvMobile));
        assertEquals("Driver is on the way", text(a, R.id.tvStatus));

        // The arrival call sends a push; delivering it shows a popup with the driver's name and
        // changes the status line.
        call("Driver_Arrival", "Request_Id", request);
        deliverPushes("1");
        assertEquals("Kamal Silva has arrived", text(ShadowDialog.getLatestDialog(), R.id.tvMsg));
        assertEquals("Driver has arrived", text(a, R.id.tvStatus));
    }

    @Test
    public void meterStartOpensOneMeterByPushOrOnReopening() throws Exception {
        // With the home also alive, the later check that nothing else was started shows the push
        // opens just one meter.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop(); // the home stays beneath the trip
        String request = acceptedRequest();
        TripPassengerActivity a = trip(request);
        await(() -> !text(a, R.id.tvName).isEmpty());
        while (nextStarted() != null) ;
        String ride = startMeter(request);
        deliverPushes("1");
        assertMeter(nextStarted(), ride);
        assertNull(nextStarted());
        assertTrue(a.isFinishing());

        // Reopening the trip after the meter has started finishes it at once and opens the same
        // meter, without any push.
        TripPassengerActivity again = trip(request);
        await(again::isFinishing);
        assertMeter(nextStarted(), ride);
    }

    private static void assertMeter(Intent meter, String ride) {
        assertEquals(MeterPassengerActivity.class.getName(), meter.getComponent().getClassName());
        assertEquals(ride, meter.getStringExtra("Ride_Id"));
        assertEquals("0", meter.getStringExtra("Share_Meter_Id"));
    }

    private MeterPassengerActivity meter(String rideId) {
        Intent i = new Intent(app, MeterPassengerActivity.class).putExtra("Ride_Id", rideId).putExtra("Share_Meter_Id", "0");
        MeterPassengerActivity a = Robolectric.buildActivity(MeterPassengerActivity.class, i).setup().get();
        // Returns once the fare total is shown, that is, once the ride's first figures have
        // loaded.
        await(() -> !text(a, R.id.tvTotalAmount).isEmpty());
        return a;
    }

    @Test
    public void meterFollowsTheDriversKmAndFareUntilItStops() throws Exception {
        String ride = startMeter(acceptedRequest());
        MeterPassengerActivity a = meter(ride);
        // Just after the start, the meter shows zero distance, LKR 150.00 as the total and N/A for
        // the promotion.
        assertEquals("0.00 km", text(a, R.id.tvDistance));
        assertEquals("LKR 150.00", text(a, R.id.tvTotalAmount));
        assertEquals("N/A", text(a, R.id.tvPromotion));

        // Resume_Ride reports the driver's progress, and idling 20 seconds lets the meter's next
        // refresh fetch it.
        call("Resume_Ride", "Ride_Id", ride, "Distance", "3.5", "Wait_Seconds", "300", "Latitude", "6.9000", "Longitude", "79.8600");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> text(a, R.id.tvDistance).equals("3.50 km"));
        // The figures add up: LKR 350.00 for 3.50 km plus LKR 10.00 for 300 seconds of waiting,
        // shown as 05:00, gives the LKR 360.00 total.
        assertEquals("LKR 350.00", text(a, R.id.tvDistancePrice));
        assertEquals("05:00", text(a, R.id.tvWaitTime));
        assertEquals("LKR 10.00", text(a, R.id.tvWaitPrice));
        assertEquals("LKR 360.00", text(a, R.id.tvTotalAmount));

        // Stopping the meter pushes the passenger to the end screen for the same ride, marked as
        // not a road hire.
        call("Meter_Stop", "Ride_Id", ride, "Distance", "3.5", "Wait_Seconds", "300", "Latitude", "6.9000", "Longitude", "79.8600",
                "Drop_Address", "Bambalapitiya");
        deliverPushes("1");
        Intent end = nextStarted();
        assertEquals(MeterEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals(ride, end.getStringExtra("Ride_Id"));
        assertEquals("No", end.getStringExtra("Road_Hire"));
    }

    @Test
    public void sosReachesHelp() throws Exception {
        MeterPassengerActivity a = meter(startMeter(acceptedRequest()));
        // The emergency tap calls the server, and the toast confirms its answer.
        a.findViewById(R.id.tvEmergency).performClick();
        await(() -> "Help is on the way".equals(toast()));
    }

    @Test
    public void tripInfoSharesTheRideLink() throws Exception {
        String ride = startMeter(acceptedRequest());
        String code = ride(ride).getString("Ride_Code");
        MeterPassengerActivity a = meter(ride);
        a.findViewById(R.id.tvTripInfo).performClick();
        // The tap starts a chooser whose wrapped send intent, under EXTRA_INTENT, carries the link
        // built from the base address and the ride's code.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "share/" + code + "/Ride", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
