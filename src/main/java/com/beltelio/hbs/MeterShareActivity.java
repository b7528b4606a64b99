/*
 * Runs the per-passenger meters of one share ride. The passenger list comes from the server on
 * each resume and after each start, and fills a spinner; the chosen entry fills the detail view
 * and decides whether Start or Stop shows. Location fixes from the base class add each counted
 * step to the stored distance of every running meter. Those distances live in SharedPrefs, so they
 * survive this screen closing, and stopping a meter sends its distance in km.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beltelio.hbs.Adapters.ShareDropAdapter;
import com.beltelio.hbs.DataUtils.MeterShareUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver's meter for a share ride (Share_Ride_Id): one meter per passenger, picked in a spinner.
 * Each running meter (Share_Meter_Status "1") adds the distance driven, kept in SharedPrefs per
 * Share_Meter_Id; stopping a meter opens MeterEndActivity for that passenger.
 */
public class MeterShareActivity extends LocationActivity {

    Spinner spMeters;
    TextView tvName, tvMobile, tvPickAddress, tvCode, tvDistance, tvStatus;
    Button btnStart, btnStop;
    String Share_Ride_Id;
    /**
     * Replaced on each getMeters. onLocationChanged reads the statuses from this list, so a meter
     * started or stopped elsewhere counts only once the list is reloaded.
     */
    ArrayList<MeterShareUtils> meters = new ArrayList<>();
    /**
     * The spinner's current passenger. A reload keeps it by matching its Share_Meter_Id, and
     * startMeter and stopMeter act on it.
     */
    MeterShareUtils selected;
    /**
     * Held only in memory, so after this screen is recreated, counting starts again from the first
     * new fix.
     */
    Location lastPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_share);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Share_Ride_Id = getIntent().getStringExtra("Share_Ride_Id");
        spMeters = findViewById(R.id.spMeters);
        tvName = findViewById(R.id.tvName);
        tvMobile = findViewById(R.id.tvMobile);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvCode = findViewById(R.id.tvCode);
        tvDistance = findViewById(R.id.tvDistance);
        tvStatus = findViewById(R.id.tvStatus);
        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        spMeters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions match meters because the titles given to the adapter were
                // added in the same loop order.
                showMeter(meters.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnStart.setOnClickListener(v -> startMeter());
        btnStop.setOnClickListener(v -> stopMeter());

        // Updates start here, but meters stays empty until getMeters replies, so fixes before then
        // move lastPoint without adding distance.
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up status changes, such as after returning from
        // MeterEndActivity.
        getMeters();
    }

    void getMeters() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Share_Ride_Id", Share_Ride_Id);
        new AsyncTaskImage(this, Services.SHARE_METERS, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray("Meters");
                meters.clear();
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<String> statuses = new ArrayList<>();
                // Stays 0, the first passenger, when nothing was selected or the selected
                // passenger is no longer in the list.
                int index = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject meter = array.getJSONObject(i);
                    MeterShareUtils utils = new MeterShareUtils();
                    utils.setShare_Meter_Id(meter.getString("Share_Meter_Id"));
                    utils.setUser_Name(meter.getString("User_Name"));
                    utils.setMobile_No(meter.getString("Mobile_No"));
                    utils.setPick_Locations(meter.getString("Pick_Locations"));
                    utils.setPassenger_Ride_Code(meter.getString("Passenger_Ride_Code"));
                    utils.setShare_Meter_Status(meter.getString("Share_Meter_Status"));
                    if (selected != null && selected.getShare_Meter_Id().equals(utils.getShare_Meter_Id())) {
                        index = i;
                    }
                    meters.add(utils);
                    titles.add(utils.getUser_Name());
                    statuses.add(utils.getShare_Meter_Status());
                }
                // titles and statuses line up with meters by index, so the adapter shows each name
                // next to its own status.
                spMeters.setAdapter(new ShareDropAdapter(this, titles, statuses));
                if (meters.isEmpty()) {
                    selected = null;
                    tvStatus.setText("No passengers on this ride yet");
                    btnStart.setVisibility(View.GONE);
                    btnStop.setVisibility(View.GONE);
                } else {
                    // Keeps the passenger chosen before the reload.
                    spMeters.setSelection(index);
                    showMeter(meters.get(index));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showMeter(MeterShareUtils meter) {
        selected = meter;
        String status = meter.getShare_Meter_Status();
        tvName.setText(meter.getUser_Name());
        tvMobile.setText(meter.getMobile_No());
        tvPickAddress.setText(meter.getPick_Locations());
        tvCode.setText(meter.getPassenger_Ride_Code());
        // The stored distance is in metres, so 1234.5 m shows as "1.23 km"; a meter that has never
        // started reads "" and shows 0.00 km.
        tvDistance.setText(String.format(Locale.US, "%.2f km", distanceOf(meter.getShare_Meter_Id()) / 1000.0));
        // Any status other than "0" or "1" shows as stopped and hides both buttons.
        tvStatus.setText(status.equals("0") ? "Not started" : status.equals("1") ? "Meter running" : "Stopped");
        btnStart.setVisibility(status.equals("0") ? View.VISIBLE : View.GONE);
        btnStop.setVisibility(status.equals("1") ? View.VISIBLE : View.GONE);
    }

    /** Metres driven since this passenger's meter started. */
    double distanceOf(String Share_Meter_Id) {
        String distance = new SharedPrefs(this).getUserData("Share_Meter_Distance_" + Share_Meter_Id);
        // Both "" for a meter never started and the "" written on stop read as zero.
        return distance.equals("") ? 0 : Double.parseDouble(distance);
    }

    private void startMeter() {
        String Share_Meter_Id = selected.getShare_Meter_Id();
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Share_Meter_Id", Share_Meter_Id);
        new AsyncTaskImage(this, Services.SHARE_METER_START, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    // Starting resets the stored distance to "0", and the reload brings in the new
                    // "1" status that onLocationChanged looks for.
                    new SharedPrefs(this).setUserData("Share_Meter_Distance_" + Share_Meter_Id, "0");
                    getMeters();
                } else {
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void stopMeter() {
        String Share_Meter_Id = selected.getShare_Meter_Id();
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Share_Meter_Id", Share_Meter_Id);
        // The distance is sent in km with five decimals, and Locale.US forces a dot, so 1234.5 m
        // is sent as "1.23450".
        params.put("Distance", String.format(Locale.US, "%.5f", distanceOf(Share_Meter_Id) / 1000.0));
        new AsyncTaskImage(this, Services.SHARE_METER_STOP, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    // The stored distance is cleared only after the server accepts the stop, so it
                    // is still there for another try if the call fails.
                    new SharedPrefs(this).setUserData("Share_Meter_Distance_" + Share_Meter_Id, "");
                    Intent intent = new Intent(this, MeterEndActivity.class);
                    // Ride_Id is "0" here; Share_Meter_Id identifies the passenger instead.
                    intent.putExtra("Ride_Id", "0");
                    intent.putExtra("Share_Meter_Id", Share_Meter_Id);
                    intent.putExtra("Road_Hire", "No");
                    // This screen stays open, so coming back to it runs onResume and reloads the
                    // list.
                    startActivity(intent);
                } else {
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A step of at least MeterActivity.MIN_STEP_METRES from the last counted point is added to
     * every running meter; shorter steps are jitter and wait for the next point.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (lastPoint == null) {
            // The first fix only sets the starting point, since there is nothing yet to measure
            // from.
            lastPoint = location;
            return;
        }
        float[] step = new float[1];
        Location.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(), location.getLatitude(), location.getLongitude(), step);
        // A short step leaves lastPoint where it was, so creeping forward 2 m at a time is counted
        // once the total from the last counted point reaches 5 m.
        if (step[0] < MeterActivity.MIN_STEP_METRES) {
            return;
        }
        lastPoint = location;
        SharedPrefs prefs = new SharedPrefs(this);
        for (MeterShareUtils meter : meters) {
            if (meter.getShare_Meter_Status().equals("1")) {
                String Share_Meter_Id = meter.getShare_Meter_Id();
                // Each running meter reads its own stored value and adds the same step, so two
                // passengers aboard both gain, say, 12.3 m; a missing value counts as zero.
                prefs.setUserData("Share_Meter_Distance_" + Share_Meter_Id, String.valueOf(distanceOf(Share_Meter_Id) + step[0]));
            }
        }
        if (selected != null) {
            // Redraws the chosen passenger, so the distance shown follows each counted step.
            showMeter(selected);
        }
    }
}
