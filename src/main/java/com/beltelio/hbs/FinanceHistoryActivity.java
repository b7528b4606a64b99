/*
 * Shows either finance history or rewards history as a paged list of 10 entries per page, with a
 * circle indicator and Back/Next controls. The "isFinance" intent extra chooses between the two
 * modes. getFinance and getRewards each post the user id, map every JSON entry onto a FinanceUtils
 * with its date reformatted by convertDate, and compute the page count. Both then install the
 * pager adapter and the same page navigation. Rewards mode also shows the reward total and the
 * rewards layout. For Driver and Staff_Driver users, the screen is kept on and a four-column
 * bottom navigation bar is rebuilt on every resume.
 */
package com.beltelio.hbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltelio.hbs.Adapters.BottomAdapterDriver;
import com.beltelio.hbs.Adapters.FinancePagerAdapter;
import com.beltelio.hbs.DataUtils.FinanceUtils;
import com.beltelio.hbs.Helpers.CircleIndicator;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceHistoryActivity extends AppCompatActivity {
    ViewPager vpFinance;
    CircleIndicator indicator;
    TextView tvBack, tvNext, tvTitle, tvAmount, tvInfo;
    /**
     * Chosen once in onCreate; it picks the loader and title, and setBottomLayout reads it for the
     * adapter argument and for position 1 of the bottom bar.
     */
    Boolean isFinance = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_history);
        if (new SharedPrefs(FinanceHistoryActivity.this).getUserType().equals("Driver") ||
                new SharedPrefs(FinanceHistoryActivity.this).getUserType().equals("Staff_Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // With no extra, the default of true opens the screen in finance mode.
        isFinance = getIntent().getBooleanExtra("isFinance", true);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        vpFinance = findViewById(R.id.vpFinance);
        indicator = findViewById(R.id.indicator);
        tvBack = findViewById(R.id.tvBack);
        tvNext = findViewById(R.id.tvNext);
        tvTitle = findViewById(R.id.tvTitle);
        tvAmount = findViewById(R.id.tvAmount);
        tvInfo = findViewById(R.id.tvInfo);
        // Finance mode hides layoutRewards, and rewards mode shows it; rewards mode also fills
        // tvAmount with the total.
        if (isFinance) {
            getFinance();
            tvTitle.setText(R.string.finance_history);
            findViewById(R.id.layoutRewards).setVisibility(View.GONE);
        } else {
            getRewards();
            tvTitle.setText(R.string.rewards_history);
            findViewById(R.id.layoutRewards).setVisibility(View.VISIBLE);
        }
        // tvInfo is filled from the stored "Rewards text" value in both modes.
        String rewardsText = new SharedPrefs(FinanceHistoryActivity.this).getDataPage1("Rewards text");
        tvInfo.setText(rewardsText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the bottom bar's adapter and listener are built again each time
        // the screen returns to the foreground.
        if (new SharedPrefs(FinanceHistoryActivity.this).getUserType().equals("Driver") ||
                new SharedPrefs(FinanceHistoryActivity.this).getUserType().equals("Staff_Driver")) {
            setBottomLayout(FinanceHistoryActivity.this);
        }
    }

    /**
     * Builds a four-column grid bar. The adapter receives 1 in finance mode and 100 in rewards
     * mode.
     */
    private void setBottomLayout(Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(context, 4));
        rvBottom.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter;
        if (isFinance)
            bottomAdapter = new BottomAdapterDriver(context, 1);
        else
            bottomAdapter = new BottomAdapterDriver(context, 100);
        rvBottom.setAdapter(bottomAdapter);
        // When isStaff is true, only position 3 acts. When isStaff is false, positions 0 to 3
        // navigate, but position 1 does nothing in finance mode.
        bottomAdapter.setListener((position, isStaff) -> {
            if (isStaff) {
                if (position == 3) {
                    Intent i = new Intent(context, MessageActivity.class);
                    startActivity(i);
                }
            } else {
                if (position == 0) {
                    Intent i = new Intent(context, DriverMainActivity.class);
                    // These flags clear the existing task so DriverMainActivity starts as its
                    // root; finish() also closes this screen.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                } else if (position == 1) {
                    if (!isFinance) {
                        Intent i = new Intent(context, TripEarningActivity.class);
                        startActivity(i);
                    }
                } else if (position == 2) {
                    Intent i = new Intent(context, MessageActivity.class);
                    startActivity(i);
                } else if (position == 3) {
                    Intent i = new Intent(context, RatingActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Posts Accesskey and User_Id to Services.FINANCE_LIST and pages the "Finance" array. Each
     * entry must contain all seven keys; a missing one throws JSONException, and the pager then
     * stays without an adapter.
     */
    private void getFinance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(FinanceHistoryActivity.this).getUserId());
        new AsyncTaskImage(FinanceHistoryActivity.this, Services.FINANCE_LIST, params, true, response -> {
            try {
                JSONObject jobj = new JSONObject(response);
                JSONArray jarr = jobj.getJSONArray("Finance");
                ArrayList<FinanceUtils> data = new ArrayList<>();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    String Finance_Id = obj.getString("Finance_Id");
                    String Amount_Sign = obj.getString("Amount_Sign");
                    String Amount = obj.getString("Amount");
                    String Descriptions = obj.getString("Descriptions");
                    String Date = obj.getString("Date");
                    String Ride_Id = obj.getString("Ride_Id");
                    String Share_Meter_Id = obj.getString("Share_Meter_Id");
                    FinanceUtils fu = new FinanceUtils();
                    fu.setAmount(Amount);
                    fu.setFinance_Id(Finance_Id);
                    fu.setAmount_Sign(Amount_Sign);
                    // A date that fails to parse is stored as an empty string instead of aborting
                    // the load.
                    fu.setDate(convertDate(Date));
                    fu.setDescriptions(Descriptions);
                    fu.setRide_Id(Ride_Id);
                    fu.setShare_Meter_Id(Share_Meter_Id);
                    data.add(fu);
                }
                // 10 entries per page
                int pageCount = data.size() / 10;
                // The count is rounded up: 23 entries give 23 / 10 = 2 with remainder 3, so 3
                // pages. Exactly 20 gives 2 pages, and no entries give 0.
                if (data.size() % 10 != 0) {
                    pageCount++;
                }
                // With zero or one page there is nowhere to move, so both controls are hidden.
                // With more pages the pager opens on page 0, so only Next shows.
                if (pageCount == 0 || pageCount == 1) {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                } else {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.VISIBLE);
                }
                // The arguments are the entries, page count, page size 10 and true for finance
                // mode; getRewards passes false with the same page size.
                FinancePagerAdapter pagerAdapter = new FinancePagerAdapter(FinanceHistoryActivity.this, data, pageCount, 10, true);
                vpFinance.setAdapter(pagerAdapter);

                // The indicator is bound only after the adapter is set.
                indicator.setViewPager(vpFinance);
                // Back and Next move one page from the current item.
                tvBack.setOnClickListener(v -> {
                    vpFinance.setCurrentItem((vpFinance.getCurrentItem() - 1));
                });
                tvNext.setOnClickListener(v -> {
                    vpFinance.setCurrentItem((vpFinance.getCurrentItem() + 1));
                });
                // pageCount is reassigned above, so this final copy is what the anonymous listener
                // can capture.
                final int finalCount = pageCount;
                vpFinance.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Position 0 is tested first. With two pages, page 1 is the last, so only
                        // Back shows there.
                        if (position == 0) {
                            tvBack.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        } else if (position == (finalCount - 1)) {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            } catch (JSONException e) {
                // Only JSONException is caught here.
                e.printStackTrace();
            }
        });
    }

    /**
     * Mirrors getFinance against Services.REWARDS. It reads the "Rewards" array plus a top-level
     * "Rewards_Total" and stores the reward fields in the same FinanceUtils slots. It passes false
     * to the pager adapter.
     */
    private void getRewards() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(FinanceHistoryActivity.this).getUserId());
        new AsyncTaskImage(FinanceHistoryActivity.this, Services.REWARDS, params, true, response -> {
            try {
                JSONObject jobj = new JSONObject(response);
                JSONArray jarr = jobj.getJSONArray("Rewards");
                String Rewards_Total = jobj.getString("Rewards_Total");
                // The total is shown as the net_re_amt string, a space, then the server's value
                // unchanged.
                tvAmount.setText(getString(R.string.net_re_amt) + " " + Rewards_Total);
                ArrayList<FinanceUtils> data = new ArrayList<>();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    String Reward_Id = obj.getString("Reward_Id");
                    String Amount_Sign = obj.getString("Amount_Sign");
                    String Reward_Amount = obj.getString("Reward_Amount");
                    // getString needs the key spelled exactly as written here; any other spelling
                    // throws JSONException and stops the whole load.
                    String Reward_Decription = obj.getString("Reward_Decription");
                    String Reward_Date = obj.getString("Reward_Date");
                    String Ride_Id = obj.getString("Ride_Id");
                    String Share_Meter_Id = obj.getString("Share_Meter_Id");
                    FinanceUtils fu = new FinanceUtils();
                    fu.setAmount(Reward_Amount);
                    // Reward_Id is kept in the Finance_Id slot, so one model type carries both
                    // kinds of history.
                    fu.setFinance_Id(Reward_Id);
                    fu.setAmount_Sign(Amount_Sign);
                    fu.setDate(convertDate(Reward_Date));
                    fu.setDescriptions(Reward_Decription);
                    fu.setRide_Id(Ride_Id);
                    fu.setShare_Meter_Id(Share_Meter_Id);
                    data.add(fu);
                }
                // 10 entries per page
                int pageCount = data.size() / 10;
                // Same rounding up as in getFinance: 11 entries make 2 pages.
                if (data.size() % 10 != 0) {
                    pageCount++;
                }
                // Zero or one page hides both controls; with more pages only Next starts visible.
                if (pageCount == 0 || pageCount == 1) {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.INVISIBLE);
                } else {
                    tvBack.setVisibility(View.INVISIBLE);
                    tvNext.setVisibility(View.VISIBLE);
                }
                FinancePagerAdapter pagerAdapter = new FinancePagerAdapter(FinanceHistoryActivity.this, data, pageCount, 10, false);
                vpFinance.setAdapter(pagerAdapter);

                indicator.setViewPager(vpFinance);
                tvBack.setOnClickListener(v -> {
                    vpFinance.setCurrentItem((vpFinance.getCurrentItem() - 1));
                });
                tvNext.setOnClickListener(v -> {
                    vpFinance.setCurrentItem((vpFinance.getCurrentItem() + 1));
                });
                // The final copy lets the listener below compare against the last page index.
                final int finalCount = pageCount;
                vpFinance.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Same visibility rule as finance mode: the first page hides Back, the
                        // last page hides Next, and middle pages show both.
                        if (position == 0) {
                            tvBack.setVisibility(View.INVISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        } else if (position == (finalCount - 1)) {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.INVISIBLE);
                        } else {
                            tvBack.setVisibility(View.VISIBLE);
                            tvNext.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

            } catch (JSONException e) {
                // A failure here also leaves tvAmount unchanged if it happens before setText runs.
                e.printStackTrace();
            }
        });
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns only the day, month and year as "dd-MM-yyyy",
     * dropping the time. Both formats use the English locale, so the result does not depend on the
     * device language. Any parse failure, including null input, is printed and yields "".
     */
    public String convertDate(String date) {
        try {
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date newDate = inSdf.parse(date);
            SimpleDateFormat outSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            return outSdf.format(newDate);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
}
