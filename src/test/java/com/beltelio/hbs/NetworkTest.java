/*
 * Points the service addresses at a local port with nothing listening, except the promo list. It
 * then checks that the earnings screen still loads.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.beltelio.hbs.NetworkCall.Services;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class NetworkTest extends AppTest {

    @Test
    public void unreachableServerGivesEmptyAnswerAndTheChainedCallStillRuns() throws Exception {
        signIn("2", "Driver");
        int closed;
        // Port 0 lets the system pick a free port, and closing the socket leaves nothing listening
        // there, so every call to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Services.init("http://127.0.0.1:" + closed + "/");
        Services.PROMO_LIST = base + "API/Promo_List.php"; // only the chained call can reach the server
        TripEarningActivity screen = Robolectric.buildActivity(TripEarningActivity.class).setup().get();
        ViewPager promos = screen.findViewById(R.id.vpPromo);
        await(() -> promos.getAdapter() != null);
        // The failed call leaves the total earnings empty, while the promo call chained after it
        // still fills the pager with one page.
        assertEquals(1, promos.getAdapter().getCount());
        assertEquals("", text(screen, R.id.tvTotalEarn));
    }
}
