/*
 * Loads one trip for display from its intent ids, where a Ride_Id of "0" means the share meter id
 * is used instead. That choice sets the endpoint, the parameter sent, the JSON key of the code and
 * whether the waiting row is shown. The response's Ride object fills the text views, with the
 * distance in km and the amounts in LKR.
 */
package com.beltelio.hbs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Details of the trip behind a finance entry: the ride (GET_SINGLE_RIDE) when Ride_Id is not "0",
 * else the shared meter (GET_SINGLE_SHARE_RIDE, no waiting row).
 */
public class TripDetailActivity extends AppCompatActivity {
    TextView tvCode, tvDistance, tvDistancePrice, tvWait, tvTotal, tvPayType;
    /**
     * Both come from the intent, and Ride_Id must be present because getTrip calls equals on it.
     */
    String Ride_Id, Share_Meter_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detail);
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        tvCode = findViewById(R.id.tvCode);
        tvDistance = findViewById(R.id.tvDistance);
        tvDistancePrice = findViewById(R.id.tvDistancePrice);
        tvWait = findViewById(R.id.tvWait);
        tvTotal = findViewById(R.id.tvTotal);
        tvPayType = findViewById(R.id.tvPayType);
        getTrip();
    }

    private void getTrip() {
        // For example, Ride_Id "57" asks GET_SINGLE_RIDE with Ride_Id, while "0" asks
        // GET_SINGLE_SHARE_RIDE with Share_Meter_Id.
        boolean isRide = !Ride_Id.equals("0");
        // The waiting row is hidden before the request is sent, so a share trip never shows it,
        // even when loading fails.
        tvWait.setVisibility(isRide ? View.VISIBLE : View.GONE);
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        if (isRide) {
            params.put("Ride_Id", Ride_Id);
        } else {
            params.put("Share_Meter_Id", Share_Meter_Id);
        }
        new AsyncTaskImage(this, isRide ? Services.GET_SINGLE_RIDE : Services.GET_SINGLE_SHARE_RIDE, params, true, response -> {
            try {
                // Status is not checked; a response without a Ride object throws and is only
                // logged, and the layout's text stays in place.
                JSONObject Ride = new JSONObject(response).getJSONObject("Ride");
                // Rides carry Ride_Code, while share trips carry Passenger_Ride_Code.
                tvCode.setText("Code: " + Ride.getString(isRide ? "Ride_Code" : "Passenger_Ride_Code"));
                tvDistance.setText("Distance: " + Ride.getString("Distance") + " km");
                tvDistancePrice.setText("Distance fare: LKR " + Ride.getString("Distance_Price"));
                if (isRide) {
                    tvWait.setText("Waiting: " + Ride.getString("Waiting_Time") + "  LKR " + Ride.getString("Waiting_Price"));
                }
                tvTotal.setText("Total: LKR " + Ride.getString("Grand_Total"));
                tvPayType.setText("Paid by " + Ride.getString("Payment_Type"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
