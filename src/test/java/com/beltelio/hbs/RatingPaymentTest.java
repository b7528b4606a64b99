/*
 * Tests the rating screens and the payment screens. On the rating screen, the test loads the tags
 * for the other party, picks a tag, touches the star bar and writes a comment. After submitting,
 * it reads the stored rating back from the server. The stats screen is checked after two ratings
 * and two requests, one cancelled and one accepted. The payment side covers the option screen and
 * a card payment that comes back unpaid from the gateway.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltelio.hbs.Helpers.CustomRatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import lk.payhere.androidsdk.PHMainActivity;

public class RatingPaymentTest extends AppTest {

    private RateActivity rate(String userId, String type, String rateeId) {
        signIn(userId, type);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, new Intent().putExtra("User_Id", rateeId)).setup().get();
        // Waits for the tag list and then idles the main looper so posted layout work runs and the
        // tag rows exist before the test taps them.
        await(() -> ((RecyclerView) rate.findViewById(R.id.rvTags)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return rate;
    }

    /** Touches the rating bar at the given fraction of its width, as a finger would. */
    private static void touch(CustomRatingBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Sends a single ACTION_DOWN at the given fraction across the bar and halfway down it,
        // with no move or up event after it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
    }

    @Test
    public void passengerRatesTheDriverWithATagAndAComment() throws Exception {
        RateActivity rate = rate("1", "Client", "2");
        assertEquals(rate.getString(R.string.rate_driver), text(rate, R.id.tvTitle));
        assertEquals("Kamal Silva", text(rate, R.id.tvName));
        RecyclerView tags = rate.findViewById(R.id.rvTags);
        assertEquals(4, tags.getAdapter().getItemCount());
        // Picks the second tag row; the stats read back later show it as Clean car.
        tags.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        touch(rate.findViewById(R.id.customRating), 0.7f);
        ((EditText) rate.findViewById(R.id.etComments)).setText("Smooth ride");
        // The counter counts characters: "Smooth ride" is 11 of the 120 allowed.
        assertEquals("11 / 120", text(rate, R.id.tvWordCount));

        rate.findViewById(R.id.btnSubmit).performClick();
        // Submitting as a passenger returns to the passenger's home, and the driver's stored
        // rating then holds the chosen stars, tag and comment.
        startedScreen(MainActivity.class);
        assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());
        JSONObject stats = call("Get_Driver_Rating", "User_Id", "2");
        assertEquals("4.0", stats.getString("Rate"));
        assertEquals("Clean car", stats.getJSONArray("Tags_Array").getJSONObject(0).getString("Tag"));
        assertEquals("Smooth ride", stats.getJSONArray("Rate_Comments").getString(0));
    }

    @Test
    public void driverRatesThePassengerAndGoesBackToDriverHome() throws Exception {
        RateActivity rate = rate("2", "Driver", "1");
        assertEquals(rate.getString(R.string.rate_passenger), text(rate, R.id.tvTitle));
        touch(rate.findViewById(R.id.customRating), 0.95f);
        rate.findViewById(R.id.btnSubmit).performClick();
        // A driver who rates a passenger goes back to the driver's home, and the passenger's
        // profile rate shows the stars given.
        startedScreen(DriverMainActivity.class);
        assertEquals("5.0", call("User_Profile", "User_Id", "1").getString("Rate"));
    }

    @Test
    public void driverSeesRatingStatsTagsAndPagesThroughComments() throws Exception {
        call("Add_Ratings", "Driver_Id", "2", "Passenger_Id", "1", "Rating", "5", "Comments", "Great driver", "Rate_Tag", "Clean car", "Category", "Client");
        call("Add_Ratings", "Driver_Id", "2", "Passenger_Id", "1", "Rating", "4", "Comments", "Smooth ride", "Rate_Tag", "Clean car", "Category", "Client");
        // One request is cancelled by the driver and another is accepted, giving 1 of 2 confirmed
        // and 1 of 2 cancelled, each 50 %.
        call("Change_Request_Status", "Request_Id", sendRequest(), "Request_Status", "Cancel", "Category", "Driver");
        acceptedRequest();

        signIn("2", "Driver");
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        RecyclerView tags = rating.findViewById(R.id.rvTags);
        await(() -> tags.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The two ratings of 5 and 4 average 4.5 over a total of 2, and both carried Clean car, so
        // that tag shows +2.
        assertEquals("4.5", text(rating, R.id.tvShowRating));
        assertEquals("2", text(rating, R.id.tvTotalRating));
        assertEquals("1 of 2", text(rating, R.id.tvConfirm));
        assertEquals("50 %", text(rating, R.id.tvConfirmRate));
        assertEquals("1 of 2", text(rating, R.id.tvCancel));
        assertEquals("50 %", text(rating, R.id.tvCancelRate));
        assertEquals("Clean car", ((TextView) tags.getChildAt(0).findViewById(R.id.tvLabel)).getText().toString());
        assertEquals("+2", ((TextView) tags.getChildAt(0).findViewById(R.id.tvCount)).getText().toString());

        // With two comments the pager has two pages. Back is hidden on the first page; after next,
        // the pager is on page 1 with next hidden.
        View back = rating.findViewById(R.id.ivBackPage), next = rating.findViewById(R.id.ivNextPage);
        assertEquals(View.INVISIBLE, back.getVisibility());
        next.performClick();
        assertEquals(1, ((ViewPager) rating.findViewById(R.id.vpComments)).getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
    }

    @Test
    public void paymentOptionOffersCashOnly() {
        // Built without signing in; cash is preselected, debit is disabled and the card fields
        // stay hidden.
        PaymentSelectActivity select = Robolectric.buildActivity(PaymentSelectActivity.class).setup().get();
        assertTrue(((RadioButton) select.findViewById(R.id.rbCash)).isChecked());
        assertFalse(select.findViewById(R.id.rbDebit).isEnabled());
        assertEquals(View.GONE, select.findViewById(R.id.layoutCard).getVisibility());
    }

    /** The paid answer is checked in DriverHomeTest's wallet top-up. */
    @Test
    public void cardPaymentUnpaidAtTheGatewayReturnsNoSuccess() {
        signIn("2", "Driver");
        PaymentActivity unpaid = Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("Code", "Add Money From Home")
                .putExtra("Pay_Amount", 500.0).putExtra("Ride_Id", "0").putExtra("Type", "Credit")).setup().get();
        // The payment screen opens the gateway for a result only once it is ready, hence the wait.
        await(() -> shadowOf(unpaid).peekNextStartedActivityForResult() != null);
        Intent gateway = shadowOf(unpaid).getNextStartedActivityForResult().intent;
        assertEquals(PHMainActivity.class.getName(), gateway.getComponent().getClassName());
        PHMainActivity ph = Robolectric.buildActivity(PHMainActivity.class, gateway).setup().get();
        // The gateway screen is created but never paid, and its result is handed back as the
        // system would. The payment screen then finishes with Success set to false.
        shadowOf(unpaid).receiveResult(gateway, shadowOf(ph).getResultCode(), shadowOf(ph).getResultIntent());
        assertTrue(unpaid.isFinishing());
        assertFalse(shadowOf(unpaid).getResultIntent().getBooleanExtra("Success", true));
    }
}
