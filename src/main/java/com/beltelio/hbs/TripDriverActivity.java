/*
 * Loads one accepted request by Request_Id from GET_SINGLE_REQUEST and fills in the passenger
 * name, pickup, drop, distance and time. Three buttons act on the same request: Arrived posts
 * DRIVER_ARRIVAL, Cancel posts CHANGE_REQUEST_STATUS and returns to a fresh DriverMainActivity
 * task, and Start opens MeterActivity with the pickup this screen loaded. Start therefore depends
 * on a successful load, since the pickup fields begin empty and only a Status "1" response fills
 * them.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The driver's view of an accepted request (Request_Id): pickup and drop, then Arrived, Cancel or
 * Start meter, which hands the pickup to MeterActivity.
 */
public class TripDriverActivity extends AppCompatActivity {

    TextView tvName, tvPickAddress, tvDropAddress, tvDistance, tvTime, tvStatus;
    Button btnArrived, btnCancel, btnStart;
    /**
     * category is the stored user type, sent to both endpoints that take a Category.
     */
    String Request_Id, category;
    /**
     * Empty until getRequest succeeds; Start checks the coordinates to tell whether the request
     * has loaded.
     */
    String Pick_Latitude = "", Pick_Longitude = "", Pick_Locations = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_driver);

        Request_Id = getIntent().getStringExtra("Request_Id");
        category = new SharedPrefs(this).getUserType();
        // Staff drivers are sent as Driver; any other stored type passes through unchanged.
        category = category.equals("Staff_Driver") ? "Driver" : category;

        tvName = findViewById(R.id.tvName);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvDistance = findViewById(R.id.tvDistance);
        tvTime = findViewById(R.id.tvTime);
        tvStatus = findViewById(R.id.tvStatus);
        btnArrived = findViewById(R.id.btnArrived);
        btnCancel = findViewById(R.id.btnCancel);
        btnStart = findViewById(R.id.btnStart);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        btnArrived.setOnClickListener(v -> arrived());
        btnCancel.setOnClickListener(v -> cancelRequest());
        btnStart.setOnClickListener(v -> {
            // Only the coordinates are checked, so an empty pickup address alone does not block
            // the start.
            if (Pick_Latitude.equals("") || Pick_Longitude.equals("")) {
                Toast.makeText(this, "Please wait until the request loads", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, MeterActivity.class);
            intent.putExtra("Request_Id", Request_Id);
            intent.putExtra("Pick_Latitude", Pick_Latitude);
            intent.putExtra("Pick_Longitude", Pick_Longitude);
            intent.putExtra("Pick_Address", Pick_Locations);
            // The meter is started with this Request_Id and a Ride_Id of "0".
            intent.putExtra("Ride_Id", "0");
            startActivity(intent);
            // finish removes this screen, so back from the meter does not return here.
            finish();
        });

        getRequest();
    }

    private void getRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Request_Id", Request_Id);
        params.put("Require_Time", "Yes");
        params.put("Driver_Home", "Yes");
        params.put("Category", category);
        new AsyncTaskImage(this, Services.GET_SINGLE_REQUEST, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    JSONObject request = object.getJSONObject("Request");
                    // The pickup is stored before any view is set, so if a later key is missing,
                    // Start still has the coordinates it needs.
                    Pick_Locations = request.getString("Pick_Locations");
                    Pick_Latitude = request.getString("Pick_Latitude");
                    Pick_Longitude = request.getString("Pick_Longitude");
                    tvPickAddress.setText(Pick_Locations);
                    tvDropAddress.setText(request.getString("Drop_Locations"));
                    tvDistance.setText(request.getString("Distance"));
                    tvTime.setText(request.getString("Time"));
                    tvName.setText(request.getString("User_Name"));
                } else {
                    // On failure the server message is shown and the pickup stays empty, so Start
                    // keeps refusing.
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void arrived() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Request_Id", Request_Id);
        new AsyncTaskImage(this, Services.DRIVER_ARRIVAL, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    // The status text changes only on success, but the server message is shown
                    // either way.
                    tvStatus.setText("Arrived at the pickup");
                }
                Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void cancelRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Request_Id", Request_Id);
        // The cancel is always sent with an empty reason.
        params.put("Cancel_Reason", "");
        params.put("Request_Status", "Cancel");
        params.put("Category", category);
        new AsyncTaskImage(this, Services.CHANGE_REQUEST_STATUS, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                if (object.getString("Status").equals("1")) {
                    Intent intent = new Intent(this, DriverMainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every screen of the task, so back from the
                    // driver home cannot return to the cancelled request.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
