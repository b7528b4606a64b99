/*
 * Follows a metered trip from the passenger's side, showing fare, driver details and the driver's
 * position on a map. The intent's Share_Meter_Id decides the mode: "0" means a normal ride fetched
 * by Ride_Id through getRide, anything else a shared meter fetched through getShareRide.
 * callMethod fetches once at once and then every 20 seconds, and each reply refreshes the text
 * views and moves the driver marker. A broadcast receiver, live between onResume and onPause,
 * opens MeterEndActivity when the matching stop message arrives. The share button needs Code and
 * Open_Type, which only exist once a fetch has succeeded.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltelio.hbs.Helpers.CustomRatingBar;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class implements ConnectionCallbacks so that buildGoogleApiClient can register the activity
 * itself for connection events.
 */
public class MeterPassengerActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {
    GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Both values come from the launching intent in onCreate. Share_Meter_Id "0" picks the
     * single-ride path in the receiver and in both polling branches.
     */
    String Ride_Id,Share_Meter_Id;
    GoogleApiClient mGoogleApiClient;
    /**
     * Each successful fetch refreshes pickLatLng and dropLatLng. If a coordinate fails to parse,
     * the value from the previous fetch is kept. pastCurrLatLng holds the last driver position
     * placed on the map.
     */
    LatLng pickLatLng, dropLatLng, pastCurrLatLng;
    TextView tvDistance, tvWaitTime, tvName, tvInfo, tvDistancePrice, tvWaitPrice, tvTotalAmount, tvTripInfo, tvEmergency,tvRate,tvMobile,tvPromotion;
    ImageView ivUser, ivCall;
    CustomRatingBar customRating;
    LinearLayout layoutWait1, layoutWait2;

    /**
     * Created while the activity is being constructed, so its runnables run on the main thread and
     * may touch views.
     */
    final Handler handler = new Handler();
    Runnable runnable;
    /**
     * 20000 ms, that is 20 seconds between server fetches.
     */
    int GET_GPS_GAP_MILLIS = 20000;
    /**
     * Only one driver marker is kept, and addMarker(LatLng) removes the old one before drawing the
     * next.
     */
    Marker driverMarker;

    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Id names the finished trip and Type names the event. Any other Type value is
            // ignored.
            Bundle extras = intent.getExtras();
            String Id = extras.getString("Id");
            String type = extras.getString("Type");

                // On the single-ride path only "Meter_Stop" counts. On the shared path only
                // "Share_Meter_Stop" counts, and Ride_Id is passed as "0" while Id travels as
                // Share_Meter_Id.
                if(Share_Meter_Id.equals("0")) {
                    if (type.equals("Meter_Stop")) {
                        Intent intent1 = new Intent(context, MeterEndActivity.class);
                        intent1.putExtra("Ride_Id", Id);
                        intent1.putExtra("Road_Hire", "No");
                        startActivity(intent1);
                        ((Activity) context).finish();
                    }
                }else {
                    if (type.equals("Share_Meter_Stop")) {
                        Intent intent1 = new Intent(context, MeterEndActivity.class);
                        intent1.putExtra("Ride_Id", "0");
                        intent1.putExtra("Share_Meter_Id", Id);
                        intent1.putExtra("Road_Hire", "No");
                        startActivity(intent1);
                        ((Activity) context).finish();
                    }
                }
        }
    };
    /**
     * Both stay empty until getRide or getShareRide parses a reply; the share button refuses to
     * act while either is empty.
     */
    String Code = "", Open_Type = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_passenger);

        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        tvDistance = findViewById(R.id.tvDistance);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        ivUser = findViewById(R.id.ivUser);
        tvName = findViewById(R.id.tvName);
        tvInfo = findViewById(R.id.tvInfo);
        ivCall = findViewById(R.id.ivCall);
        tvPromotion= findViewById(R.id.tvPromotion);
        tvDistancePrice = findViewById(R.id.tvDistancePrice);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvTripInfo = findViewById(R.id.tvTripInfo);
        tvEmergency = findViewById(R.id.tvEmergency);

        tvRate = findViewById(R.id.tvRate);
        customRating = findViewById(R.id.customRating);
        tvMobile=  findViewById(R.id.tvMobile);

        layoutWait1 =  findViewById(R.id.layoutWait1);
        layoutWait2 =  findViewById(R.id.layoutWait2);




        // The map arrives asynchronously. On API 23 and later the location client is built only if
        // fine location is already granted; below that the permission is granted at install time.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }
        });

        // Sends an SOS help request for the current user.
        tvEmergency.setOnClickListener(view -> addHelp());

        tvTripInfo.setOnClickListener(view -> {
            // Covers the window before the first successful fetch has filled Code and Open_Type.
            if(Code.equals("")||Open_Type.equals("")){
                Toast.makeText(MeterPassengerActivity.this, "Please wait until page load", Toast.LENGTH_LONG).show();
                return;
            }
            // Services.SHARE serves as a format pattern that receives Code first and Open_Type
            // second.
            String share_data = String.format(Services.SHARE,Code,Open_Type);
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT, share_data);
                // The chooser lets the user pick a share target. If starting it throws, the user
                // gets the toast below instead.
                startActivity(Intent.createChooser(sendIntent, "Share Via"));
            } catch (Exception e) {
                Toast.makeText(MeterPassengerActivity.this, "sharing app not available",
                        Toast.LENGTH_LONG).show();
            }

        });
        // Polling starts here, possibly before getMapAsync has delivered mMap.
        callMethod();
    }
    /**
     * Puts the text on the system clipboard under the label "trip info" and confirms with a toast.
     */
    private void setClipboard(Context context, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("trip info", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "copy to clipboard successfully", Toast.LENGTH_LONG).show();
    }
    private void addHelp() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        // The comment text is fixed, so every request from this screen is sent as "SOS Passenger"
        // for the current user id.
        map.put("Comment", "SOS Passenger");
        map.put("User_Id", new SharedPrefs(this).getUserId());
        Log.e("post", map.toString());
        new AsyncTaskImage(this, Services.ADD_HELP_COMMENTS, map, true, output -> {
            try {
                Log.e("add_help", output);
                JSONObject payload = new JSONObject(output);
                // Shows whatever text the server returns under Message. A reply without that key
                // is only logged.
                Toast.makeText(MeterPassengerActivity.this, payload.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches once immediately, then every GET_GPS_GAP_MILLIS. The runnable reposts itself, so
     * the loop runs until onDestroy removes it.
     */
    void callMethod() {
        // The ride-or-share branch is checked again on every tick and decides which endpoint gets
        // polled.
        runnable = new Runnable() {
            @Override
            public void run() {

                if(Share_Meter_Id.equals("0"))
                    getRide();
                else
                    getShareRide();
                // Reposting at the end of each run keeps the 20-second cycle going until the
                // callback is removed.
                handler.postDelayed(this, GET_GPS_GAP_MILLIS);
            }
        };
        // The first delayed run is scheduled before the immediate fetch, so the next fetch comes
        // 20 seconds after start regardless of how long the first reply takes.
        handler.postDelayed(runnable, GET_GPS_GAP_MILLIS);
        if(Share_Meter_Id.equals("0"))
        getRide();
        else
            getShareRide();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so stop messages are handled
        // only while the screen is in the foreground.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without removing the runnable, the self-reposting loop would keep fetching after the
        // activity is gone.
        if (this.runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app with the
        // "messageBrodCast" action.
        ContextCompat.registerReceiver(this, fcmReceiver, new IntentFilter("messageBrodCast"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It restarts MainActivity as the only
        // activity in a cleared task.
        Intent intent = new Intent(MeterPassengerActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Connects the client and then checks at once whether GPS is on, prompting the user if it is
     * not.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(MeterPassengerActivity.this).addConnectionCallbacks(MeterPassengerActivity.this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
        gps();
    }

    public void gps() {
        // If reading the provider state throws, gps_enabled stays false and the prompt in
        // enableLoc is shown.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!gps_enabled) {
            enableLoc();
        }
    }
    /**
     * Request code that tags the location-settings resolution started in enableLoc.
     */
    private final int REQUEST_LOCATION = 10001;

    private void enableLoc() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            // Asks whether the device settings can meet a high-accuracy request with a 30-second
            // interval and a 5-second fastest interval.
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // setAlwaysShow asks for the settings dialog to be shown for this check.
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();
                // Ask the user to turn location on when the settings can be resolved
                switch (status.getStatusCode()) {
                    // Only RESOLUTION_REQUIRED is handled, by showing the system dialog. Every
                    // other status, and a failure to send the resolution intent, passes silently.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(MeterPassengerActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            });
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Sets up a 100 ms, balanced-power location request once the client connects.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(100).setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Fetches the ride by Ride_Id and fills the screen from the reply's Ride object. Fields are
     * read top to bottom, so a missing key or unparsable number throws into the outer catch, and
     * the views after that point keep their old values until the next poll.
     */
    public void getRide() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Ride_Id", Ride_Id);
        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE, hashMap, true, response -> {
            try {
                JSONObject payload = new JSONObject(response);
                JSONObject payload_data = payload.getJSONObject("Ride");
                String User_Name = payload_data.getString("User_Name");
                String Profile_Image = payload_data.getString("Profile_Image");
                String Mobile_No = payload_data.getString("Mobile_No");

                String Vehicle_Reg_Number = payload_data.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = payload_data.getString("Vehicle_Brand");
                String Brand_Model = payload_data.getString("Brand_Model");
                String Waiting_Time = payload_data.getString("Waiting_Time");
                String Waiting_Price = payload_data.getString("Waiting_Price");
                String Distance_Price = payload_data.getString("Distance_Price");
                String Distance = payload_data.getString("Distance");
                String Price = payload_data.getString("Price");

                String Drop_Latitude = payload_data.getString("Drop_Latitude");
                String Drop_Longitude = payload_data.getString("Drop_Longitude");
                String Pick_Latitude = payload_data.getString("Pick_Latitude");
                String Pick_Longitude = payload_data.getString("Pick_Longitude");
                String Last_Latitude = payload_data.getString("Last_Latitude");
                String Last_Longitude = payload_data.getString("Last_Longitude");

                String Login_Type = payload_data.getString("Login_Type");

                String Discount_Amount_Value = payload_data.getString("Discount_Amount_Value");
                String Ride_Code = payload_data.getString("Ride_Code");
                // Marks the share link as a normal ride, with Ride_Code as its code.
                Open_Type = "Ride";
                Code = Ride_Code;

                // An empty discount shows "N/A"; a value such as "150" shows as "LKR 150".
                tvPromotion.setText(Discount_Amount_Value.equals("")?"N/A":"LKR "+Discount_Amount_Value);
                // Rate is read from the top level of the reply, not from Ride. Float.parseFloat
                // throws on a non-numeric value, which skips every later update in this pass.
                String Rate = payload.getString("Rate");
                tvRate.setText(Rate);
                customRating.setScore(Float.parseFloat(Rate));

                // Normal rides show the waiting rows, which getShareRide hides.
                layoutWait1.setVisibility(View.VISIBLE);
                layoutWait2.setVisibility(View.VISIBLE);

                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                // Joined as model, registration and brand, separated by hyphens.
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                tvDistance.setText(Distance + " km");
                tvDistancePrice.setText("LKR " + Distance_Price);
                tvWaitTime.setText(Waiting_Time);
                tvWaitPrice.setText("LKR " + Waiting_Price);
                tvTotalAmount.setText("LKR " + Price);


                // For Login_Type "App" the server sends a bare file name that needs the
                // user-images prefix; otherwise Profile_Image is used as a full URL.
                String url = Login_Type.equals("App") ? Services.USER_IMAGES + Profile_Image : Profile_Image;
                // The bundled user icon shows while the photo loads, and the photo is cropped to a
                // circle.
                Glide.with(this)
                        .load(url)
                        .thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);
                try {
                    // A bad pickup or drop value keeps the previous coordinates. On the first
                    // fetch that means null, which the two-argument addMarker skips.
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    dropLatLng = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Only a bad number is caught here, and then just the driver marker is
                    // skipped. Drawing needs mMap, which exists only after getMapAsync's callback.
                    addMarker(new LatLng(Double.valueOf(Last_Latitude), Double.valueOf(Last_Longitude)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                addMarker(pickLatLng, true);
                addMarker(dropLatLng, false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The shared-meter twin of getRide. It reads no waiting or discount fields, hides the waiting
     * rows, shows "N/A" as promotion, and uses Passenger_Ride_Code with Open_Type "Share_Meter"
     * for sharing.
     */
    public void getShareRide() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Share_Meter_Id", Share_Meter_Id);
        new AsyncTaskImage(this, Services.GET_SINGLE_SHARE_RIDE, hashMap, true, response -> {
            try {
                JSONObject payload = new JSONObject(response);
                JSONObject payload_data = payload.getJSONObject("Ride");
                String User_Name = payload_data.getString("User_Name");
                String Profile_Image = payload_data.getString("Profile_Image");
                String Mobile_No = payload_data.getString("Mobile_No");

                String Vehicle_Reg_Number = payload_data.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = payload_data.getString("Vehicle_Brand");
                String Brand_Model = payload_data.getString("Brand_Model");
                String Distance_Price = payload_data.getString("Distance_Price");
                String Distance = payload_data.getString("Distance");
                String Price = payload_data.getString("Price");

                String Drop_Latitude = payload_data.getString("Drop_Latitude");
                String Drop_Longitude = payload_data.getString("Drop_Longitude");
                String Pick_Latitude = payload_data.getString("Pick_Latitude");
                String Pick_Longitude = payload_data.getString("Pick_Longitude");
                String Last_Latitude = payload_data.getString("Last_Latitude");
                String Last_Longitude = payload_data.getString("Last_Longitude");

                String Login_Type = payload_data.getString("Login_Type");
                String Passenger_Ride_Code = payload_data.getString("Passenger_Ride_Code");
                Open_Type = "Share_Meter";
                Code = Passenger_Ride_Code;

                tvPromotion.setText("N/A");
                String Rate = payload.getString("Rate");
                tvRate.setText(Rate);
                customRating.setScore(Float.parseFloat(Rate));

                tvMobile.setText(Mobile_No);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                tvDistance.setText(Distance + " km");
                tvDistancePrice.setText("LKR " + Distance_Price);

                // Shared-meter replies carry no waiting time or waiting price, so both waiting
                // rows are hidden.
                layoutWait1.setVisibility(View.GONE);
                layoutWait2.setVisibility(View.GONE);

                tvTotalAmount.setText("LKR " + Price);


                String url = Login_Type.equals("App") ? Services.USER_IMAGES + Profile_Image : Profile_Image;
                Glide.with(this)
                        .load(url)
                        .thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);
                try {
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    dropLatLng = new LatLng(Double.valueOf(Drop_Latitude), Double.valueOf(Drop_Longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    addMarker(new LatLng(Double.valueOf(Last_Latitude), Double.valueOf(Last_Longitude)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                addMarker(pickLatLng, true);
                addMarker(dropLatLng, false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Replaces the driver marker and centres the camera on it. Below zoom 17 it zooms in to 17;
     * otherwise it keeps the current zoom, so zoom 12 becomes 17 while 19 stays 19.
     */
    private void addMarker(LatLng latLng) {
        if (driverMarker != null) {
            driverMarker.remove();
        }
        driverMarker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .draggable(false)
                .title("Driver Location")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker_black)));
        if (mMap.getCameraPosition().zoom < 17) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }else {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(mMap.getCameraPosition().zoom).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // Remembers the position that was just drawn for the driver marker.
        pastCurrLatLng = latLng;
    }

    /**
     * A null position is ignored. Otherwise the matching field is overwritten and a pickup or
     * destination marker with its own icon is added.
     */
    public void addMarker(LatLng latLng, boolean isPick) {
        if (latLng != null) {
            if (isPick) {
                pickLatLng = latLng;
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Pickup Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
            } else {
                dropLatLng = latLng;
                mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .draggable(false)
                        .title("Destination Location")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
            }
        }
    }
}
