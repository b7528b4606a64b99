/*
 * Shows a passenger's screen for an accepted trip: a map with pick-up and driver markers, the
 * assigned person's name, rating, vehicle, trip type and phone, and buttons to cancel or call. Two
 * intent extras decide which endpoint is polled: when Request_Id is "0" the share-request endpoint
 * is used, otherwise the plain-request one, once at start and then every 30 seconds through
 * handler and runnable. Each response refills the views and redraws the map through putPickMarker,
 * which then calls putDriverMarker. A receiver registered between onResume and onPause turns
 * pushes into an arrival popup or a move to MainActivity or MeterPassengerActivity. The call icon
 * looks up the other user's QuickBlox account, then opens an audio session, sends a push and
 * starts CallActivity.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.beltelio.hbs.Helpers.MapUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.PermissionCheck;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.QB.CallActivity;
import com.beltelio.hbs.QB.CallService;
import com.beltelio.hbs.QB.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements ConnectionCallbacks so that buildGoogleApiClient can register this activity as the
 * client's connection listener.
 */
public class TripPassengerActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks {

    SupportMapFragment mapFragment;
    GoogleMap mMap;

    TextView tvName, tvInfo, tvStatus, tvTripType;
    ImageView ivCall, ivUser, ivVehicle;

    LatLng pickLatLng;
    TextView tvMobile, tvRate;
    CustomRatingBar customRating;
    Button btnCancel;

    /**
     * Trip identifiers from the launching intent; the code treats the one equal to "0" as absent,
     * so a plain trip has Share_Request_Id "0" and a share trip has Request_Id "0".
     */
    String Request_Id, Share_Request_Id;

    /**
     * Rebuilt from every poll response and read by putDriverMarker; null until the first
     * successful response.
     */
    LatLng driverLatLng;
    Marker driverMarker;
    Marker pickMarker;

    /**
     * Starts at "0" so the call icon refuses to call until a response has set the other user's id.
     */
    String Call_User_Id = "0";
    private ProgressDialog progressDialog;

    /**
     * Created on the main thread in a field initializer, so posted runnables run on the UI thread
     * and may touch views directly.
     */
    final Handler handler = new Handler();
    Runnable runnable;
    /**
     * Delay between polls: 30000 ms is 30 seconds, so with an immediate first fetch requests go
     * out at about 0 s, 30 s, 60 s and so on.
     */
    int GET_GPS_GAP_MILLIS = 30000;

    GoogleApiClient mGoogleApiClient;
    /**
     * Request code handed to startResolutionForResult when the location settings dialog is shown.
     */
    private final int REQUEST_LOCATION = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_passenger);

        Request_Id = getIntent().getStringExtra("Request_Id");
        Share_Request_Id = getIntent().getStringExtra("Share_Request_Id");

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        tvName = (TextView) findViewById(R.id.tvName);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        ivCall = (ImageView) findViewById(R.id.ivCall);
        ivUser = (ImageView) findViewById(R.id.ivUser);
        ivVehicle = (ImageView) findViewById(R.id.ivVehicle);
        tvTripType = (TextView) findViewById(R.id.tvTripType);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        tvRate = (TextView) findViewById(R.id.tvRate);
        customRating = (CustomRatingBar) findViewById(R.id.customRating);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvStatus = (TextView) findViewById(R.id.tvStatus);

        tvStatus.setText(getResources().getText(R.string.arriving));

        // The Google API client, and with it the GPS check, is set up only after the map is ready
        // and, on Android 6.0 or later, only if fine location is already granted; otherwise no
        // location settings prompt appears.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // 100 is above any zoom level the map supports, so in effect no upper zoom limit is
            // set.
            mMap.setMaxZoomPreference(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(TripPassengerActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    buildGoogleApiClient();
                }
            } else {
                buildGoogleApiClient();
            }
        });

        // CancelActivity always gets one real id and "0" for the other, matching the same "0 means
        // absent" convention used here.
        btnCancel.setOnClickListener(view -> {
            if (!Request_Id.equals("0")) {
                Intent intent = new Intent(TripPassengerActivity.this, CancelActivity.class);
                intent.putExtra("Request_Id", Request_Id);
                intent.putExtra("Share_Request_Id", "0");
                startActivity(intent);
            } else {
                Intent intent = new Intent(TripPassengerActivity.this, CancelActivity.class);
                intent.putExtra("Request_Id", "0");
                intent.putExtra("Share_Request_Id", Share_Request_Id);
                startActivity(intent);
            }
        });

        // Not cancelable so the user cannot dismiss it while the QuickBlox lookup runs; both
        // callbacks of startLoadUsers dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Blocks calling oneself by comparing with the stored user id, and treats "" or "0" as the
        // id not having been loaded yet.
        ivCall.setOnClickListener(view -> {
            String MyUserId = new SharedPrefs(TripPassengerActivity.this).getUserId();
            if (Call_User_Id.equals(MyUserId)) {
                Toast.makeText(TripPassengerActivity.this, "You cant call your self", Toast.LENGTH_LONG).show();
            } else {
                if (!Call_User_Id.equals("") && !Call_User_Id.equals("0")) {
                    startLoadUsers(Call_User_Id);
                } else {
                    Toast.makeText(TripPassengerActivity.this, "You cant call", Toast.LENGTH_LONG).show();
                }
            }
        });

        callMethod();
    }

    /**
     * Starts the polling loop and fetches once right away, so the screen fills without waiting the
     * first 30 seconds.
     */
    void callMethod() {
        // Reload the request every GET_GPS_GAP_MILLIS
        runnable = new Runnable() {
            @Override
            public void run() {
                // Same choice as in onCreate: Request_Id "0" selects the share endpoint.
                if (!Request_Id.equals("0")) {
                    getSingleRequest();
                } else {
                    getSingleShareRequest();
                }
                // The runnable reposts itself, so the loop keeps running until onDestroy removes
                // it.
                handler.postDelayed(this, GET_GPS_GAP_MILLIS);
            }
        };

        // Schedules only the first repeat; the direct call below is the immediate fetch.
        handler.postDelayed(runnable, GET_GPS_GAP_MILLIS);
        if (!Request_Id.equals("0")) {
            getSingleRequest();
        } else {
            getSingleShareRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; pushes arriving while paused are not handled
        // by this screen.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the loop; without it polling would continue and keep
        // the destroyed activity referenced.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The action string must match exactly, spelling included, the one used by whatever sends
        // these broadcasts.
        IntentFilter in = new IntentFilter("messageBrodCast");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, fcmReceiver, in, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the push payload: Id carries the ride or share meter id for start events, Type
            // selects the handling, msg and title are shown to the user.
            Bundle extras = intent.getExtras();
            String ReceivedId = extras.getString("Id");
            String ReceivedType = extras.getString("Type");
            String Message = extras.getString("msg");
            String Title = extras.getString("title");
            // Arrival is handled for both trip kinds, before the branch on trip kind, and only
            // updates the status and shows a popup.
            if (ReceivedType.equals("Driver_Arrival")) {
                showNormalPopup(Title, Message);
                tvStatus.setText(getResources().getString(R.string.arrived));
            }
            // Share_Request_Id "0" marks a plain trip, which reacts only to Request_Reject and
            // Meter_Start; a share trip reacts only to the Share_ prefixed types, and types from
            // the other family are ignored.
            if (Share_Request_Id.equals("0")) {
                if (ReceivedType.equals("Request_Reject")) {
                    Toast.makeText(TripPassengerActivity.this, Message, Toast.LENGTH_LONG).show();
                    Intent i = new Intent(context, MainActivity.class);
                    // These flags clear the task so MainActivity becomes the only screen and back
                    // does not return to this trip.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    finish();
                } else if (ReceivedType.equals("Meter_Start")) {
                    Intent i = new Intent(context, MeterPassengerActivity.class);
                    // MeterPassengerActivity receives one real id and "0" for the other, here
                    // Ride_Id from the push and Share_Meter_Id "0".
                    i.putExtra("Ride_Id", ReceivedId);
                    i.putExtra("Share_Meter_Id", "0");
                    context.startActivity(i);
                    finish();
                }
            } else {
                if (ReceivedType.equals("Share_Request_Reject")) {
                    Toast.makeText(TripPassengerActivity.this, Message, Toast.LENGTH_LONG).show();
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                    finish();
                } else if (ReceivedType.equals("Share_Meter_Start")) {
                    Intent i = new Intent(context, MeterPassengerActivity.class);
                    // Mirror of the plain case: the pushed id goes in Share_Meter_Id and Ride_Id
                    // is "0".
                    i.putExtra("Share_Meter_Id", ReceivedId);
                    i.putExtra("Ride_Id", "0");
                    context.startActivity(i);
                    finish();
                }
            }
        }
    };


    /**
     * Back always leads to a fresh MainActivity with the task cleared instead of the previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Connects the client and then checks GPS straight away; gps does not wait for onConnected,
     * and enableLoc calls connect again before using the client.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * If reading the provider state throws, gps_enabled stays false and the settings prompt path
     * is taken as if GPS were off.
     */
    public void gps() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!gps_enabled) {
            enableLoc();
        }
    }

    /**
     * Asks Play services whether the current settings satisfy a high accuracy request with a 30 s
     * interval and 5 s fastest interval; setAlwaysShow asks for the enable-location dialog to be
     * offered.
     */
    private void enableLoc() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();
                // Ask the user to turn on location when the settings can be resolved
                if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    try {

                        status.startResolutionForResult(
                                TripPassengerActivity.this, REQUEST_LOCATION);

                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            });
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Polls one plain request with time and ride checks; Status "2" means a ride has started and
     * moves to the meter screen, Status "1" refreshes the views and map, and any other status
     * changes nothing.
     */
    public void getSingleRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Request_Id", Request_Id);
        params.put("Require_Time", "Yes");
        params.put("Check_Ride", "Yes");
        params.put("Category", new SharedPrefs(TripPassengerActivity.this).getUserType());
        // The callback gets the response body as a string; any JSON, number or view error is
        // caught and printed, leaving whatever the previous poll displayed.
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(TripPassengerActivity.this, Services.GET_SINGLE_REQUEST, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                String Status = object.getString("Status");
                if (Status.equals("2")) {
                    String Ride_Id = object.getString("Ride_Id");
                    Intent i = new Intent(TripPassengerActivity.this, MeterPassengerActivity.class);
                    i.putExtra("Ride_Id", Ride_Id);
                    i.putExtra("Share_Meter_Id", "0");
                    startActivity(i);
                    // After finish the method still tests Status "1", but a response with Status
                    // "2" cannot also match it.
                    finish();
                }
                if (Status.equals("1")) {
                    JSONObject jsonObject = object.getJSONObject("Request");
                    String Pick_Latitude = jsonObject.getString("Pick_Latitude");
                    String Pick_Longitude = jsonObject.getString("Pick_Longitude");
                    String User_Name = jsonObject.getString("User_Name");
                    String Profile_Image = jsonObject.getString("Profile_Image");
                    String Login_Type = jsonObject.getString("Login_Type");
                    String User_Mobile = jsonObject.getString("Mobile_No");
                    String Trip_Mode = jsonObject.getString("Trip_Mode");
                    String Car_Image = jsonObject.getString("Car_Image");
                    String Vehicle_Reg_Number = jsonObject.getString("Vehicle_Reg_Number");
                    String Vehicle_Brand = jsonObject.getString("Vehicle_Brand");
                    String Brand_Model = jsonObject.getString("Brand_Model");
                    String Rate = jsonObject.getString("Rate");
                    String Latitude = jsonObject.getString("Latitude");
                    String Longitude = jsonObject.getString("Longitude");
                    String Time = jsonObject.getString("Time");
                    String User_Id = jsonObject.getString("User_Id");

                    tvRate.setText(Rate);
                    // Refreshed on every poll, so the call icon always targets the user id from
                    // the latest response.
                    Call_User_Id = User_Id;
                    // Rate is parsed as a float, e.g. "4.5" gives 4.5f; a non-numeric value throws
                    // and the catch skips every later update in this response.
                    customRating.setScore(Float.parseFloat(Rate));
                    tvMobile.setText(User_Mobile);
                    tvName.setText(User_Name);
                    tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                    String tripType = "";
                    // Maps Trip_Mode "1" to Taxi, "2" to Share and "3" to both; any other value
                    // leaves the label empty.
                    if (Trip_Mode.equals("1")) {
                        tripType = "Taxi";
                    }
                    if (Trip_Mode.equals("2")) {
                        tripType = "Share";
                    }
                    if (Trip_Mode.equals("3")) {
                        tripType = "Taxi + Share";
                    }
                    tvTripType.setText(tripType);

                    // The listener is replaced on each poll so it captures the latest mobile
                    // number.
                    tvMobile.setOnClickListener(view -> {
                        PermissionCheck permissionCheck = new PermissionCheck(TripPassengerActivity.this, "CALL");
                        // The dialer is opened only when PermissionCheck for "CALL" reports
                        // success.
                        if (permissionCheck.checkPermission()) {

                            if (User_Mobile.equals("")) {
                                Toast.makeText(TripPassengerActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                            } else {
                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still places the call.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + User_Mobile));
                                try {
                                    startActivity(callIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(TripPassengerActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    // For Login_Type "App" the image field is a file name joined to the
                    // USER_IMAGES base; for other login types the field is used unchanged.
                    if (Login_Type.equals("App")) {
                        Profile_Image = Services.USER_IMAGES + Profile_Image;
                    }

                    // The bundled user icon is loaded as the thumbnail, so it shows until the
                    // profile image arrives; both are cropped to a circle.
                    Glide.with(TripPassengerActivity.this).load(Profile_Image).thumbnail(
                            Glide.with(TripPassengerActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);

                    Glide.with(TripPassengerActivity.this).load(Services.DRIVER_VEHICLE_IMAGES + Car_Image).apply(RequestOptions.circleCropTransform()).into(ivVehicle);
                    // Double.valueOf throws on a non-numeric coordinate, and the catch then leaves
                    // the map as it was.
                    pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                    driverLatLng = new LatLng(Double.valueOf(Latitude), Double.valueOf(Longitude));
                    // Redraws the whole map: pick-up marker labelled with Time, then the driver
                    // marker.
                    putPickMarker(Time);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Share-trip counterpart of getSingleRequest: it sends no Check_Ride and checks no Status, so
     * polling never leads to the meter screen; that move only comes from a Share_Meter_Start push.
     */
    public void getSingleShareRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Share_Request_Id", Share_Request_Id);
        params.put("Require_Time", "Yes");
        params.put("Category", new SharedPrefs(TripPassengerActivity.this).getUserType());

        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(TripPassengerActivity.this, Services.GET_SINGLE_SHARE_REQUEST, params, true, response -> {
            try {
                JSONObject object = new JSONObject(response);
                // Reads the Request object without a status check; if it is missing the
                // getJSONObject call throws and nothing is updated.
                JSONObject jsonObject = object.getJSONObject("Request");
                String Pick_Latitude = jsonObject.getString("Pick_Latitude");
                String Pick_Longitude = jsonObject.getString("Pick_Longitude");
                String User_Name = jsonObject.getString("User_Name");
                String Profile_Image = jsonObject.getString("Profile_Image");
                String Login_Type = jsonObject.getString("Login_Type");
                String User_Mobile = jsonObject.getString("Mobile_No");
                String Trip_Mode = jsonObject.getString("Trip_Mode");
                String Car_Image = jsonObject.getString("Car_Image");
                String Vehicle_Reg_Number = jsonObject.getString("Vehicle_Reg_Number");
                String Vehicle_Brand = jsonObject.getString("Vehicle_Brand");
                String Brand_Model = jsonObject.getString("Brand_Model");
                String Rate = jsonObject.getString("Rate");
                String Latitude = jsonObject.getString("Latitude");
                String Longitude = jsonObject.getString("Longitude");
                String Time = jsonObject.getString("Time");

                String User_Id = jsonObject.getString("User_Id");

                tvRate.setText(Rate);
                Call_User_Id = User_Id;
                customRating.setScore(Float.parseFloat(Rate));
                tvMobile.setText(User_Mobile);
                tvName.setText(User_Name);
                tvInfo.setText(Brand_Model + "-" + Vehicle_Reg_Number + "-" + Vehicle_Brand);
                String tripType = "";
                if (Trip_Mode.equals("1")) {
                    tripType = "Taxi";
                }
                if (Trip_Mode.equals("2")) {
                    tripType = "Share";
                }
                if (Trip_Mode.equals("3")) {
                    tripType = "Taxi + Share";
                }
                tvTripType.setText(tripType);

                if (Login_Type.equals("App")) {
                    Profile_Image = Services.USER_IMAGES + Profile_Image;
                }

                Glide.with(TripPassengerActivity.this).load(Profile_Image).thumbnail(
                        Glide.with(TripPassengerActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);

                Glide.with(TripPassengerActivity.this).load(Services.DRIVER_VEHICLE_IMAGES + Car_Image).apply(RequestOptions.circleCropTransform()).into(ivVehicle);
                pickLatLng = new LatLng(Double.valueOf(Pick_Latitude), Double.valueOf(Pick_Longitude));
                driverLatLng = new LatLng(Double.valueOf(Latitude), Double.valueOf(Longitude));
                // Markers are drawn before the mobile listener is set, so a map error here also
                // leaves the previous listener in place.
                putPickMarker(Time);

                tvMobile.setOnClickListener(view -> {
                    PermissionCheck permissionCheck = new PermissionCheck(TripPassengerActivity.this, "CALL");
                    if (permissionCheck.checkPermission()) {

                        if (User_Mobile.equals("")) {
                            Toast.makeText(TripPassengerActivity.this, "Mobile number not available", Toast.LENGTH_LONG).show();
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + User_Mobile));
                            try {
                                startActivity(callIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(TripPassengerActivity.this, "Please provide permission", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Replaces the driver marker at driverLatLng; the camera moves only when zoomed out below 15,
     * e.g. zoom 12 animates to 15 on the driver, while zoom 17 keeps the user's view.
     */
    public void putDriverMarker() {
        if (driverLatLng != null) {
            if (driverMarker != null) {
                driverMarker.remove();
            }
            driverMarker = mMap.addMarker(new MarkerOptions()
                    .position(driverLatLng)
                    .title("Driver Location")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker)));
            // Zoom is only raised to 15, never lowered.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(driverLatLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }
        }

    }

    /**
     * Clears the map and draws the pick-up marker with the Time text on its icon, then the driver
     * marker; does nothing until a response has set pickLatLng.
     */
    public void putPickMarker(String Time) {
        if (pickLatLng != null) {
            // clear removes every marker and shape, so each poll starts from an empty map and old
            // markers never pile up.
            mMap.clear();
            // The marker icon is built by MapUtils from ic_time_marker and the Time string from
            // the response.
            Bitmap bitmap = new MapUtils(TripPassengerActivity.this).GetBitmapMarker(R.drawable.ic_time_marker, Time);
            if (pickMarker != null) {
                pickMarker.remove();
            }
            pickMarker = mMap.addMarker(new MarkerOptions()
                    .position(pickLatLng)
                    .title("Pick Location")
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            // Same zoom rule as for the driver: below 15 the camera centers on the pick-up point,
            // otherwise it is left alone.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(pickLatLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }
            putDriverMarker();
        }

    }


    /**
     * Restarts CallService with the stored QuickBlox user when one is saved, as a way to log back
     * into chat.
     */
    private void tryReLoginToChat() {
        SharedPrefs sharedPrefs = new SharedPrefs(TripPassengerActivity.this);
        if (sharedPrefs.hasQbUser()) {
            CallService.start(TripPassengerActivity.this, sharedPrefs.getQbUser());
        }
    }

    /**
     * Collects the QuickBlox ids of the given users; an empty collection gives an empty list.
     */
    private ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                opponentsIds.add(user.getId());
            }
        }
        return opponentsIds;
    }

    /**
     * Builds the opponent list from getAllUsers in SharedPrefs, which startLoadUsers fills with
     * saveUser just before calling this.
     */
    private void startCall(String User_Id) {
        Log.d("Main", "startCall()");
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(TripPassengerActivity.this).getAllUsers());
        QBRTCTypes.QBConferenceType conferenceType;
        conferenceType = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        // Audio only: the session is created with the audio conference type chosen above.
        QBRTCSession newQbRtcSession = QBRTCClient.getInstance(this).createNewSessionWithOpponents(opponentsIds, conferenceType);
        // The new session is registered as current before CallActivity starts.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);
        // Sends the push through the app server before the call screen opens.
        sendPush(User_Id);
        CallActivity.start(TripPassengerActivity.this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }

    /**
     * When chat is disconnected it warns, starts a re-login and returns false, so the user has to
     * tap call again once connected.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Posts User_Id to the push endpoint; the response is only logged and does not affect the call
     * flow.
     */
    private void sendPush(String User_Id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", User_Id);
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(TripPassengerActivity.this, Services.SEND_PUSH, params, true, response -> {
            try {
                Log.e("res_Push", response + "_");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uses the app user id as the QuickBlox login; on success it stores the fetched user and
     * starts a call if chat is logged in, on error it shows the exception message.
     */
    private void startLoadUsers(String User_Id) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        QBUsers.getUserByLogin(User_Id).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The stored data is cleared and the fetched user saved before the null check, so
                // startCall sees this user in getAllUsers.
                new SharedPrefs(TripPassengerActivity.this).clearDB();
                new SharedPrefs(TripPassengerActivity.this).saveUser(qbUser);

                if (qbUser != null) {
                    if (isLoggedInChat()) {
                        startCall(User_Id);
                    }
                    PermissionCheck permissionCheck = new PermissionCheck(TripPassengerActivity.this, "ALL");
                } else {
                    Toast.makeText(TripPassengerActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(TripPassengerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the pushed title and message in a custom dialog; the transparent window background
     * lets the layout's own shape show, and it closes on OK, back or a touch outside.
     */
    private void showNormalPopup(String Title, String Message) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_normal, null);
        final Dialog dialog = new Dialog(TripPassengerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getWindow is called after construction and before show, when the dialog already has its
        // window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setContentView(layout);

        TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) layout.findViewById(R.id.tvMsg);
        View btnOK = layout.findViewById(R.id.btnOK);

        btnOK.setOnClickListener(view -> dialog.dismiss());

        tvTitle.setText(Title);
        tvMsg.setText(Message);

        dialog.show();

    }

}
