/*
 * Shows the details of one trip identified by the Ride_Id and Open_Type intent extras. onCreate
 * binds the views, hides the waiting-charge row for Share_Meter trips, sets the receipt button to
 * pass the same two extras on to TripReceiptActivity, and then calls getRequests. That method
 * fetches the single trip, fills in the trip mode, vehicle, addresses, person, rating and fare
 * breakdown, and loads a circular profile photo.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.beltelio.hbs.Helpers.CustomRatingBar;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

public class TripInfoActivity extends AppCompatActivity {
    Button btnShare, btnReceipt;
    TextView tvTripType, tvVehicleType, tvDropAddress, tvPickAddress;
    TextView tvName, tvRate, tvInfo;
    ImageView ivUser, ivCall;
    CustomRatingBar customRating;
    TextView tvMinFare, tvMinFarePrice, tvAfter, tvAfterKm, tvWait, tvWaitPrice;
    LinearLayout layoutWait;

    /**
     * Read from the intent in onCreate and used by both the detail request and the receipt intent.
     */
    String Ride_Id, Open_Type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);

        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Open_Type = getIntent().getStringExtra("Open_Type");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        btnShare = findViewById(R.id.btnShare);
        tvTripType = findViewById(R.id.tvTripType);
        tvVehicleType = findViewById(R.id.tvVehicleType);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvName = findViewById(R.id.tvName);
        ivUser = findViewById(R.id.ivUser);
        ivCall = findViewById(R.id.ivCall);
        customRating = findViewById(R.id.customRating);
        tvRate = findViewById(R.id.tvRate);
        tvInfo = findViewById(R.id.tvInfo);
        btnReceipt = findViewById(R.id.btnReceipt);
        tvMinFare = findViewById(R.id.tvMinFare);
        tvMinFarePrice = findViewById(R.id.tvMinFarePrice);
        tvAfter = findViewById(R.id.tvAfter);
        tvAfterKm = findViewById(R.id.tvAfterKm);
        tvWait = findViewById(R.id.tvWait);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        layoutWait = findViewById(R.id.layoutWait);

        // Open_Type must be present, because equals is called on it; only "Share_Meter" hides the
        // waiting-charge row.
        layoutWait.setVisibility(Open_Type.equals("Share_Meter") ? View.GONE : View.VISIBLE);

        btnReceipt.setOnClickListener(v -> {
            Intent intent = new Intent(TripInfoActivity.this, TripReceiptActivity.class);
            intent.putExtra("Ride_Id", Ride_Id);
            intent.putExtra("Open_Type", Open_Type);
            startActivity(intent);
        });
        getRequests();

    }

    private void getRequests() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);

        new AsyncTaskImage(TripInfoActivity.this, Services.REQUEST_LIST_SINGLE, params, true, result -> {
            try {
                Log.e("trip", result + "_");
                JSONObject mainObj = new JSONObject(result);
                //json object
                JSONObject jsonObject = mainObj.getJSONObject("Requests");
                String Trip_Mode = jsonObject.getString("Trip_Mode");
                String Vehicle_Name = jsonObject.getString("Vehicle_Name");
                String Pick_Address = jsonObject.getString("Pick_Address");
                String Drop_Address = jsonObject.getString("Drop_Address");
                String First_Km_Distance_Block = jsonObject.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = jsonObject.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = jsonObject.getString("Additional_Distance_Price");
                String Free_Waiting_Min = jsonObject.getString("Free_Waiting_Min");
                String Price_Per_Waiting_Min = jsonObject.getString("Price_Per_Waiting_Min");
                String Brand_Model = jsonObject.getString("Brand_Model");
                String Vehicle_Brand = jsonObject.getString("Vehicle_Brand");
                String Vehicle_Reg_Number = jsonObject.getString("Vehicle_Reg_Number");
                String Profile_Image = jsonObject.getString("Profile_Image");
                String User_Name = jsonObject.getString("User_Name");
                String Login_Type = jsonObject.getString("Login_Type");
                String Rate = jsonObject.getString("Rate");

                // Each assignment overrides the previous one only when its code matches: "1" gives
                // Taxi, "2" gives Share, "3" gives Taxi + Share, and any other code gives "".
                String tripType = Trip_Mode.equals("1") ? "Taxi" : "";
                tripType = Trip_Mode.equals("2") ? "Share" : tripType;
                tripType = Trip_Mode.equals("3") ? "Taxi + Share" : tripType;

                tvTripType.setText(tripType);
                tvVehicleType.setText(Vehicle_Name);
                tvPickAddress.setText(Pick_Address);
                tvDropAddress.setText(Drop_Address);
                tvName.setText(User_Name);
                // A Rate that is not a number throws NumberFormatException here; the catch then
                // skips every later line, so the rate text, vehicle info, fares and photo keep
                // their layout defaults.
                customRating.setScore(Float.parseFloat(Rate));
                tvRate.setText(Rate);
                // Vehicle info is joined with hyphens in the order model, registration, brand.
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);

                // The first distance block appears in both the minimum-fare label and the "after"
                // label, so both lines describe the same distance.
                tvMinFare.setText(getString(R.string.min_fare) + " " + First_Km_Distance_Block + " " + getString(R.string.min_fare1));
                tvMinFarePrice.setText("LKR " + First_Distance_Block_Price);
                tvAfter.setText(First_Km_Distance_Block + " " + getString(R.string.after_km));
                tvAfterKm.setText("LKR " + Additional_Distance_Price);
                tvWait.setText(getString(R.string.wait_charge) + "  ( " + Free_Waiting_Min + " " + getString(R.string.min));
                tvWaitPrice.setText("LKR " + Price_Per_Waiting_Min);

                // Only "App" logins store a bare file name that needs the USER_IMAGES base; for
                // any other login type the value is used as a full URL.
                String profileImage = Login_Type.equals("App") ? Services.USER_IMAGES + Profile_Image : Profile_Image;
                // Inside the lambda, this is the activity, so Glide ties the load to its
                // lifecycle; the user icon shows as a thumbnail until the photo loads, and both
                // are cropped to a circle.
                Glide.with(this)
                        .load(profileImage)
                        .thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);
            } catch (Exception e) {
                // Parse or display errors are only printed, leaving any fields not yet filled at
                // their defaults.
                e.printStackTrace();
            }
        });
    }
}
