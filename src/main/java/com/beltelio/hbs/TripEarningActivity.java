/*
 * Shows the driver's earnings summary and a promotions carousel, with links to payment history,
 * trip history and a bottom navigation bar. onCreate finds the views, wires the navigation clicks
 * and starts getFinance, whose response handler always calls getPromo in its finally block, so the
 * promo request is sent only after the finance response has been handled. getPromo fills the
 * ViewPager and then keeps the back and next buttons' visibility in step with the current page.
 * The bottom bar is rebuilt in onResume, so it gets a fresh adapter and listener each time the
 * screen returns to the foreground.
 */
package com.beltelio.hbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beltelio.hbs.Adapters.BottomAdapterDriver;
import com.beltelio.hbs.Adapters.PromoPagerAdapter;
import com.beltelio.hbs.DataUtils.PromoUtils;
import com.beltelio.hbs.Helpers.CircleIndicator;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are assigned once in onCreate and read later by the network callbacks and click
 * listeners.
 */
public class TripEarningActivity extends AppCompatActivity {

    TextView tvViewPay, tvTotalEarn, tvCrrEarn, tvDistance;
    TextView tvNext, tvBack;

    CircleIndicator indicator;
    ViewPager vpPromo;
    LinearLayout layoutTravel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_earning);
        // The screen stays on only while this window is showing, since the flag belongs to this
        // activity's window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        tvTotalEarn = findViewById(R.id.tvTotalEarn);
        tvCrrEarn = findViewById(R.id.tvCrrEarn);
        tvDistance = findViewById(R.id.tvDistance);
        tvViewPay = findViewById(R.id.tvViewPay);
        tvNext = findViewById(R.id.tvNext);
        tvBack = findViewById(R.id.tvBack);
        indicator = findViewById(R.id.indicator);
        vpPromo = findViewById(R.id.vpPromo);
        layoutTravel = findViewById(R.id.layoutTravel);

        // Opens the payment history screen in finance mode, using the isFinance extra.
        tvViewPay.setOnClickListener(view -> {
            Intent intent = new Intent(TripEarningActivity.this, FinanceHistoryActivity.class);
            intent.putExtra("isFinance", true);
            startActivity(intent);
        });

        // Called once per creation; the promo load is chained from its response, so getPromo is
        // never called directly from here.
        getFinance();

        // Driver_Id "0" with Book_Later false makes TripHistoryActivity load the signed-in user's
        // own requests rather than a given driver's list or scheduled bookings.
        layoutTravel.setOnClickListener(view -> {
            Intent intent = new Intent(TripEarningActivity.this, TripHistoryActivity.class);
            intent.putExtra("Book_Later", false);
            intent.putExtra("Driver_Id", "0");
            intent.putExtra("Category", "");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the RecyclerView gets a new adapter and listener each time the
        // user comes back to this screen.
        setBottomLayout(TripEarningActivity.this);
    }

    private void setBottomLayout(Context context) {
        final RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        // Four fixed columns, one per bottom navigation item.
        rvBottom.setLayoutManager(new GridLayoutManager(context, 4));
        rvBottom.setNestedScrollingEnabled(false);

        BottomAdapterDriver mAdapter = new BottomAdapterDriver(context, 1);
        rvBottom.setAdapter(mAdapter);

        // The listener gets the tapped position and a staff flag; the two branches map positions
        // differently, and any position without a case does nothing.
        mAdapter.setListener((position, isStaff) -> {
            if (isStaff) {

                switch (position) {

                    // For staff, position 3 opens messages; positions 0 to 2 are ignored.
                    case 3: //Message
                        Intent intent2 = new Intent(context, MessageActivity.class);
                        startActivity(intent2);
                        break;
                }
            } else {
                switch (position) {
                    case 0: //Home
                        Intent intent = new Intent(context, DriverMainActivity.class);
                        // NEW_TASK with CLEAR_TASK clears the existing task so the home screen
                        // starts as its root, and finish() removes this screen as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        break;

                    // Position 1 is deliberately handled as a no-op.
                    case 1:
                        break;

                    case 2: //Message
                        Intent intent2 = new Intent(context, MessageActivity.class);
                        startActivity(intent2);
                        break;

                    case 3: //Rating
                        Intent intent3 = new Intent(context, RatingActivity.class);
                        startActivity(intent3);
                        break;
                }
            }
        });
    }

    private void getFinance() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        // The user id comes from SharedPrefs, so a user must already be stored before this screen
        // opens.
        params.put("User_Id", new SharedPrefs(TripEarningActivity.this).getUserId());

        new AsyncTaskImage(TripEarningActivity.this, Services.FINANCE_LIST, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    Log.e("finance", result);
                    JSONObject mainObj = new JSONObject(result);
                    // getString throws JSONException for any missing key; all three values are
                    // read before any text is set, so one missing field leaves every label at its
                    // layout default.
                    final String finance_Total = mainObj.getString("Finance_Total");
                    final String total_Distance = mainObj.getString("Total_Distance");
                    final String total_Amount = mainObj.getString("Total_Amount");

                    // Server values are shown exactly as received, with a prefix or suffix added:
                    // for example Total_Amount "850" shows as "LKR 850" and Total_Distance "12.4"
                    // as "12.4 km".
                    tvTotalEarn.setText("LKR " + finance_Total);
                    tvCrrEarn.setText("LKR " + total_Amount);
                    tvDistance.setText(total_Distance + " km");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Being in finally, the promo request is made even when the finance JSON fails
                    // to parse.
                    getPromo();
                }
            }
        });
    }

    private void getPromo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(TripEarningActivity.this).getUserId());

        new AsyncTaskImage(TripEarningActivity.this, Services.PROMO_LIST, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject mainObj = new JSONObject(result);
                    // A missing "Promo" array jumps to the catch, so the pager gets no adapter and
                    // the back and next buttons get no click listeners.
                    JSONArray mainArray = mainObj.getJSONArray("Promo");

                    final ArrayList<PromoUtils> promoList = new ArrayList<>();
                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject jsonObject = mainArray.getJSONObject(i);

                        String title = jsonObject.getString("Title");
                        String description = jsonObject.getString("Description");
                        String promo_Image = jsonObject.getString("Promo_Image");

                        PromoUtils uts = new PromoUtils();
                        uts.setTitle(title);
                        uts.setDescription(description);
                        // The server sends only a file name, so the full image URL is built by
                        // putting the PROMO_IMAGES base in front of it.
                        uts.setPromo_Image(Services.PROMO_IMAGES + promo_Image);

                        promoList.add(uts);
                    }

                    PromoPagerAdapter adapterView = new PromoPagerAdapter(TripEarningActivity.this, promoList);
                    vpPromo.setAdapter(adapterView);

                    // The indicator is attached only after the adapter is set, so it can read the
                    // page count.
                    indicator.setViewPager(vpPromo);

                    tvBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Steps one page back; the visibility rules below hide this button on
                            // the first page, so it is not shown when there is nowhere to go.
                            vpPromo.setCurrentItem(vpPromo.getCurrentItem() - 1);
                        }
                    });

                    tvNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            vpPromo.setCurrentItem(vpPromo.getCurrentItem() + 1);
                        }
                    });

                    // The pager starts on page 0, so back always starts hidden; next is shown only
                    // when there is a second page, for example 3 promos give back hidden and next
                    // visible, while 0 or 1 promo hide both.
                    if (promoList.size() == 0 || promoList.size() == 1) {
                        tvBack.setVisibility(View.INVISIBLE);
                        tvNext.setVisibility(View.INVISIBLE);
                    } else {
                        tvBack.setVisibility(View.INVISIBLE);
                        tvNext.setVisibility(View.VISIBLE);
                    }

                    // Traced with 3 promos: page 0 shows only next, page 1 shows both, page 2
                    // (size - 1) shows only back. Position 0 is tested first, so it takes priority
                    // over the last-page case.
                    vpPromo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            if (position == 0) {
                                tvBack.setVisibility(View.INVISIBLE);
                                tvNext.setVisibility(View.VISIBLE);
                            } else if (position == promoList.size() - 1) {
                                tvBack.setVisibility(View.VISIBLE);
                                tvNext.setVisibility(View.INVISIBLE);
                            } else {
                                tvBack.setVisibility(View.VISIBLE);
                                tvNext.setVisibility(View.VISIBLE);
                            }
                        }

                        // Scroll progress and state changes are not used; only page selection
                        // changes the buttons.
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                } catch (JSONException e) {
                    // On a parse error the carousel is left as it was and the error is only
                    // printed.
                    e.printStackTrace();
                }
            }
        });
    }
}
