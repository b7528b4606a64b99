/*
 * Reuses the parent map screen's pickup and drop selection for shared rides: loadData hides the
 * vehicle spinner and list, and next posts both points with Home_Id to SHARE_RIDES. Only a
 * response with Status "1" and a non-empty Share_Ride_Array moves on, starting
 * EstimationShareActivity with the returned vehicle and tariff ids, both points, Home_Id and the
 * offers as JSON text.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Booking map of a share tile: the same pickup and drop as the taxi map, no vehicle type. Next
 * fetches the open share-ride offers for the trip and hands them on to EstimationShareActivity.
 */
public class PassengerMapShareActivity extends PassengerMapActivity {

    @Override
    void loadData() {
        // Nothing is fetched here. The vehicle id comes back later with the SHARE_RIDES answer, so
        // the selectors are only hidden.
        spVehicle.setVisibility(View.GONE);
        rvVehicle.setVisibility(View.GONE);
    }

    @Override
    void next() {
        // When hasPoints is false, the click does nothing here.
        if (!hasPoints()) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Id", Home_Id);
        params.put("Pick_Latitude", String.valueOf(pickLatLng.latitude));
        params.put("Pick_Longitude", String.valueOf(pickLatLng.longitude));
        params.put("Drop_Latitude", String.valueOf(dropLatLng.latitude));
        params.put("Drop_Longitude", String.valueOf(dropLatLng.longitude));
        new AsyncTaskImage(this, Services.SHARE_RIDES, params, true, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // A Status other than "1" and an empty offer list end with the same toast. A
                // missing key throws and is only logged below.
                if (!obj.getString("Status").equals("1") || obj.getJSONArray("Share_Ride_Array").length() == 0) {
                    Toast.makeText(this, "No share rides available at the moment", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, EstimationShareActivity.class);
                intent.putExtra("Vehicle_Id", obj.getString("Vehicle_Id"));
                intent.putExtra("Pick_Location", pickLatLng);
                intent.putExtra("Drop_Location", dropLatLng);
                intent.putExtra("Home_Id", Home_Id);
                intent.putExtra("Tariff_Id", obj.getString("Tariff_Id"));
                // An Intent extra cannot hold a JSONArray, so the offers are passed as its JSON
                // text and parsed again by the screen that lists them.
                intent.putExtra("Share_Ride_Array", obj.getJSONArray("Share_Ride_Array").toString());
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
