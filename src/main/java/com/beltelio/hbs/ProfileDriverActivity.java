package com.beltelio.hbs;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** The driver's profile: ProfileActivity's details plus the vehicle's trip type and online state. */
public class ProfileDriverActivity extends ProfileActivity {

    @Override
    void showVehicle(JSONObject jsonObject) throws JSONException {
        JSONObject Vehicle = jsonObject.getJSONObject("Vehicle");
        String Trip_Mode = Vehicle.getString("Trip_Mode");
        String type = Trip_Mode.equals("1") ? "Taxi" : Trip_Mode.equals("2") ? "Share" : Trip_Mode.equals("3") ? "Taxi + Share" : "";
        tvVehicle.setText("Trip type: " + type + "\n" + getString(Vehicle.getString("Is_Online").equals("1") ? R.string.online : R.string.offline));
        tvVehicle.setVisibility(View.VISIBLE);
    }
}
