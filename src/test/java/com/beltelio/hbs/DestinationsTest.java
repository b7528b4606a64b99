/*
 * Opens single screens with Robolectric, waits for text filled in by network answers, and compares
 * labels with what the server holds or what AppTest's ride helpers create. Static screens are
 * checked straight after setup.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DestinationsTest extends AppTest {

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume, so onCreate's network calls are
        // already sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void profileShowsThePassenger() {
        signIn("1", "Client");
        ProfileActivity screen = open(ProfileActivity.class, new Intent());
        // The labels stay empty until the profile answer arrives on the main looper.
        await(() -> text(screen, R.id.tvUserName).equals("Nimal Perera"));
        assertEquals("passenger@hbs.local", text(screen, R.id.tvUserEmail));
        assertEquals("0771234567", text(screen, R.id.tvMobile));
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
    public void tripDetailShowsTheRideOfAFinanceEntry() throws Exception {
        String ride = paidRide();
        signIn("2", "Driver");
        TripDetailActivity screen = open(TripDetailActivity.class,
                new Intent().putExtra("Finance_Id", "2").putExtra("Ride_Id", ride).putExtra("Share_Meter_Id", "0"));
        // Waits for the total, which is filled only once the ride arrives from the server.
        await(() -> !text(screen, R.id.tvTotal).isEmpty());
        assertEquals("Distance: 5.00 km", text(screen, R.id.tvDistance));
        assertEquals("Total: LKR 470.00", text(screen, R.id.tvTotal));
        assertEquals("Paid by Cash", text(screen, R.id.tvPayType));
    }

    @Test
    public void receiptIsShown() throws Exception {
        String ride = paidRide();
        signIn("1", "Client");
        // Open_Type "Ride" asks the server for an ordinary ride's receipt.
        TripReceiptActivity screen = open(TripReceiptActivity.class, new Intent().putExtra("Ride_Id", ride).putExtra("Open_Type", "Ride"));
        // The driver name is set after both addresses in the same callback, so once it shows, they
        // are filled too.
        await(() -> !text(screen, R.id.tvName).isEmpty());
        assertEquals("From: Kollupitiya", text(screen, R.id.tvPickAddress));
        assertEquals("To: Bambalapitiya", text(screen, R.id.tvDropAddress));
        assertEquals("Driver: Kamal Silva", text(screen, R.id.tvName));
    }
}
