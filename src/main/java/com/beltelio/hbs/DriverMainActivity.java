/*
 * Runs the driver's home screen. It shows the map with the driver's live position, the online,
 * trip-mode and DT controls, and popups for incoming ride and share requests that arrive by
 * broadcast or launch extras. Start-up chains server calls in a fixed order: getUserProfile fills
 * the profile and controls, its finally block calls getPending, and getPending's finally block
 * calls checkFinance. Pending-ride handling ends in updateGps, which posts the position and starts
 * the UpdateGps foreground service. Location flows from the map callback into a GoogleApiClient
 * whose updates move the marker and feed updateGps, while the activity also signs the driver up or
 * in to QuickBlox for voice calls, with the login result returned through onActivityResult.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.beltelio.hbs.Adapters.BottomAdapterDriver;
import com.beltelio.hbs.Adapters.DrawerAdapter;
import com.beltelio.hbs.Adapters.DriverHomeAdapter;
import com.beltelio.hbs.BackServices.UpdateGps;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.PermissionCheck;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.QB.CallActivity;
import com.beltelio.hbs.QB.CallService;
import com.beltelio.hbs.QB.QBResRequestExecutor;
import com.beltelio.hbs.QB.WebRtcSessionManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.model.QBUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as both the GoogleApiClient connection listener and the fused-location listener, so
 * buildGoogleApiClient and onConnected pass this instance to the location API.
 */
public class DriverMainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        LocationListener {
    /**
     * User type read from SharedPrefs in onCreate; every request below sends "Driver" in place of
     * "Staff_Driver" and the stored value itself otherwise.
     */
    String category;
    DrawerLayout drawer;
    LinearLayout layoutDrawer;
    RecyclerView rvNavDrawer;
    TextView tvUserEmail, tvUserName;
    ImageView ivUser, ivBlockInfo, ivOnlineOffline, ivRide, ivShareRequest, ivPendingRequest, ivUpdate;
    CheckBox cbStatus, cbDt;
    TextView tvBackStatus;
    Spinner spHome;
    /**
     * Auto-dismiss delay for a normal request popup, set in onCreate from stored seconds; a stored
     * "30" becomes 30000 ms, and an empty setting becomes 0.
     */
    int ALERT_GAP_MILLIS = 0;
    /**
     * Same delay for share request popups, read from the separate share setting.
     */
    int ALERT_GAP_MILLIS_SHARE = 0;
    /**
     * Request code passed to startResolutionForResult when the settings check in enableLoc needs
     * the user to turn location on.
     */
    private final int REQUEST_LOCATION = 10001;
    /**
     * Auto-dismiss task of the most recently shown request popup; callMethod replaces it for each
     * popup, so removeCallbacks(runnable) reaches only that latest task.
     */
    Runnable runnable;
    /**
     * FCM token filled asynchronously by getKey and sent as Token by getUserProfile; requests made
     * before the token arrives carry the initial value.
     */
    String Device_Key = "";
    Button btnRoadHire;
    /**
     * True while getUserProfile is loading, so the status checkbox and trip-mode spinner listeners
     * ignore the values the profile reply sets and do not send them back to the server.
     */
    boolean isFirst = true;
    /**
     * Share ride id from the last share request fetched by getSingleShareRequest; getPending works
     * with its own local variable of the same name.
     */
    String Share_Ride_Id = "0";
    LinearLayout layoutHelp, layoutDt;
    ImageView ivDt;
    ImageView ivRequest;
    /**
     * Handles in-app broadcasts with action messageBrodCast while the activity is resumed; the
     * Type extra picks a normal request popup, a share request popup or the message screen, and Id
     * names the request.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String Id = bundle.getString("Id");
            String Type = bundle.getString("Type");
            if (Type.equals("New_Request")) {
                getSingleRequest(Id);
            }
            if (Type.equals("New_Share_Request")) {
                getSingleShareRequest(Id);
            }
            if (Type.equals("Admin_Msg")) {
                Intent intent1 = new Intent(DriverMainActivity.this, MessageActivity.class);
                startActivity(intent1);
            }
        }
    };
    /**
     * Main-thread handler created with the activity; callMethod posts each popup's auto-dismiss
     * task here and the share status callback removes it.
     */
    final Handler handler = new Handler();
    /**
     * Set once the first updateGps reply arrives; until then every fix in onLocationChanged
     * triggers another updateGps.
     */
    private boolean isUpdate = false;
    /**
     * True when the launch intent's Type is QB_Call (see initFields and start); a successful voice
     * sign-in then moves straight on to CallActivity.
     */
    public boolean isRunForCall = false;
    /**
     * Compared against resultCode in onActivityResult; startLoginService also uses it as the
     * request code of the PendingIntent handed to CallService.
     */
    int EXTRA_LOGIN_RESULT_CODE = 1002;
    Button  btnAdd;

    /**
     * Builds the screen, handles any request or message carried by the launch intent, and starts
     * the start-up chain: getUserProfile, the map callback that builds the location client, the
     * version check, the token fetch and the overlay check with its tracking service restart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_main);
        // Keeps the display on while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPrefs sharedPrefs = new SharedPrefs(this);
        category = sharedPrefs.getUserType();

        // Launch extras mirror the broadcast handled by fcmReceiver; when Type is absent
        // getStringExtra returns null, equals throws and the catch skips all three branches.
        // start() passes Type "QB_Call" or "" with Id "0", which match none of them.
        try {
            String Id = getIntent().getStringExtra("Id");
            String Type = getIntent().getStringExtra("Type");
            if (Type.equals("New_Request")) {
                getSingleRequest(Id);
            }
            if (Type.equals("New_Share_Request")) {
                getSingleShareRequest(Id);
            }
            if (Type.equals("Admin_Msg")) {
                Intent intent1 = new Intent(DriverMainActivity.this, MessageActivity.class);
                startActivity(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new PermissionCheck(this, "ALL");

        String alert_Gap = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds");
        String alert_Gap_share = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds_Share");
        // An unset gap is treated as zero seconds so that parseInt never receives an empty string.
        if (alert_Gap.equals("")) {
            alert_Gap = "0";
        }
        if (alert_Gap_share.equals("")) {
            alert_Gap_share = "0";
        }
        // Seconds to milliseconds for Handler.postDelayed, so "15" becomes 15000.
        ALERT_GAP_MILLIS = Integer.parseInt(alert_Gap);
        ALERT_GAP_MILLIS = ALERT_GAP_MILLIS * 1000;

        ALERT_GAP_MILLIS_SHARE = Integer.parseInt(alert_Gap_share);
        ALERT_GAP_MILLIS_SHARE = ALERT_GAP_MILLIS_SHARE * 1000;
        drawer = findViewById(R.id.drawer_layout);
        layoutDrawer = findViewById(R.id.layoutDrawer);
        rvNavDrawer = findViewById(R.id.rvNavDrawer);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvUserName = findViewById(R.id.tvUserName);
        ivUser = findViewById(R.id.ivUser);
        cbStatus = findViewById(R.id.cbStatus);
        cbDt = findViewById(R.id.cbDt);
        tvBackStatus = findViewById(R.id.tvBackStatus);
        spHome = findViewById(R.id.spHome);
        btnRoadHire = findViewById(R.id.btnRoadHire);
        layoutHelp = findViewById(R.id.layoutHelp);
        ivRequest = findViewById(R.id.ivRequest);

        ivRide = findViewById(R.id.ivRide);
        layoutDt = findViewById(R.id.layoutDt);
        ivDt = findViewById(R.id.ivDt);
        ivOnlineOffline = findViewById(R.id.ivOnlineOffline);
        ivShareRequest = findViewById(R.id.ivShareRequest);
        ivPendingRequest = findViewById(R.id.ivPendingRequest);
        ivBlockInfo = findViewById(R.id.ivBlockInfo);
        ivUpdate = findViewById(R.id.ivUpdate);
        btnCheck = findViewById(R.id.btnCheck);
        btnAdd = findViewById(R.id.btnAdd);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Both finance buttons start hidden; checkFinance later decides whether btnCheck appears.
        btnCheck.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);

        btnAdd.setOnClickListener(view -> {
            showAddWallet();
        });

        // Must exist before signinQuickblocks runs, since every sign-up, sign-in and delete call
        // goes through it.
        requestExecutor = new QBResRequestExecutor();

        // Reads isRunForCall and the stored QuickBlox user before sign-in starts, because
        // signInCreatedUser and loginToChat branch on isRunForCall.
        initFields();

        runOnUiThread(this::signinQuickblocks);

        // Tapping the status icon retries the QuickBlox sign-in only while isOnlineStatus is
        // false; once signed in the tap does nothing.
        ivOnlineOffline.setOnClickListener(view -> {
            if (!isOnlineStatus) {
                signinQuickblocks();
            }
        });

        rvNavDrawer.setHasFixedSize(true);
        rvNavDrawer.setLayoutManager(new LinearLayoutManager(this));
        rvNavDrawer.setAdapter(new DrawerAdapter(this, drawer, true));

        layoutDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DriverMainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });


        // A user toggle changes the label and background colour at once and reports Is_Online as
        // "1" or "0" through updateDriverHome; the server reply does not touch the checkbox
        // afterwards.
        cbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!isFirst) {
                    if (b) {
                        cbStatus.setText(getString(R.string.online) + "  ");
                        tvBackStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        cbStatus.setText(getString(R.string.offline) + "  ");
                        tvBackStatus.setBackgroundColor(getResources().getColor(R.color.red));
                    }
                    String status;
                    if (b)
                        status = "1";
                    else
                        status = "0";
                    updateDriverHome("Is_Online", status);
                }
            }
        });
        // DT controls are hidden for staff drivers and shown for every other user type.
        if (new SharedPrefs(this).getUserType().equals("Staff_Driver")) {
            layoutDt.setVisibility(View.GONE);
        } else {
            layoutDt.setVisibility(View.VISIBLE);
        }
        // A checked DT is switched off directly; an unchecked DT opens DtSelectActivity and is
        // switched on only from its result in onActivityResult.
        layoutDt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbDt.isChecked()) {
                    updateDriverDT("0", "", "", "");
                } else {
                    Intent intent = new Intent(DriverMainActivity.this, DtSelectActivity.class);
                    startActivityForResult(intent, OPEN_DT);
                }
            }
        });

        // The location client is built only inside onMapReady, after mMap is assigned, so
        // onLocationChanged can use mMap without a null check.
        getUserProfile();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMaxZoomPreference(100.0f);
                // On API 23 and later the client is built here only when fine location is already
                // granted; earlier versions build it unconditionally.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(DriverMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                    }
                } else {
                    buildGoogleApiClient();
                }
            }
        });
        // The token fetch starts after the first getUserProfile call, so that request goes out
        // before getKey's listener can fill Device_Key.
        checkVersion();
        getKey();
        canOverlay();
    }

    /**
     * Dispatches results by request code: the overlay settings screen re-runs canOverlay, a
     * successful payment records the top-up, and DtSelectActivity turns DT on or off; the
     * QuickBlox login result is recognised by resultCode instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the overlay settings screen checks again, so canOverlay keeps reopening
        // it until the permission is granted.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            canOverlay();
        }
        // 11010 is the request code payNow uses for PaymentActivity; the top-up is recorded only
        // when the payment screen returns RESULT_OK with Success true.
        if(requestCode == 11010){
            if(resultCode == RESULT_OK){
                if(data.getBooleanExtra("Success",false)){
                    String paymentNo = data.getStringExtra("PaymentNo");
                    String Total_Amount = data.getStringExtra("Amount");
                    addMoney(paymentNo,Total_Amount);
                }
            }
        }
        if (requestCode == OPEN_DT) {
            if (resultCode == RESULT_OK) {
                String DT_GPS_Text = data.getStringExtra("DT_GPS_Text");
                LatLng latLng = data.getParcelableExtra("DT_GPS");
                // No location chosen in DtSelectActivity is sent as DT off with empty coordinates
                // and text.
                if (latLng == null) {
                    updateDriverDT("0", "", "", "");
                } else {
                    updateDriverDT("1", String.valueOf(latLng.latitude), String.valueOf(latLng.longitude), DT_GPS_Text);
                }
            }
        }

        // Checked for every request code; login_result true saves the user kept by loginToChat and
        // signs it in without deleting, anything else only refreshes the status icon.
        if (resultCode == EXTRA_LOGIN_RESULT_CODE) {
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            if (isLoginSuccess) {
                new SharedPrefs(this).saveUserData(userForSave);
                signInCreatedUser(userForSave, false);

            } else {
                setOfflineStatusMenuIcon();
            }
        }
    }

    /**
     * Stops the fused location updates this activity registered on mGoogleApiClient.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationActivity.stopLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * fcmReceiver is registered only between onResume and onPause, so request broadcasts are
     * handled only while this screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered as not exported, so only broadcasts from within the app reach fcmReceiver.
        ContextCompat.registerReceiver(this, fcmReceiver, new IntentFilter("messageBrodCast"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The bottom bar is rebuilt on each resume, which also re-reads the user type.
        setBottomLayout(this);
        // With no fix yet, an existing client is rebuilt; the first client still comes only from
        // onMapReady.
        if (currentLatLng == null) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (mGoogleApiClient != null) {
                        buildGoogleApiClient();
                    }
                }
            } else {
                if (mGoogleApiClient != null) {
                    buildGoogleApiClient();
                }
            }
        }

    }

    /**
     * Driver accounts get a four-column bottom menu from BottomAdapterDriver; every other user
     * type gets the layoutDrawer1 bar, whose layoutDrawer2 item opens messages.
     */
    private void setBottomLayout(Context context) {
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        if (new SharedPrefs(context).getUserType().equals("Driver")) {
            findViewById(R.id.layoutDrawer1).setVisibility(View.GONE);
            rvBottom.setVisibility(View.VISIBLE);
            rvBottom.setHasFixedSize(true);
            rvBottom.setLayoutManager(new GridLayoutManager(context, 4));
            rvBottom.setNestedScrollingEnabled(false);
            BottomAdapterDriver bottomAdapterDriver = new BottomAdapterDriver(context, 0);
            rvBottom.setAdapter(bottomAdapterDriver);
            bottomAdapterDriver.setListener(new BottomAdapterDriver.OnBottomListener() {
                @Override
                public void OnBottomClick(int Position, boolean isStaff) {
                    if (isStaff) {
                        if (Position == 3) {
                            Intent intent = new Intent(context, MessageActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        if (Position == 0) {
                            getUserProfile();
                        } else if (Position == 1) {
                            Intent intent = new Intent(context, TripEarningActivity.class);
                            startActivity(intent);
                        } else if (Position == 2) {
                            Intent intent = new Intent(context, MessageActivity.class);
                            startActivity(intent);
                        } else if (Position == 3) {
                            Intent intent = new Intent(context, RatingActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });
        }else{
            findViewById(R.id.layoutDrawer1).setVisibility(View.VISIBLE);
            rvBottom.setVisibility(View.GONE);
            findViewById(R.id.layoutDrawer2).setOnClickListener(view-> {
                Intent intent = new Intent(context, MessageActivity.class);
                startActivity(intent);
            });
        }


    }

    /**
     * Fills the trip-mode spinner and selects the server's mode. Taxi is always item 0; share and
     * any are added only when Share_Status is "1", so the spinner holds one or three items.
     */
    public void setHomeType(String Type, String Share_Status) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("TRIP TYPE TAXI");
        if (Share_Status.equals("1")) {
            arrayList.add("TRIP TYPE SHARE");
            arrayList.add("TRIP TYPE ANY");
        }
        DriverHomeAdapter driverHomeAdapter = new DriverHomeAdapter(this, arrayList);
        spHome.setAdapter(driverHomeAdapter);
        spHome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0, 1 and 2 map to Trip_Mode codes "1", "2" and "3"; selections made
                // while isFirst is set come from the profile and are not sent.
                if (!isFirst) {
                    switch (i) {
                        case 0:
                            updateDriverHome("Trip_Mode", "1");
                            break;
                        case 1:
                            updateDriverHome("Trip_Mode", "2");
                            break;
                        case 2:
                            updateDriverHome("Trip_Mode", "3");
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Type "2" or "3" selects share or any only when those items exist; any other Type leaves
        // the adapter's first item selected. Without sharing, item 0 is selected whatever Type
        // says.
        if (Share_Status.equals("1")) {
            switch (Type) {
                case "1":
                    spHome.setSelection(0);
                    break;
                case "2":
                    spHome.setSelection(1);
                    break;
                case "3":
                    spHome.setSelection(2);
                    break;
            }
        } else {
            spHome.setSelection(0);

        }

    }

    // QUICK BLOX
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    /**
     * Runs the QuickBlox sign-up, sign-in and user deletion calls with callbacks.
     */
    protected QBResRequestExecutor requestExecutor;
    WebRtcSessionManager webRtcSessionManager;
    /**
     * User returned by sign-up, kept by loginToChat and saved and signed in when the login service
     * reports success.
     */
    QBUser userForSave;
    /**
     * Stored QuickBlox user read in initFields.
     */
    QBUser currentUser;


    /**
     * Synchronized so two callers cannot interleave disconnecting and replacing mGoogleApiClient.
     */
    private synchronized void buildGoogleApiClient() {
        // A client built again replaces the earlier one, which is disconnected first.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; location updates start in onConnected, while gps() checks at
        // once whether the GPS provider is on.
        mGoogleApiClient.connect();
        gps();
    }

    /**
     * Reads the GPS provider state; any exception counts as disabled, and a disabled provider
     * leads to enableLoc.
     */
    public void gps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean status;
        try {
            status = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        if (!status) {
            enableLoc();
        }
    }

    /**
     * Asks the settings API whether a high-accuracy request can be met; when the user must change
     * settings, the resolution dialog is shown with REQUEST_LOCATION. Other status codes, success
     * included, need no action here.
     */
    private void enableLoc() {
        if (mGoogleApiClient != null) {
            // connect() is called again here; the settings check below runs against this client.
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The 30 s interval and 5 s fastest interval only describe the request to the settings
            // check; no updates are received from this request.
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();

                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(DriverMainActivity.this, REQUEST_LOCATION);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }


            });
        }
    }

    /**
     * Runs when mGoogleApiClient connects and registers this activity for fused updates every 100
     * ms at balanced power accuracy; without fine location permission nothing is requested and
     * onLocationChanged never fires.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100)
                .setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Request location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
        }


    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    GoogleMap mMap;
    SupportMapFragment mapFragment;
    /**
     * Last known position; null until the first fix, and checked by updateGps, the road-hire
     * button and onResume.
     */
    LatLng currentLatLng;
    /**
     * Replaced by each buildGoogleApiClient call; null until the map is ready.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Each fix replaces the single driver marker, zooms in to 18 only when the camera is further
     * out, and calls updateGps until isUpdate is set. At zoom 15 the camera animates to the fix at
     * 18; at zoom 19 it is left as it is.
     */
    public void onLocationChanged(Location location) {
        location.setProvider("gps");
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Removing the old marker first keeps exactly one driver marker on the map.
        if (driverMarker != null) {
            driverMarker.remove();
        }
        driverMarker = mMap.addMarker(new MarkerOptions().position(currentLatLng).title("Your Location").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

        CameraPosition cameraPosition = mMap.getCameraPosition(); // get current camera position.

        if (cameraPosition.zoom < 18.0) {
            CameraPosition newCamPos = new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(18.0f)
                    .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos));
        }
        if (!isUpdate) {
            if (currentLatLng != null) {
                updateGps();
            }
        }
    }

    /**
     * Marker for the current fix; null until the first onLocationChanged.
     */
    Marker driverMarker;
    /**
     * Request code for DtSelectActivity.
     */
    int OPEN_DT = 2002;

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches the FCM token asynchronously; the listener is tied to this activity's lifecycle.
     */
    private void getKey() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String refreshedToken = instanceIdResult.getToken();
                Device_Key = refreshedToken;
                Log.e("key", Device_Key);
            }
        });

    }

    /**
     * Loads profile and vehicle state, updates the drawer header, status, DT and trip-mode
     * controls and the road-hire button, and in finally clears isFirst and calls getPending, so
     * the pending check runs even when the reply fails or has a Status other than "1".
     */
    public void getUserProfile() {
        isFirst = true;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        hashMap.put("Token", Device_Key);
        new AsyncTaskImage(this, Services.USER_PROFILE, hashMap, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        JSONObject User = jsonObject.getJSONObject("User");
                        String User_Name = User.getString("User_Name");
                        String Email = User.getString("Email_Id");
                        String Profile_Image = User.getString("Profile_Image");
                        String Commission_Block = User.getString("Commission_Block");
                        String Login_Type = User.getString("Login_Type");


                        String Road_Hire = User.getString("Road_Hire");
                        // Road_Hire is stored for getPending and resumeRide, which show the
                        // road-hire button only when it is "1".
                        new SharedPrefs(DriverMainActivity.this).setUserData("Road_Hire",Road_Hire);

                        tvUserEmail.setText(Email);
                        tvUserName.setText(User_Name);
                        if (Commission_Block.equals("1")) {
                            ivBlockInfo.setVisibility(View.VISIBLE);
                        } else {
                            ivBlockInfo.setVisibility(View.GONE);
                        }
                        String Commission_Block_Message = User.getString("Commission_Block_Message");
                        // The captured message is shown by the info icon; checkFinance may later
                        // change the icon's visibility but not this listener.
                        ivBlockInfo.setOnClickListener(v -> {
                            Services.showAlert(DriverMainActivity.this, Commission_Block_Message, "Commission Block");
                        });


                        // App logins carry a relative image name that needs the server's image
                        // path prepended; other login types are loaded as given.
                        if (Login_Type.equals("App")) {
                            Profile_Image = Services.USER_IMAGES + Profile_Image;
                        }
                        // Circle-cropped, with the default user icon shown until the image loads.
                        Glide.with(DriverMainActivity.this).load(Profile_Image).thumbnail(Glide.with(DriverMainActivity.this).load(R.drawable.ic_user_main)).apply(RequestOptions.circleCropTransform()).into(ivUser);


                        JSONObject Vehicle = jsonObject.getJSONObject("Vehicle");
                        String Is_Online = Vehicle.getString("Is_Online");
                        String Type = Vehicle.getString("Trip_Mode");
                        String DT_Active = Vehicle.getString("DT_Active");
                        String Share_Status = Vehicle.getString("Share_Status");
                        new SharedPrefs(DriverMainActivity.this).setUserData("User_Name", User_Name);

                        // Setting the checkbox here fires its listener, which skips the server
                        // update because isFirst is still true.
                        if (Is_Online.equals("1")) {
                            cbStatus.setText(getString(R.string.online) + "  ");
                            cbStatus.setChecked(true);
                            tvBackStatus.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            cbStatus.setText(getString(R.string.offline) + "  ");
                            cbStatus.setChecked(false);
                            tvBackStatus.setBackgroundColor(getResources().getColor(R.color.red));
                        }

                        cbDt.setChecked(DT_Active.equals("1"));
                        ivDt.setImageDrawable(DT_Active.equals("1") ? getResources().getDrawable(R.drawable.ic_status_on) : getResources().getDrawable(R.drawable.ic_status_off));

                        setHomeType(Type, Share_Status);
                        // Road hire needs no commission block and a known position; it opens
                        // MeterActivity as a new meter with request and ride ids "0" and the
                        // current position and geocoded address as pickup. checkFinance later sets
                        // a listener with the same rules, replacing this one.
                        btnRoadHire.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Commission_Block.equals("1")) {
                                    Toast.makeText(DriverMainActivity.this, "You are not allowed to use this service. Pls contact Admin. Tks", Toast.LENGTH_LONG).show();
                                } else if (currentLatLng == null) {
                                    Toast.makeText(DriverMainActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
                                } else {

                                    Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
                                    intent.putExtra("Request_Id", "0");
                                    intent.putExtra("Pick_Latitude", String.valueOf(currentLatLng.latitude));
                                    intent.putExtra("Pick_Longitude", String.valueOf(currentLatLng.longitude));
                                    intent.putExtra("Pick_Address", getAddressFromLatLng(currentLatLng));
                                    intent.putExtra("Pick_Location", currentLatLng);
                                    intent.putExtra("isMeterStart", false);
                                    intent.putExtra("Ride_Id", "0");
                                    startActivity(intent);
                                }
                            }
                        });


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isFirst = false;
                    getPending();
                }
            }
        });

    }

    final String getAddressFromLatLng(LatLng latLng) {
        String address = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> fromLocation = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop below adds
            // nothing and the result stays empty.
            int maxLine = fromLocation.get(0).getMaxAddressLineIndex();

            // One line "12 Main St" gives "12 Main St, locality, admin area, country-postal code".
            if (maxLine == 0) {
                address = fromLocation.get(0).getAddressLine(0) + ", " + fromLocation.get(0).getLocality() + ", " + fromLocation.get(0).getAdminArea() + ", " + fromLocation.get(0).getCountryName() + "-" + fromLocation.get(0).getPostalCode();
            } else {
                StringBuilder fullAdd = new StringBuilder();
                for (int i = 0; i <= maxLine; i++) {
                    fullAdd.append(fromLocation.get(0).getAddressLine(i));
                    // The separator goes between lines only, never after the last one.
                    if (i != fromLocation.get(0).getMaxAddressLineIndex()) {
                        fullAdd.append(", ");
                    }
                }
                address = fullAdd.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Sends one setting change (Update_Type "Is_Online" or "Trip_Mode" from this screen); the
     * reply is only logged and changes nothing on screen.
     */
    public void updateDriverHome(String type, String value) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Update_Type", type);
        hashMap.put("Value", value);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.DRIVER_HOME_UPDATE, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e("res_Update", jsonObject.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends the DT state; switching off passes "0" with empty coordinates and text. On Status "1"
     * the checkbox and icon show the requested state, otherwise the server message is shown and
     * both switch to off.
     */
    public void updateDriverDT(String DT_Active, String Lat, String Lng, String DT_GPS_Text) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("DT_Active", DT_Active);
        hashMap.put("DT_GPS_Longitude", Lng);
        hashMap.put("DT_GPS_Latitude", Lat);
        hashMap.put("DT_GPS_Text", DT_GPS_Text);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.DRIVER_DT_UPDATE, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Log.e("res_UpdateDT", jsonObject.toString());
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        cbDt.setChecked(DT_Active.equals("1"));
                        ivDt.setImageDrawable(DT_Active.equals("1") ? getResources().getDrawable(R.drawable.ic_status_on) : getResources().getDrawable(R.drawable.ic_status_off));
                    } else {
                        Toast.makeText(DriverMainActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                        cbDt.setChecked(false);
                        ivDt.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_off));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Fetches one ride request with time and driver-home details and opens its popup; the given id
     * becomes the popup's Request_Id and the share id is "0", which marks it as a normal request.
     */
    public void getSingleRequest(String Id) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Request_Id", Id);
        hashMap.put("Require_Time", "Yes");
        hashMap.put("Driver_Home", "Yes");
        hashMap.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, Services.GET_SINGLE_REQUEST, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        JSONObject Request = jsonObject.getJSONObject("Request");
                        String Drop_Locations = Request.getString("Drop_Locations");
                        String Pick_Locations = Request.getString("Pick_Locations");
                        String Distance = Request.getString("Distance");
                        String Time = Request.getString("Time");
                        String Home_Icon = Request.getString("Home_Icon");
                        String Trip_Display = Request.getString("Trip_Display");
                        String Corporate = Request.getString("Corporate");
                        showReqPopup(Home_Icon, Drop_Locations, Pick_Locations, Distance, Trip_Display, Time, Id, "0", Corporate);

                    } else {
                        Toast.makeText(DriverMainActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same for a share request: the popup gets Request_Id "0" plus the share id, so its buttons
     * and auto-dismiss delay take the share paths.
     */
    public void getSingleShareRequest(String Id) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Share_Request_Id", Id);
        hashMap.put("Require_Time", "Yes");
        hashMap.put("Driver_Home", "Yes");
        hashMap.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, Services.GET_SINGLE_SHARE_REQUEST, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        JSONObject Request = jsonObject.getJSONObject("Request");
                        String Drop_Locations = Request.getString("Drop_Locations");
                        String Pick_Locations = Request.getString("Pick_Locations");
                        String Distance = Request.getString("Distance");
                        String Time = Request.getString("Time");
                        String Home_Icon = Request.getString("Home_Icon");
                        String Trip_Display = Request.getString("Trip_Display");
                        // Kept in the Share_Ride_Id field.
                        Share_Ride_Id = Request.getString("_Share_Ride_Id");
                        String Corporate = Request.getString("Corporate");
                        showReqPopup(Home_Icon, Drop_Locations, Pick_Locations, Distance, Trip_Display, Time, "0", Id, Corporate);

                    } else {
                        Toast.makeText(DriverMainActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable request popup, so it closes only through Accept, Decline or the
     * auto-dismiss timer. Request_Id "0" means a share request; that test picks both the status
     * call and which alert gap applies.
     */
    private void showReqPopup(String Home_Icon, String Drop_Locations, String Pick_Locations, String Distance, String Trip_Type, String Time, String Request_Id, String Share_Request_Id, String Corporate) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_driver_ride_request, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(popupView);
        ImageView ivVehicle = popupView.findViewById(R.id.ivVehicle);
        TextView tvCorporate = popupView.findViewById(R.id.tvCorporate);
        TextView tvTripType = popupView.findViewById(R.id.tvTripType);
        TextView tvAcceptRequest = popupView.findViewById(R.id.tvAcceptRequest);
        TextView tvPickAddress = popupView.findViewById(R.id.tvPickAddress);
        TextView tvDropAddress = popupView.findViewById(R.id.tvDropAddress);
        TextView tvDistance = popupView.findViewById(R.id.tvDistance);
        TextView tvTime = popupView.findViewById(R.id.tvTime);
        TextView tvDecline = popupView.findViewById(R.id.tvDecline);
        tvCorporate.setVisibility(Corporate.equals("1") ? View.VISIBLE : View.GONE);
        // Home_Icon is a file name appended to the passenger home image path.
        Glide.with(this).load(Services.PASSENGER_HOME_IMAGES + Home_Icon).into(ivVehicle);
        tvDropAddress.setText(Drop_Locations);
        tvPickAddress.setText(Pick_Locations);
        tvDistance.setText(Distance);
        tvTripType.setText(Trip_Type);
        tvTime.setText(Time);
        tvDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Request_Id.equals("0")) {
                    changeRequestStatus(Request_Id, "Cancel", dialog);
                } else {
                    changeShareRequestStatus(Share_Request_Id, "Cancel", dialog);
                }
            }
        });
        tvAcceptRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Request_Id.equals("0")) {
                    changeRequestStatus(Request_Id, "Accept", dialog);
                } else {
                    changeShareRequestStatus(Share_Request_Id, "Accept", dialog);
                }
            }
        });
        // The timer is posted before the dialog shows; with a gap of 0 it is dismissed on the
        // handler's next pass.
        if (!Request_Id.equals("0")) {
            callMethod(dialog, ALERT_GAP_MILLIS);
        } else {
            callMethod(dialog, ALERT_GAP_MILLIS_SHARE);

        }
        dialog.show();
    }

    /**
     * Sends Accept or Cancel for a normal request. Status "1" closes the popup and, for Accept,
     * opens TripDriverActivity; any other status closes it and shows the server message.
     */
    private void changeRequestStatus(String Request_Id, String Request_Status, Dialog dialog) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Request_Id", Request_Id);
        hashMap.put("Cancel_Reason", "");
        hashMap.put("Request_Status", Request_Status);
        hashMap.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, Services.CHANGE_REQUEST_STATUS, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    Log.e("update_Request", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        dialog.dismiss();
                        dialog.cancel();
                        if (Request_Status.equals("Accept")) {
                            Intent intent = new Intent(DriverMainActivity.this, TripDriverActivity.class);
                            intent.putExtra("Request_Id", Request_Id);
                            startActivity(intent);
                        }
                    } else {
                        dialog.dismiss();
                        dialog.cancel();
                        Toast.makeText(DriverMainActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Share version: on either outcome it also removes the pending auto-dismiss task, and an
     * accepted share triggers getPending so the share ride icon can appear.
     */
    private void changeShareRequestStatus(String Request_Id, String Request_Status, Dialog dialog) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Share_Request_Id", Request_Id);
        hashMap.put("Cancel_Reason", "");
        hashMap.put("Request_Status", Request_Status);
        hashMap.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, Services.CHANGE_SHARE_REQUEST_STATUS, hashMap, true, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    Log.e("update_Request", result);
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {
                        dialog.dismiss();
                        dialog.cancel();
                        handler.removeCallbacks(runnable);
                        if (Request_Status.equals("Accept")) {
                            getPending();
                        }
                    } else {
                        handler.removeCallbacks(runnable);
                        dialog.dismiss();
                        dialog.cancel();
                        Toast.makeText(DriverMainActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stores a new auto-dismiss runnable in the field and posts it; when it runs it dismisses the
     * dialog and removes itself from the handler.
     */
    public void callMethod(Dialog dialog, int delayMillis) {
        runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                dialog.cancel();
                handler.removeCallbacks(this);

            }
        };
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Checks for ongoing or pending work, where each id "0" means none: Pending_Request_Id shows a
     * button that reopens that request popup, Request_Id a shortcut to TripDriverActivity,
     * Share_Ride_Id a shortcut to MeterShareActivity, and a non-zero Ride_Id resumes that ride.
     * finally always calls checkFinance.
     */
    public void getPending() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        hashMap.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, Services.CHECK_PENDING_RIDE_REQUEST, hashMap, false, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String Request_Id = jsonObject.getString("Request_Id");
                String Ride_Id = jsonObject.getString("Ride_Id");
                // This local value shadows the Share_Ride_Id field.
                String Share_Ride_Id = jsonObject.getString("Share_Ride_Id");
                String Pending_Request_Id = jsonObject.getString("Pending_Request_Id");
                if (Pending_Request_Id.equals("0")) {
                    ivPendingRequest.setVisibility(View.GONE);
                } else {
                    ivPendingRequest.setVisibility(View.VISIBLE);
                    ivPendingRequest.setOnClickListener(view -> {
                        getSingleRequest(Pending_Request_Id);
                    });
                }
                if (Request_Id.equals("0")) {
                    ivRequest.setVisibility(View.GONE);
                } else {
                    ivRequest.setVisibility(View.VISIBLE);
                    ivRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DriverMainActivity.this, TripDriverActivity.class);
                            intent.putExtra("Request_Id", Request_Id);
                            startActivity(intent);

                        }
                    });
                }
                if (Share_Ride_Id.equals("0")) {
                    ivShareRequest.setVisibility(View.GONE);
                } else {
                    ivShareRequest.setVisibility(View.VISIBLE);
                    ivShareRequest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(DriverMainActivity.this, MeterShareActivity.class);
                            intent.putExtra("Share_Ride_Id", Share_Ride_Id);
                            startActivity(intent);
                        }
                    });
                }

                // No ride in progress: start position reporting and show road hire only when the
                // stored Road_Hire flag is "1", overriding the VISIBLE set first.
                if (Ride_Id.equals("0")) {
                    ivRide.setVisibility(View.GONE);
                    btnRoadHire.setVisibility(View.VISIBLE);
                    updateGps();

                    String Road_Hire = new SharedPrefs(this).getUserData("Road_Hire");
                    if(Road_Hire.equals("1")) {
                        btnRoadHire.setVisibility(View.VISIBLE);
                    }else{
                        btnRoadHire.setVisibility(View.GONE);
                    }
                } else {
                    // The stored distance is divided by 1000 and rounded to five places, so
                    // 12345.678 becomes 12.34568.
                    double distance = roundDecimal(new SharedPrefs(this).getRideDataDistance() / 1000.0);
                    // The last stored ride point is parsed as JSON; a missing Latitude or
                    // Longitude is sent as "" and a missing Wait_Seconds as 0. If the stored text
                    // is not JSON, the catch skips resumeRide.
                    String rideDataDriver = new SharedPrefs(this).getRideDataLast();
                    JSONObject jsonObject1 = new JSONObject(rideDataDriver);
                    String Latitude, Longitude;
                    if (jsonObject1.has("Latitude")) {
                        Latitude = jsonObject1.getString("Latitude");
                    } else {
                        Latitude = "";
                    }
                    if (jsonObject1.has("Longitude")) {
                        Longitude = jsonObject1.getString("Longitude");
                    } else {
                        Longitude = "";
                    }


                    long Wait_Seconds;
                    if (jsonObject1.has("Wait_Seconds")) {
                        Wait_Seconds = jsonObject1.getLong("Wait_Seconds");
                    } else {
                        Wait_Seconds = 0;
                    }

                    resumeRide(Ride_Id, String.valueOf(Wait_Seconds), Latitude, Longitude, String.valueOf(distance));

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                checkFinance();
            }
        });

    }

    /**
     * Asks the server to resume the ride with the last stored wait time, position and distance. On
     * success it clears the stored ride points, stops the stored ride service, opens MeterActivity
     * for the ride and finishes this activity; on failure it hides the ride icon and restores road
     * hire per the stored flag. updateGps runs either way.
     */
    private void resumeRide(String Ride_Id, String Wait_Seconds, String Lat, String Lng, String Distance) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Ride_Id", Ride_Id);
        hashMap.put("Wait_Seconds", Wait_Seconds);
        hashMap.put("Latitude", Lat);
        hashMap.put("Longitude", Lng);
        hashMap.put("Distance", Distance);
        new AsyncTaskImage(this, Services.RESUME_RIDE, hashMap, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String Status = jsonObject.getString("Status");
                    if (Status.equals("1")) {

                        ivRide.setVisibility(View.VISIBLE);
                        btnRoadHire.setVisibility(View.GONE);
                        new SharedPrefs(DriverMainActivity.this).clearRideArray();
                        // Any exception while fetching or stopping the stored ride service is
                        // caught so the meter still opens.
                        try {
                            Intent intent = new SharedPrefs(DriverMainActivity.this).getRideService();
                            if (intent != null)
                                stopService(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
                        intent.putExtra("Ride_Id", Ride_Id);
                        startActivity(intent);
                        finish();
                        // The icon listener repeats the same hand-off to MeterActivity.
                        ivRide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SharedPrefs(DriverMainActivity.this).clearRideArray();

                                try {
                                    Intent intent = new SharedPrefs(DriverMainActivity.this).getRideService();
                                    if (intent != null)
                                        stopService(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
                                intent.putExtra("Ride_Id", Ride_Id);
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        ivRide.setVisibility(View.GONE);
                        btnRoadHire.setVisibility(View.VISIBLE);

                        String Road_Hire = new SharedPrefs(DriverMainActivity.this).getUserData("Road_Hire");
                        if(Road_Hire.equals("1")) {
                            btnRoadHire.setVisibility(View.VISIBLE);
                        }else{
                            btnRoadHire.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    updateGps();
                }
            }
        });


    }

    /**
     * Rounds half up to five decimals through BigDecimal, so 12.345678 becomes 12.34568.
     */
    private double roundDecimal(double distance) {
        BigDecimal bd = new BigDecimal(distance);
        bd = bd.setScale(5, RoundingMode.HALF_UP);
        double d = bd.doubleValue();
        return d;
    }

    /**
     * Posts the current position with user and category when a fix exists; on any reply it sets
     * isUpdate, saves a new UpdateGps intent in SharedPrefs and starts it as a foreground service.
     * With no fix yet it does nothing.
     */
    public void updateGps() {
        if (currentLatLng != null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Accesskey", Services.Accesskey);
            hashMap.put("Latitude", String.valueOf(currentLatLng.latitude));
            hashMap.put("Longitude", String.valueOf(currentLatLng.longitude));
            hashMap.put("User_Id", new SharedPrefs(this).getUserId());
            String cat = new SharedPrefs(this).getUserType();
            hashMap.put("Category", cat.equals("Staff_Driver") ? "Driver" : cat);
            Log.e("update_Data", hashMap.toString() + "_");
            new AsyncTaskImage(this, Services.UPDATE_GPS, hashMap, false, new AsyncTaskImage.MultiPartRequest() {
                @Override
                public void myResponseMethod(String result) {
                    try {
                        isUpdate = true;
                        Log.e("update_Res", result + "_");
                        Intent intent1 = new Intent(DriverMainActivity.this, UpdateGps.class);
                        intent1.putExtra("Category", category.equals("Staff_Driver") ? "Driver" : category);
                        // Saving the intent lets canOverlay stop this service later through
                        // getUserService.
                        new SharedPrefs(DriverMainActivity.this).setUserService(intent1);
                        ContextCompat.startForegroundService(DriverMainActivity.this, intent1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((getPackageName()+":updateGps").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // QB Calling

    private void initFields() {
        // A Type extra of "QB_Call" marks a launch for a call; a missing Type throws inside the
        // try and leaves isRunForCall false.
        if (getIntent().getExtras() != null) {
            try {
                isRunForCall = getIntent().getStringExtra("Type").equals("QB_Call");
            } catch (Exception e) {
                isRunForCall = false;
            }
        }
        currentUser = new SharedPrefs(this).getQbUser();
        webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());
    }

    /**
     * Launches a fresh task holding only this activity, clearing any existing one; Id "0" with
     * Type "" or "QB_Call" makes onCreate skip the request branches.
     */
    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, DriverMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Type", isRunForCall ? "QB_Call" : "");
        intent.putExtra("Id", "0");
        context.startActivity(intent);
    }


    /**
     * Set once QuickBlox sign-in succeeds; drives the status icon and the retry on tapping it.
     */
    boolean isOnlineStatus = false;

    //***** Sign In
    void signinQuickblocks() {
        // Always begins with sign-up; an existing account is handled in the error branch of
        // startSignUpNewUser.
        QBUser qbUser = createQBUserWithCurrentData();
        startSignUpNewUser(qbUser);
    }


    /**
     * Sign-up success goes to loginToChat; a 422 reply signs the existing account in with
     * deleteCurrentUser true, which deletes and re-creates it; any other error refreshes the icon
     * as offline.
     */
    private void startSignUpNewUser(final QBUser newUser) {
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // 422: the user already exists
                        if (e.getHttpStatusCode() == 422) {
                            signInCreatedUser(newUser, true);
                        } else {
                            setOfflineStatusMenuIcon();
                        }
                    }
                }
        );
    }

    /**
     * With deleteCurrentUser true a successful sign-in only leads to removeAllUserData; with false
     * it marks the driver online, refreshes the icon and, for a call launch, opens CallActivity
     * and closes this screen.
     */
    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {
        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser result, Bundle params) {
                if (deleteCurrentUser) {
                    removeAllUserData(result);
                } else {
                    isOnlineStatus = true;
                    setOfflineStatusMenuIcon();
                    Toast.makeText(DriverMainActivity.this, "Voice Login Success", Toast.LENGTH_LONG).show();
                    if (isRunForCall) {
                        CallActivity.start(DriverMainActivity.this, true);
                        finish();
                    }
                }
            }

            @Override
            public void onError(QBResponseException responseException) {
                setOfflineStatusMenuIcon();
            }
        });
    }

    /**
     * Deletes the signed-in QuickBlox account, then signs up again with fresh data and so returns
     * to startSignUpNewUser's success path. An existing login goes 422, sign-in, delete, then a
     * new sign-up.
     */
    private void removeAllUserData(final QBUser user) {
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle bundle) {
                startSignUpNewUser(createQBUserWithCurrentData());
            }

            @Override
            public void onError(QBResponseException e) {
                setOfflineStatusMenuIcon();
            }
        });
    }

    /**
     * Builds the QuickBlox user from stored data: login is the app user id, full name the stored
     * User_Name, one tag of "ID" plus the user id (user 57 gives "ID57"), and the fixed password
     * that loginToChat also sets.
     */
    private QBUser createQBUserWithCurrentData() {
        StringifyArrayList<String> userTags = new StringifyArrayList<>();
        userTags.add("ID" + new SharedPrefs(this).getUserId());
        QBUser qbUser = new QBUser();
        qbUser.setFullName(new SharedPrefs(this).getUserData("User_Name"));
        qbUser.setLogin(new SharedPrefs(this).getUserId());
        qbUser.setPassword("12345678");
        qbUser.setTags(userTags);
        return qbUser;
    }

    /**
     * Sets the fixed password on the signed-up user again before keeping it in userForSave and
     * handing it to the call service; for a call launch it also signs in the stored QuickBlox user
     * right away if one exists.
     */
    private void loginToChat(final QBUser qbUser) {
        qbUser.setPassword("12345678");
        userForSave = qbUser;
        startLoginService(qbUser);
        if (isRunForCall) {
            QBUser qbUser1 = new SharedPrefs(this).getQbUser();
            if (qbUser1 != null)
                signInCreatedUser(qbUser1, false);
        }
    }

    /**
     * createPendingResult routes the call service's reply back to this activity's onActivityResult
     * under request code EXTRA_LOGIN_RESULT_CODE.
     */
    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, CallService.class);
        PendingIntent pendingIntent = createPendingResult(EXTRA_LOGIN_RESULT_CODE, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }

    /**
     * Shows the online icon when isOnlineStatus is true and the offline icon otherwise.
     */
    void setOfflineStatusMenuIcon() {
        if (isOnlineStatus) {
            ivOnlineOffline.setImageResource(R.drawable.ic_menu_online);
        } else {
            ivOnlineOffline.setImageResource(R.drawable.ic_menu_offline);
        }
    }

    /**
     * Low-credit button, shown by checkFinance when Status is "1".
     */
    Button btnCheck;


    /**
     * Last step of the start-up chain. Status "1" shows the low-credit button, whose alert offers
     * card payment; btnAdd is hidden in both branches. It also resets the commission block icon
     * and replaces the road-hire listener with one using this reply's Commission_Block.
     */
    private void checkFinance() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.CHECK_FINANCE, hashMap, false, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String Status = jsonObject.getString("Status");
                String Message = jsonObject.getString("Message");
                String Commission_Block = jsonObject.getString("Commission_Block");
                if (Status.equals("1")) {
                    btnCheck.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnCheck.setOnClickListener(view -> {
                        showAlert(DriverMainActivity.this, Message, "Low Credit!");
                    });
                } else {
                    btnCheck.setVisibility(View.GONE);
                    btnAdd.setVisibility(View.GONE);
                }
                if (Commission_Block.equals("1")) {
                    ivBlockInfo.setVisibility(View.VISIBLE);
                } else {
                    ivBlockInfo.setVisibility(View.GONE);
                }
                btnRoadHire.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Commission_Block.equals("1")) {
                            Toast.makeText(DriverMainActivity.this, "You are not allowed to use this service. Pls contact Admin. Tks", Toast.LENGTH_LONG).show();
                        } else if (currentLatLng == null) {
                            Toast.makeText(DriverMainActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(DriverMainActivity.this, MeterActivity.class);
                            intent.putExtra("Request_Id", "0");
                            intent.putExtra("Pick_Latitude", String.valueOf(currentLatLng.latitude));
                            intent.putExtra("Pick_Longitude", String.valueOf(currentLatLng.longitude));
                            intent.putExtra("Pick_Address", getAddressFromLatLng(currentLatLng));
                            intent.putExtra("Pick_Location", currentLatLng);
                            intent.putExtra("isMeterStart", false);
                            intent.putExtra("Ride_Id", "0");
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * The positive button closes the alert and opens the top-up popup; Close only dismisses it.
     */
    public void showAlert(Context context, String message, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setPositiveButton(R.string.make_payment_via_credit_debit_card, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            showAddWallet();
        });
        dialog.setNegativeButton("Close", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        dialog.setTitle(msg);
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Top-up popup: an empty or "0" amount is rejected with a toast and the dialog stays open; any
     * other text is parsed as a double and passed to payNow after the dialog and keyboard close.
     */
    private void showAddWallet() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_add_wallet, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(popupView);
        EditText edtAmt = popupView.findViewById(R.id.edtAmt);
        View btnCancel = popupView.findViewById(R.id.btnCancel);
        View btnSubmit = popupView.findViewById(R.id.btnSubmit);
        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btnSubmit.setOnClickListener(view -> {
            String Amount = edtAmt.getText().toString();
            if (Amount.equals("") || Amount.equals("0")) {
                Toast.makeText(DriverMainActivity.this, "Please provide proper amount to add", Toast.LENGTH_LONG).show();
            } else {
                dialog.dismiss();
                Services.closeKeyboard(DriverMainActivity.this, popupView);
                payNow(Double.valueOf(Amount));
            }
        });
        dialog.show();
    }
    /**
     * Opens PaymentActivity for a credit top-up with ride id "0"; its result comes back under
     * 11010 and is recorded by addMoney.
     */
    private void payNow(Double Amount) {
        Intent intent = new Intent(DriverMainActivity.this, PaymentActivity.class);
        intent.putExtra("Code", "Add Money From Home");
        intent.putExtra("Pay_Amount", Amount);
        intent.putExtra("Ride_Id", "0");
        intent.putExtra("Type", "Credit");
        intent.putExtra("latLng", currentLatLng);
        startActivityForResult(intent, 11010);
    }

    /**
     * Records a completed payment by number and amount; only the server's message is shown.
     */
    private void addMoney(String paymentNo,String Amount) {
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("Accesskey",Services.Accesskey);
        hashMap.put("PaymentNo",paymentNo);
        hashMap.put("Amount",Amount);
        hashMap.put("User_Id",new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this,Services.ADD_MONEY, hashMap, false, response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Toast.makeText(this,jsonObject.getString("Message"),Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });

    }

    /**
     * Shows the update icon whenever the installed versionName differs from the stored
     * Android_Version, in either direction, and the icon opens the store page. Any exception hides
     * it.
     */
    private void checkVersion() {
        try {
            ivUpdate.setVisibility(View.GONE);
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.e("VERSION", version);
            String verison1 = new SharedPrefs(this).getDataPage1("Android_Version");
            Log.e("VERSION_1", verison1);
            // Exact string comparison, so "1.2" against a stored "1.2.0" counts as different.
            if (verison1.equals(version)) {
                ivUpdate.setVisibility(View.GONE);
            } else {
                ivUpdate.setVisibility(View.VISIBLE);
            }
            ivUpdate.setOnClickListener(view -> Services.openPlayStore(this));
        } catch (Exception e) {
            e.printStackTrace();
            ivUpdate.setVisibility(View.GONE);
        }
    }

    /**
     * On API 23 and later it sends the user to the overlay settings until the permission is
     * granted; once granted, or on earlier versions, it stops any UpdateGps intent saved in
     * SharedPrefs and starts a new one, saving that intent.
     */
    private void canOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            } else {
                try {
                    // Any error while stopping the stored intent is caught so the start below
                    // still runs.
                    Intent intent = new SharedPrefs(this).getUserService();
                    stopService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Intent intent = new Intent(this, UpdateGps.class);
                    intent.putExtra("Category", category.equals("Staff_Driver") ? "Driver" : category);
                    new SharedPrefs(this).setUserService(intent);
                    ContextCompat.startForegroundService(this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            // Before API 23 no overlay permission is needed, so the service is restarted straight
            // away.
            try {
                Intent intent = new SharedPrefs(this).getUserService();
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Intent intent = new Intent(this, UpdateGps.class);
                intent.putExtra("Category", category.equals("Staff_Driver") ? "Driver" : category);
                new SharedPrefs(this).setUserService(intent);
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
