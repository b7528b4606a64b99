package com.beltelio.hbs;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.BackServices.UpdateGps;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The driver's taximeter for a road hire (Request_Id "0"), a started app request, or a resumed ride
 * (only Ride_Id). It adds up the distance driven and the time spent waiting into the SharedPrefs
 * ride track, which DriverMainActivity hands to RESUME_RIDE after a restart.
 */
public class MeterActivity extends LocationActivity {

    /** A step shorter than this from the last counted point is GPS jitter or standing still. */
    static final float MIN_STEP_METRES = 5f;
    /** Below this reported speed (m/s, about 5 km/h) the car counts as waiting. */
    static final float WAIT_SPEED = 1.4f;

    TextView tvDistance, tvWaitTime, tvPrice, tvPickAddress;
    Button btnStop;
    String Ride_Id, Request_Id;
    double distanceMetres;
    long waitMillis;
    /** Last point counted into the distance, and the time of the last update. */
    Location lastPoint;
    long lastTime;
    /** The ride's distance (km) and waiting (s) already at the server, and its tariff; null until loaded. */
    double baseKm;
    long baseWaitSeconds;
    JSONObject tariff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvDistance = findViewById(R.id.tvDistance);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        tvPrice = findViewById(R.id.tvPrice);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        btnStop = findViewById(R.id.btnStop);

        SharedPrefs prefs = new SharedPrefs(this);
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        if (Ride_Id == null || Ride_Id.equals("0")) {
            Ride_Id = "0";
            Request_Id = getIntent().getStringExtra("Request_Id");
            prefs.setUserData("Meter_Request_Id", Request_Id);
            prefs.clearRideArray();
            tvPickAddress.setText(getIntent().getStringExtra("Pick_Address"));
            startMeter();
        } else {
            // A resume: the request behind the ride, what the server already has and any track kept on this phone.
            Request_Id = prefs.getUserData("Meter_Request_Id");
            getRide();
            distanceMetres = prefs.getRideDataDistance();
            try {
                waitMillis = new JSONObject(prefs.getRideDataLast()).getLong("Wait_Seconds") * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showMeter();

        // The GPS service runs in the foreground for the ride, so location keeps coming with the
        // screen off; DriverMainActivity stops it before it reopens a resumed ride.
        String category = prefs.getUserType();
        Intent service = new Intent(this, UpdateGps.class);
        service.putExtra("Category", category.equals("Staff_Driver") ? "Driver" : category);
        prefs.setRideService(service);
        ContextCompat.startForegroundService(this, service);

        btnStop.setOnClickListener(v -> stopMeter());

        startLocationUpdates();
    }

    private void startMeter() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Request_Id", Request_Id);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        params.put("Pick_Latitude", getIntent().getStringExtra("Pick_Latitude"));
        params.put("Pick_Longitude", getIntent().getStringExtra("Pick_Longitude"));
        params.put("Pick_Address", getIntent().getStringExtra("Pick_Address"));
        new AsyncTaskImage(this, Services.METER_START, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    Ride_Id = object.getString("Ride_Id");
                    getRide();
                } else {
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Meter could not be started", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /** Loads the ride's tariff and the distance and waiting the server already counted (a resumed ride's first part). */
    private void getRide() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE, params, false, response -> {
            try {
                JSONObject ride = new JSONObject(response).getJSONObject("Ride");
                baseKm = Double.parseDouble(ride.getString("Distance"));
                baseWaitSeconds = Long.parseLong(ride.getString("Wait_Seconds"));
                tariff = ride;
                showMeter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void stopMeter() {
        if (Ride_Id.equals("0")) {
            Toast.makeText(this, "Please wait until the meter starts", Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Distance", String.format(Locale.US, "%.5f", distanceMetres / 1000.0));
        params.put("Wait_Seconds", String.valueOf(waitMillis / 1000));
        params.put("Latitude", lastPoint == null ? "" : String.valueOf(lastPoint.getLatitude()));
        params.put("Longitude", lastPoint == null ? "" : String.valueOf(lastPoint.getLongitude()));
        params.put("Drop_Address", lastPoint == null ? "" : addressOf(this, new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude())));
        new AsyncTaskImage(this, Services.METER_STOP, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    new SharedPrefs(this).clearRideArray();
                    Intent intent = new Intent(this, MeterEndActivity.class);
                    intent.putExtra("Ride_Id", Ride_Id);
                    intent.putExtra("Road_Hire", "0".equals(Request_Id) ? "Yes" : "No");
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Meter could not be stopped, please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds one location update to the track. A step of at least MIN_STEP_METRES from the last
     * counted point adds to the distance; otherwise, unless the reported speed shows the car
     * moving, the time since the previous update counts as waiting. The track is stored each time.
     */
    void addLocation(Location location) {
        if (lastPoint == null) {
            lastPoint = location;
        } else {
            float[] step = new float[1];
            Location.distanceBetween(lastPoint.getLatitude(), lastPoint.getLongitude(), location.getLatitude(), location.getLongitude(), step);
            if (step[0] >= MIN_STEP_METRES) {
                distanceMetres += step[0];
                lastPoint = location;
            } else if (!location.hasSpeed() || location.getSpeed() < WAIT_SPEED) {
                waitMillis += Math.max(0, location.getTime() - lastTime);
            }
        }
        lastTime = location.getTime();

        JSONObject last = new JSONObject();
        try {
            last.put("Latitude", String.valueOf(location.getLatitude()));
            last.put("Longitude", String.valueOf(location.getLongitude()));
            last.put("Wait_Seconds", waitMillis / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new SharedPrefs(this).setRideData(distanceMetres, last.toString());
        showMeter();
    }

    /** Shows the whole ride so far; the fare is the tariff's minimum fare, per km past the minimum km, and per minute past the free waiting. */
    private void showMeter() {
        double km = Math.round((baseKm + distanceMetres / 1000.0) * 100) / 100.0;
        long waitSeconds = baseWaitSeconds + waitMillis / 1000;
        tvDistance.setText(String.format(Locale.US, "%.2f km", km));
        tvWaitTime.setText(String.format(Locale.US, "%d:%02d", waitSeconds / 60, waitSeconds % 60));
        if (tariff == null) {
            return;
        }
        try {
            double fare = Double.parseDouble(tariff.getString("First_Distance_Block_Price"))
                    + Math.max(0, km - Double.parseDouble(tariff.getString("First_Km_Distance_Block"))) * Double.parseDouble(tariff.getString("Additional_Distance_Price"))
                    + Math.max(0, waitSeconds / 60.0 - Double.parseDouble(tariff.getString("Free_Waiting_Min"))) * Double.parseDouble(tariff.getString("Price_Per_Waiting_Min"));
            tvPrice.setText(String.format(Locale.US, "LKR %.2f", fare));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        addLocation(location);
    }
}
