package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DestinationsTest extends AppTest {

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A 3 km ride of passenger 1 with driver 2, paid in cash; returns its Ride_Id. */
    private String paidRide() throws Exception {
        String request = call("Send_Request", "Passenger_Id", "1", "Driver_Id", "2", "Vehicle_Id", "1", "Home_Id", "1", "Pick_Latitude", "6.9147",
                "Pick_Longitude", "79.8730", "Pick_Locations", "Kollupitiya", "Drop_Latitude", "6.8940", "Drop_Longitude", "79.8547",
                "Drop_Locations", "Bambalapitiya", "Payment_Type", "Cash", "Estimated_Price", "310.00", "Discount_Id", "0").getString("Request_Id");
        call("Change_Request_Status", "Request_Id", request, "Request_Status", "Accept", "Cancel_Reason", "", "Category", "Driver");
        String ride = call("Meter_Start", "Request_Id", request, "User_Id", "2", "Pick_Latitude", "6.9147", "Pick_Longitude", "79.8730",
                "Pick_Address", "Kollupitiya").getString("Ride_Id");
        call("Meter_Stop", "Ride_Id", ride, "Distance", "3", "Wait_Seconds", "0", "Latitude", "6.8940", "Longitude", "79.8547", "Drop_Address", "Bambalapitiya");
        call("Accept_Payment", "Ride_Id", ride, "Payment_Type", "Cash");
        return ride;
    }

    @Test
    public void profileShowsThePassenger() {
        signIn("1", "Client");
        ProfileActivity screen = open(ProfileActivity.class, new Intent());
        await(() -> text(screen, R.id.tvUserName).equals("Nimal Perera"));
        assertEquals("passenger@hbs.local", text(screen, R.id.tvUserEmail));
        assertEquals("0771234567", text(screen, R.id.tvMobile));
        assertEquals(View.GONE, screen.findViewById(R.id.tvVehicle).getVisibility());
    }

    @Test
    public void driverProfileAddsTheVehicle() {
        signIn("2", "Driver");
        ProfileDriverActivity screen = open(ProfileDriverActivity.class, new Intent());
        await(() -> text(screen, R.id.tvUserName).equals("Kamal Silva"));
        assertEquals("Trip type: Taxi + Share\nOnline", text(screen, R.id.tvVehicle));
    }

    @Test
    public void termsAreShown() {
        assertEquals("By registering you agree to the Terms and Conditions", text(open(TOCActivity.class, new Intent()), R.id.tvTerms));
    }

    @Test
    public void guideIsShown() {
        assertTrue(text(open(GuideActivity.class, new Intent()), R.id.tvTerms).startsWith("1. Go online"));
    }

    @Test
    public void helpCommentIsSent() {
        signIn("1", "Client");
        HelpActivity screen = open(HelpActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.etComments)).setText("The driver was late");
        screen.findViewById(R.id.btnSubmit).performClick();
        await(() -> "Help is on the way".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tripDetailShowsTheRideOfAFinanceEntry() throws Exception {
        String ride = paidRide();
        signIn("2", "Driver");
        TripDetailActivity screen = open(TripDetailActivity.class,
                new Intent().putExtra("Finance_Id", "2").putExtra("Ride_Id", ride).putExtra("Share_Meter_Id", "0"));
        await(() -> !text(screen, R.id.tvTotal).isEmpty());
        assertEquals("Distance: 3.00 km", text(screen, R.id.tvDistance));
        assertEquals("Total: LKR 310.00", text(screen, R.id.tvTotal));
        assertEquals("Paid by Cash", text(screen, R.id.tvPayType));
    }

    @Test
    public void receiptIsShownAndEmailed() throws Exception {
        String ride = paidRide();
        signIn("1", "Client");
        TripReceiptActivity screen = open(TripReceiptActivity.class, new Intent().putExtra("Ride_Id", ride).putExtra("Open_Type", "Ride"));
        await(() -> !text(screen, R.id.tvName).isEmpty());
        assertEquals("From: Kollupitiya", text(screen, R.id.tvPickAddress));
        assertEquals("To: Bambalapitiya", text(screen, R.id.tvDropAddress));
        assertEquals("Driver: Kamal Silva", text(screen, R.id.tvName));
        screen.findViewById(R.id.tvSave).performClick();
        await(() -> "Receipt sent to passenger@hbs.local".equals(ShadowToast.getTextOfLatestToast()));
    }
}
