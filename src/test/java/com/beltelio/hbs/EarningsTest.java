/*
 * Tests the screens that show money: the driver's earnings summary, the paged finance history and
 * the passenger's rewards history. Each test first creates paid rides or payments through the
 * backend and signs in. It then builds the screen and waits for the pager's list pages to fill
 * before checking rows, page buttons and the screens a click opens. The page helper finds the list
 * page that holds a given number of rows, because the pager keeps several pages laid out at once.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltelio.hbs.Helpers.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EarningsTest extends AppTest {

    /** The laid-out pager page (a list) that holds rows rows. */
    private RecyclerView page(Activity a, int rows) {
        // The pager keeps neighbouring pages as children, so each child is checked. The one whose
        // adapter holds exactly rows items and has at least one row laid out is returned. A
        // one-element array lets the lambda set the result.
        ViewPager vp = a.findViewById(R.id.vpFinance);
        RecyclerView[] found = new RecyclerView[1];
        await(() -> {
            for (int i = 0; i < vp.getChildCount(); i++) {
                RecyclerView rv = ((ViewGroup) vp.getChildAt(i)).findViewById(R.id.rvFinance);
                if (rv.getAdapter().getItemCount() == rows && rv.getChildCount() > 0) found[0] = rv;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void earningsShowTheDriversTotalsPromosAndLinks() throws Exception {
        // After one paid ride, the earnings show the driver's totals and distance. With one promo
        // there is no next page, so tvNext stays invisible.
        paidRide();
        signIn("2", "Driver");
        Activity a = Robolectric.buildActivity(TripEarningActivity.class).setup().get();
        ViewPager promos = a.findViewById(R.id.vpPromo);
        await(() -> promos.getAdapter() != null);
        assertEquals("LKR 953.00", text(a, R.id.tvTotalEarn));
        assertEquals("LKR 423.00", text(a, R.id.tvCrrEarn));
        assertEquals("5.00 km", text(a, R.id.tvDistance));
        assertEquals(1, promos.getAdapter().getCount());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvNext).getVisibility());

        // The pay link opens the finance history in finance mode. The travel area opens the trip
        // history with Driver_Id "0".
        a.findViewById(R.id.tvViewPay).performClick();
        Intent pay = nextStarted();
        assertEquals(FinanceHistoryActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(true, pay.getBooleanExtra("isFinance", false));
        a.findViewById(R.id.layoutTravel).performClick();
        Intent trips = nextStarted();
        assertEquals(TripHistoryActivity.class.getName(), trips.getComponent().getClassName());
        assertEquals("0", trips.getStringExtra("Driver_Id"));
    }

    @Test
    public void financeHistoryPagesByTenAndOpensARidesEntry() throws Exception {
        String ride = paidRide();
        // Ten top-ups plus the ride's own entries fill a first page of 10 and a second page of 2.
        // The back and next links show only where a neighbouring page exists.
        for (int i = 1; i <= 10; i++) call("Add_Money", "PaymentNo", "P" + i, "Amount", "100", "User_Id", "2");
        signIn("2", "Driver");
        Activity a = Robolectric.buildActivity(FinanceHistoryActivity.class, new Intent().putExtra("isFinance", true)).setup().get();
        page(a, 10);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvBack).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNext).getVisibility());

        a.findViewById(R.id.tvNext).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vpFinance)).getCurrentItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvBack).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvNext).getVisibility());
        // The first row of the second page is the ride's commission, shown as a minus of 47.00.
        // Clicking it opens that ride's details, and no other screen is started.
        View commission = page(a, 2).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("-", text(commission, R.id.tvSign));
        assertEquals("47.00", text(commission, R.id.tvAmount));

        commission.findViewById(R.id.layoutFinance).performClick();
        Intent detail = nextStarted();
        assertEquals(TripDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ride, detail.getStringExtra("Ride_Id"));
        assertNull(nextStarted());
    }

    @Test
    public void profileOpensTheRewardsWithTheTotalAndEachReward() throws Exception {
        // Two paid rides give passenger 1 two rewards. The rewards text stored in SharedPrefs
        // becomes the screen's info line.
        paidRide();
        paidRide();
        signIn("1", "Client");
        new SharedPrefs(app).setDataPage1("Rewards text", "Earn 2% of every paid trip");
        Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(R.id.tvRewards).performClick();
        Activity a = Robolectric.buildActivity(FinanceHistoryActivity.class, startedScreen(FinanceHistoryActivity.class)).setup().get();
        View reward = page(a, 2).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Rewards History", text(a, R.id.tvTitle));
        // Each ride's reward is 9.40, so the net is 2 × 9.40 = 18.80. The row is dated today, and
        // one page means no next link.
        assertEquals("Net Rewards Amount: 18.80", text(a, R.id.tvAmount));
        assertEquals("Earn 2% of every paid trip", text(a, R.id.tvInfo));
        assertEquals("9.40", text(reward, R.id.tvAmount));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()), text(reward, R.id.tvDate));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvNext).getVisibility());

        // Reward rows open nothing when clicked.
        reward.findViewById(R.id.layoutFinance).performClick();
        assertNull(nextStarted());
    }
}
