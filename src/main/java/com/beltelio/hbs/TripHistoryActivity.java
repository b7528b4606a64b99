/*
 * Lists trips in a RecyclerView and picks one of three loads from the intent extras: the signed-in
 * user's scheduled bookings, the signed-in user's own ride requests, or the requests of a given
 * driver and category. Each load turns its JSON array into a list of RequestUtils plus a
 * date-header list of the same length, then hands both to TripHistoryAdapter. In the header list,
 * an entry holds the formatted date only the first time that text appears; every later repeat gets
 * "". The convertDate overloads reformat the server's "yyyy-MM-dd HH:mm:ss" timestamps for display
 * and return "" when parsing fails.
 */
package com.beltelio.hbs;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.Adapters.TripHistoryAdapter;
import com.beltelio.hbs.DataUtils.RequestUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripHistoryActivity extends AppCompatActivity {
    RecyclerView rcTripHistory;
    TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);

        // Callers must always supply Driver_Id; "0" means the signed-in user, and any other value
        // is treated as another driver's id together with Category.
        final String Driver_Id = getIntent().getStringExtra("Driver_Id");
        final String Category = getIntent().getStringExtra("Category");
        final boolean Book_Later = getIntent().getBooleanExtra("Book_Later", false);

        rcTripHistory = findViewById(R.id.rcTripHistory);
        tvTitle = findViewById(R.id.tvTitle);

        rcTripHistory.setHasFixedSize(true);
        rcTripHistory.setLayoutManager(new LinearLayoutManager(TripHistoryActivity.this));
        rcTripHistory.setNestedScrollingEnabled(false);

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        // The same extra that picks the data source also picks the title: scheduled trips or trip
        // history.
        tvTitle.setText(Book_Later ? getString(R.string.schedule_trip) : getString(R.string.trip_history));

        // Book_Later is checked only for the signed-in user; when a real Driver_Id is given, the
        // request list is always loaded.
        if (Driver_Id.equals("0")) {
            if (Book_Later) {
                getBookLater();
            } else {
                // Uses the stored user type and id, and marks the list as the driver's own with
                // isDriver true.
                getRequests(new SharedPrefs(TripHistoryActivity.this).getUserType(), new SharedPrefs(TripHistoryActivity.this).getUserId(), true);
            }
        } else {
            // Looks up another user's requests, so Category must be present in the intent and
            // isDriver is false.
            getRequests(Category, Driver_Id, false);
        }
    }

    private void getRequests(String category, String userId, Boolean isDriver) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        // "Staff_Driver" is sent to the server as "Driver"; every other category is passed through
        // unchanged.
        params.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        params.put("User_Id", userId);

        new AsyncTaskImage(TripHistoryActivity.this, Services.REQUEST_LIST, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject mainObj = new JSONObject(result);
                    JSONArray mainArray = mainObj.getJSONArray("Requests");

                    final ArrayList<RequestUtils> requestList = new ArrayList<>();
                    final ArrayList<String> isDates = new ArrayList<>();
                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject jsonObject = mainArray.getJSONObject(i);

                        String Open_Type = jsonObject.getString("Open_Type");
                        String Ride_Id = jsonObject.getString("Ride_Id");
                        String Ride_Code = jsonObject.getString("Ride_Code");
                        String Start_Time = jsonObject.getString("Start_Time");
                        String Stop_Time = jsonObject.getString("Stop_Time");
                        String Price = jsonObject.getString("Price");
                        String Pick_Address = jsonObject.getString("Pick_Address");
                        String Drop_Address = jsonObject.getString("Drop_Address");
                        String Payment_Type = jsonObject.getString("Payment_Type");

                        RequestUtils uts = new RequestUtils();
                        uts.setRequest_Id(Ride_Id);
                        uts.setOpen_Type(Open_Type);
                        uts.setRide_Code(Ride_Code);
                        // Start and stop keep only the time of day, for example "14:05:09" becomes
                        // "02:05:09 PM"; the date goes into the header list instead.
                        uts.setStart_Time(convertDate(Start_Time, false));
                        uts.setStop_Time(convertDate(Stop_Time, false));
                        uts.setPick_Locations(Pick_Address);
                        uts.setDrop_Locations(Drop_Address);
                        uts.setEstimated_Price(Price);
                        uts.setPayment_Type(Payment_Type);
                        requestList.add(uts);

                        // The check uses contains over all earlier headers, not just the previous
                        // one, so dates A, A, B, A give headers [A, "", B, ""]; only the first
                        // occurrence of each date text gets a header.
                        String s = convertDate(Start_Time, true);
                        if (isDates.contains(s)) {
                            isDates.add("");
                        } else {
                            isDates.add(s);
                        }
                    }

                    // requestList and isDates always grow together, one entry per JSON item, so
                    // the adapter can use the same index for both.
                    TripHistoryAdapter adapterView = new TripHistoryAdapter(TripHistoryActivity.this, requestList, isDates, isDriver);
                    rcTripHistory.setAdapter(adapterView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getBookLater() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        // Category here is the stored user type as-is, without the Staff_Driver mapping used in
        // getRequests.
        params.put("Category", new SharedPrefs(TripHistoryActivity.this).getUserType());
        params.put("User_Id", new SharedPrefs(TripHistoryActivity.this).getUserId());

        new AsyncTaskImage(TripHistoryActivity.this, Services.BOOK_LATER_LIST, params, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject mainObj = new JSONObject(result);
                    JSONArray mainArray = mainObj.getJSONArray("Book_Later");

                    final ArrayList<RequestUtils> requestList = new ArrayList<>();
                    final ArrayList<String> isDates = new ArrayList<>();
                    for (int i = 0; i < mainArray.length(); i++) {
                        JSONObject jsonObject = mainArray.getJSONObject(i);

                        String Book_Later_Id = jsonObject.getString("Book_Later_Id");
                        String Booked_Date = jsonObject.getString("Booked_Date");
                        String Estimated_Price = jsonObject.getString("Estimated_Price");
                        String Pick_Locations = jsonObject.getString("Pick_Locations");
                        String Drop_Locations = jsonObject.getString("Drop_Locations");
                        String Payment_Type = jsonObject.getString("Payment_Type");

                        RequestUtils uts = new RequestUtils();
                        uts.setRequest_Id(Book_Later_Id);
                        // Booking items have no ride code or times, so fixed values are filled in:
                        // Open_Type "Book_Later", Ride_Code "0" and empty start and stop times.
                        uts.setOpen_Type("Book_Later");
                        uts.setRide_Code("0");
                        uts.setStart_Time("");
                        uts.setStop_Time("");
                        uts.setPick_Locations(Pick_Locations);
                        uts.setDrop_Locations(Drop_Locations);
                        uts.setEstimated_Price(Estimated_Price);
                        uts.setPayment_Type(Payment_Type);
                        requestList.add(uts);

                        // The one-argument overload keeps the time, so headers repeat only for
                        // bookings at the exact same second; two bookings on the same day at
                        // different times each get their own header.
                        String s = convertDate(Booked_Date);
                        if (isDates.contains(s)) {
                            isDates.add("");
                        } else {
                            isDates.add(s);
                        }
                    }
                    // Scheduled bookings are always shown with isDriver false.
                    TripHistoryAdapter adapterView = new TripHistoryAdapter(TripHistoryActivity.this, requestList, isDates, false);
                    rcTripHistory.setAdapter(adapterView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the server format, then outputs either the date "dd MMM yyyy" when isDate is true or
     * the 12-hour time "hh:mm:ss a" when it is false. Any exception, including null or malformed
     * input, is caught and gives "".
     */
    public String convertDate(String dateStr, boolean isDate) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = formatter.parse(dateStr);
            SimpleDateFormat daysFormat = isDate ? new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) : new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
            return daysFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same parsing as above, but the output holds both date and 24-hour time as "dd MMM yyyy
     * HH:mm:ss"; it returns "" on any failure.
     */
    public String convertDate(String dateStr) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date = formatter.parse(dateStr);
            SimpleDateFormat daysFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
            return daysFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
