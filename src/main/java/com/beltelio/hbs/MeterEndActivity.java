/*
 * Shows the fare summary at the end of a metered ride and runs the payment handshake between
 * passenger and driver, for either a single ride (Ride_Id other than "0") or a shared meter ride
 * (Ride_Id "0", with Share_Meter_Id taken from the intent). onCreate picks which panels show from
 * the user type and Road_Hire, loads the fare through getRide or getShareRide, and starts location
 * updates that keep latLng current. A passenger picks Cash, Corporate or Card; Card goes through
 * PaymentActivity and returns in onActivityResult, and each choice ends in callPaymentNoti. On the
 * driver side a broadcast of type Pay_* or Share_Pay_* reveals btnAccept with a label, and its
 * click is mapped back to a payment type for acceptPayment. The server replies that end the flow,
 * and the Complete button, all go through getNearBy, which posts nearby ad notifications and then
 * decides which screen comes next.
 */
package com.beltelio.hbs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the connection callbacks and the fused location listener so that, once the client
 * built in buildGoogleApiClient connects, location fixes arrive in onLocationChanged on this
 * activity.
 */
public class MeterEndActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Stays null when fine location permission was not granted at creation, because
     * buildGoogleApiClient is then never called.
     */
    private GoogleApiClient mGoogleApiClient;

    TextView tvTotalAmount, tvDistance, tvDistancePrice, tvWaitTime, tvWaitPrice, tvOutAmount, tvPaymentType;
    TextView tvSave, tvCash, tvCard, tvCorporate;
    Button btnAccept, btnAcceptCash, btnComplete;
    /**
     * "0" marks a shared meter ride; any other value identifies a single ride and is sent as is to
     * the ride endpoints.
     */
    String Ride_Id;
    LinearLayout layoutEnd, layoutEnd1, layoutEnd2, layoutWait, layoutWaitData;
    FrameLayout layoutNext;
    ImageView ivLoader;
    /**
     * For drivers, Road_Hire "No" means the screen waits for the passenger's payment broadcast;
     * any other value shows only the Complete button. Share_Meter_Id is forced to "0" for single
     * rides, which is how fcmReceiver tells the two kinds apart.
     */
    String Road_Hire, Share_Meter_Id;
    /**
     * Latest location fix, null until the first onLocationChanged; btnComplete refuses to proceed
     * while it is null, and getNearBy sends empty coordinates in that case.
     */
    LatLng latLng;

    /**
     * Request code that lets onActivityResult recognise the result coming back from
     * PaymentActivity.
     */
    private static final int PAYHERE_REQUEST = 11010;

    /**
     * Sets up the screen; the ride fields read here must be in place before onResume registers
     * fcmReceiver, which reads Road_Hire and Share_Meter_Id on every broadcast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_end);

        SharedPrefs prefs = new SharedPrefs(getApplicationContext());
        // The user type is read once here and compared with equals, so SharedPrefs must return a
        // non-null value.
        String userType = prefs.getUserType();

        // Driver and Staff_Driver users keep the screen on while they wait for the passenger to
        // pay.
        if (userType.equals("Driver") || userType.equals("Staff_Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Callers must pass the Ride_Id and Road_Hire extras, since equals is called on both
        // directly and a missing extra would throw.
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        if (Ride_Id.equals("0")) {
            Share_Meter_Id = getIntent().getStringExtra("Share_Meter_Id");
        } else {
            Share_Meter_Id = "0";
        }

        Road_Hire = getIntent().getStringExtra("Road_Hire");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        tvDistance = findViewById(R.id.tvDistance);
        tvDistancePrice = findViewById(R.id.tvDistancePrice);
        tvWaitTime = findViewById(R.id.tvWaitTime);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvOutAmount = findViewById(R.id.tvOutAmount);
        tvPaymentType = findViewById(R.id.tvPaymentType);
        btnAccept = findViewById(R.id.btnAccept);
        btnAcceptCash = findViewById(R.id.btnAcceptCash);
        layoutEnd = findViewById(R.id.layoutEnd);
        tvSave = findViewById(R.id.tvSave);
        layoutNext = findViewById(R.id.layoutNext);
        layoutEnd1 = findViewById(R.id.layoutEnd1);
        layoutEnd2 = findViewById(R.id.layoutEnd2);
        tvCash = findViewById(R.id.tvCash);
        tvCard = findViewById(R.id.tvCard);
        layoutWait = findViewById(R.id.layoutWait);
        ivLoader = findViewById(R.id.ivLoader);
        btnComplete = findViewById(R.id.btnComplete);
        layoutWaitData = findViewById(R.id.layoutWaitData);
        tvCorporate = findViewById(R.id.tvCorporate);

        // Three layouts: a driver on a booked ride (Road_Hire "No") sees only the waiting panel
        // and loader until a payment broadcast arrives; a driver on a road hire sees only
        // Complete; any other user sees the full fare and the payment choices.
        if (userType.equals("Driver") || userType.equals("Staff_Driver")) {

            if (Road_Hire.equals("No")) {

                layoutEnd.setVisibility(View.GONE);
                layoutEnd1.setVisibility(View.GONE);
                layoutEnd2.setVisibility(View.VISIBLE);
                btnAccept.setVisibility(View.GONE);
                layoutWait.setVisibility(View.VISIBLE);
                btnComplete.setVisibility(View.GONE);

                // Loads the loader1 drawable into ivLoader through Glide, shown while the driver
                // waits for the passenger to pay.
                Glide.with(this).load(R.drawable.loader1).into(ivLoader);
            } else {
                layoutEnd.setVisibility(View.GONE);
                layoutEnd1.setVisibility(View.GONE);
                layoutEnd2.setVisibility(View.GONE);
                btnAccept.setVisibility(View.GONE);
                layoutWait.setVisibility(View.GONE);
                btnComplete.setVisibility(View.VISIBLE);
            }

        } else {
            btnAccept.setVisibility(View.GONE);
            layoutWait.setVisibility(View.GONE);
            layoutEnd.setVisibility(View.VISIBLE);
            layoutEnd1.setVisibility(View.VISIBLE);
            layoutEnd2.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.GONE);
        }

        tvSave.setOnClickListener(v -> {

            sendRideMail();
        });
        // Cash highlights itself, resets Card and Corporate to white on black, and tells the
        // server at once with an empty payment number, since no gateway reference exists for cash.
        tvCash.setOnClickListener(v -> {
            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
            tvCard.setTextColor(getResources().getColor(R.color.black));
            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCash.setTextColor(getResources().getColor(R.color.white));
            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
            tvCorporate.setTextColor(getResources().getColor(R.color.black));

            callPaymentNoti("Cash","");
        });

        // Corporate follows the same pattern as Cash; the button is only visible when the loaded
        // ride reports Passenger_Corporate "1".
        tvCorporate.setOnClickListener(v -> {
            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
            tvCard.setTextColor(getResources().getColor(R.color.black));
            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
            tvCash.setTextColor(getResources().getColor(R.color.black));
            tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCorporate.setTextColor(getResources().getColor(R.color.white));

            callPaymentNoti("Corporate", "");
        });
        // Card only highlights itself and opens PaymentActivity here; the server is told about the
        // card payment later, in onActivityResult, and only after a successful result.
        tvCard.setOnClickListener(v -> {
            tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            tvCard.setTextColor(getResources().getColor(R.color.white));
            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
            tvCash.setTextColor(getResources().getColor(R.color.black));
            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
            tvCorporate.setTextColor(getResources().getColor(R.color.black));
            makePay();
        });
        // Road hire completion needs a location fix first; getNearBy with Driver_Main true then
        // returns the driver to DriverMainActivity.
        btnComplete.setOnClickListener(v -> {
            if (latLng == null) {
                Toast.makeText(MeterEndActivity.this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
            } else {
                getNearBy("0", true, false);
            }
        });

        // A single ride loads through getRide and shows the waiting time and price; a shared ride
        // loads through getShareRide, whose reply carries no waiting data, so that block is
        // hidden.
        if (!Ride_Id.equals("0")) {
            getRide();
            layoutWaitData.setVisibility(View.VISIBLE);
        } else {
            getShareRide();
            layoutWaitData.setVisibility(View.GONE);
        }

        // On API 23 and above the location client is only built when fine location is already
        // granted; otherwise latLng stays null, so Complete keeps showing its toast while the
        // payment flows still go ahead with empty coordinates.
        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                buildGoogleApiClient();

            }
        } else {
            buildGoogleApiClient();
        }

    }

    /**
     * Building and connecting are separate steps; connect returns at once and onConnected is
     * called later, once the client is ready.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();
    }

    /**
     * Asks for fused location updates once the client connects; the permission is checked again
     * because requestLocationUpdates requires it at the moment of the call.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        LocationRequest mLocationRequest = new LocationRequest();
        // A 100 ms interval and fastest interval request fixes as often as the provider will
        // deliver them, at balanced power accuracy.
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Suspension is ignored; latLng keeps the last fix it received.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Relabels the fix's provider as GPS or network depending on whether GPS is enabled, then
     * stores only its latitude and longitude in latLng.
     */
    @Override
    public void onLocationChanged(Location location) {

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        boolean isGPSOn = false;

        // If the provider check throws, isGPSOn stays false and the fix is labelled as coming from
        // the network provider.
        try {
            isGPSOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isGPSOn) {
            location.setProvider(LocationManager.GPS_PROVIDER);
        } else {
            location.setProvider(LocationManager.NETWORK_PROVIDER);
        }

        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        latLng = new LatLng(currentLatitude, currentLongitude);

    }

    /**
     * Stops the location updates through LocationActivity's helper, handing it this activity as
     * the listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocationActivity.stopLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Unregisters in onPause to match the registration in onResume; payment broadcasts that arrive
     * while the screen is paused are not seen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the app's "messageBrodCast" action only while the screen is in the
        // foreground.
        registerReceiver(fcmReceiver, new IntentFilter("messageBrodCast"));
    }

    /**
     * Reacts only for Driver or Staff_Driver users waiting on a booked ride (Road_Hire "No").
     * Share_Meter_Id "0" selects the Pay_* types and any other value the Share_Pay_* types. Each
     * match shows btnAccept with the label for that payment type and hides the wait loader;
     * unknown types change nothing. Broadcasts must carry extras with a "Type" string.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String type = intent.getExtras().getString("Type");

            SharedPrefs prefs = new SharedPrefs(context);

            String userType = prefs.getUserType();

            if (userType.equals("Driver") || userType.equals("Staff_Driver")) {

                if (Road_Hire.equals("No")) {

                    if (Share_Meter_Id.equals("0")) {
                        switch (type) {

                            case "Pay_Cash":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_cash);
                                layoutWait.setVisibility(View.GONE);
                                break;

                            case "Pay_Card":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_card);
                                layoutWait.setVisibility(View.GONE);
                                break;

                            case "Pay_Corporate":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_corpo);
                                layoutWait.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        switch (type) {

                            case "Share_Pay_Cash":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_cash);
                                layoutWait.setVisibility(View.GONE);
                                break;

                            case "Share_Pay_Card":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_card);
                                layoutWait.setVisibility(View.GONE);
                                break;

                            case "Share_Pay_Corporate":
                                btnAccept.setVisibility(View.VISIBLE);
                                btnAccept.setText(R.string.accept_corpo);
                                layoutWait.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            }

        }
    };

    /**
     * Ride code and amount taken from the fare reply and handed to PaymentActivity; until the
     * reply arrives they stay "" and 0.0.
     */
    String Code = "";
    Double Pay_Amt = 0.0;

    /**
     * Tells the server which payment type the passenger chose; PaymentNo is empty for Cash and
     * Corporate and holds the gateway number for Card. Whatever the reply, or an exception while
     * handling it, the finally block calls getNearBy("0", false, false): for a passenger this
     * posts any nearby ads and leaves the screen on the summary, while a Driver or Staff_Driver
     * user would be taken to RateActivity with User_Id "0".
     */
    public void callPaymentNoti(String type, String PaymentNo) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Payment_Type", type);
        map.put("Ride_Id", Ride_Id);
        map.put("Share_Meter_Id", Share_Meter_Id);
        map.put("PaymentNo", PaymentNo);

        Log.e("post_Req", map.toString());

        new AsyncTaskImage(this, Services.SEND_PAY_NOTIFICATION, map, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {

                try {

                    Log.e("res_Req", result + "_");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getNearBy("0", false, false);
                }
            }
        });

    }

    /**
     * Picks what PaymentActivity charges against: a single ride sends Ride_Id with Type "Taxi", a
     * shared ride sends Share_Meter_Id with Type "Share". For example, Ride_Id "0" with
     * Share_Meter_Id "57" sends "57" and "Share". Code and Pay_Amt come from the last fare reply,
     * and latLng may still be null.
     */
    private void makePay() {

        String Id;
        String Type;
        if (!Ride_Id.equals("0")) {
            Id = Ride_Id;
            Type = "Taxi";
        } else {
            Id = Share_Meter_Id;
            Type = "Share";
        }

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("Code", Code);
        intent.putExtra("Pay_Amount", Pay_Amt);
        intent.putExtra("Ride_Id", Id);
        intent.putExtra("Type", Type);
        intent.putExtra("latLng", latLng);

        startActivityForResult(intent, PAYHERE_REQUEST);

    }

    /**
     * Only a PAYHERE_REQUEST result with RESULT_OK and the Success extra true reports the card
     * payment; a cancelled or failed payment sends nothing and leaves the Card highlight in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case PAYHERE_REQUEST:

                if (resultCode == RESULT_OK) {
                    boolean Success = data.getBooleanExtra("Success", false);

                    if (Success == true) {

                        String PaymentNo = data.getStringExtra("PaymentNo");
                        Log.e("PaymentNo", PaymentNo);
                        callPaymentNoti("Card", PaymentNo);
                    }
                }

                break;
        }

    }

    /**
     * Driver-side acceptance for a shared ride, keyed by Share_Meter_Id; the one-argument overload
     * is the shared path. When the reply has Status "1", its Share_Ride_Id is passed to getNearBy
     * with isShare true, which opens MeterShareActivity. Any other status, or a parse error,
     * leaves the screen unchanged.
     */
    public void acceptPayment(String type) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Share_Meter_Id", Share_Meter_Id);
        map.put("Payment_Type", type);

        Log.e("post_Req", map.toString());

        new AsyncTaskImage(this, Services.ACCEPT_PAYMENT_SHARE, map, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {

                try {

                    Log.e("res_accept", result + "_");

                    JSONObject object = new JSONObject(result);

                    if (object.getString("Status").equals("1")) {

                        String Share_Ride_Id = object.getString("Share_Ride_Id");

                        getNearBy(Share_Ride_Id, false, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Driver-side acceptance for a single ride; the request is keyed by the Ride_Id field, and Id
     * is used only afterwards, as the user id getNearBy passes on to RateActivity. getRide passes
     * Passenger_Id here. Nothing happens unless the reply has Status "1".
     */
    public void acceptPayment(String Id, String type) {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", Ride_Id);
        map.put("Payment_Type", type);

        Log.e("post_Req", map.toString());

        new AsyncTaskImage(this, Services.ACCEPT_PAYMENT, map, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {

                try {

                    Log.e("res_accept", result + "_");

                    JSONObject object = new JSONObject(result);

                    if (object.getString("Status").equals("1")) {

                        getNearBy(Id, false, false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the shared ride's fare and fills the summary, then attaches the rate and accept click
     * handlers. A missing key or a non-numeric total throws into the catch, leaving the later
     * fields and all three handlers unset, so those taps do nothing.
     */
    public void getShareRide() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Share_Meter_Id", Share_Meter_Id);


        new AsyncTaskImage(this, Services.GET_SINGLE_SHARE_RIDE, map, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {
                try {

                    JSONObject object1 = new JSONObject(result);
                    JSONObject object = object1.getJSONObject("Ride");

                    String Distance_Price = object.getString("Distance_Price");
                    String Distance = object.getString("Distance");
                    String Code = object.getString("Passenger_Ride_Code");
                    String Grand_Total = object.getString("Grand_Total");
                    String Passenger_Outstanding = object.getString("Passenger_Outstanding");
                    String Payment_Type = object.getString("Payment_Type");
                    String Passenger_Corporate = object.getString("Passenger_Corporate");
                    String Driver_Id = object.getString("Driver_Id");

                    // The local Code shadows the field, so the field is set explicitly for
                    // makePay.
                    MeterEndActivity.this.Code = Code;

                    // An empty total becomes "0.0", so Pay_Amt is 0.0 and the screen shows "LKR
                    // 0.0" rather than parseDouble failing on "".
                    if (Grand_Total.equals("")) {
                        Grand_Total = "0.0";
                    }

                    Pay_Amt = Double.parseDouble(Grand_Total);

                    tvTotalAmount.setText("LKR " + Grand_Total);
                    tvDistance.setText(Distance);
                    tvDistancePrice.setText("LKR " + Distance_Price);

                    tvOutAmount.setText("LKR " + Passenger_Outstanding);
                    // Shared rides have no discount value, so this field shows "-"; getRide fills
                    // it with the discount amount instead.
                    tvPaymentType.setText("-");

                    if (Passenger_Corporate.equals("1")) {
                        tvCorporate.setVisibility(View.VISIBLE);
                    } else {
                        tvCorporate.setVisibility(View.GONE);
                    }

                    // Preselects the button for the payment type the server already holds,
                    // highlighting it without sending anything; an empty or unknown type falls
                    // back to the Cash highlight.
                    switch (Payment_Type) {
                        case "Cash":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCash.setTextColor(getResources().getColor(R.color.white));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case "Card":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCash.setTextColor(getResources().getColor(R.color.black));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCard.setTextColor(getResources().getColor(R.color.white));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case "Corporate":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCash.setTextColor(getResources().getColor(R.color.black));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCorporate.setTextColor(getResources().getColor(R.color.white));
                            break;
                        default:
                            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCash.setTextColor(getResources().getColor(R.color.white));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                    }

                    // layoutNext only responds once the fare has loaded; it opens RateActivity for
                    // the ride's driver.
                    layoutNext.setOnClickListener(v -> {
                        Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                        intent.putExtra("User_Id", Driver_Id);
                        startActivity(intent);
                    });

                    // The button label (English or Sinhala) tells which payment type to accept
                    btnAccept.setOnClickListener(v -> {

                        // The label set by the broadcast receiver is read back here, so these
                        // literals must match the accept_cash, accept_card and accept_corpo string
                        // resources exactly in every locale. A label that matches none sends
                        // no request.
                        String text = btnAccept.getText().toString();
                        switch (text) {
                            case "Accept Payment Via Cash":
                            case "මුදල් හරහා මුදල් භාර ගන්න":
                                acceptPayment("Cash");
                                break;
                            case "Accept Payment Via Card":
                            case "කාඩ්පත හරහා ගෙවීම් පිළිගන්න":
                                acceptPayment("Card");
                                break;
                            case "Accept Payment Via Corporate":
                            case "සංස්ථාපිතයෙන් ගෙවීම් පිළිගන්න":
                                acceptPayment("Corporate");
                                break;
                        }

                    });
                    // btnAcceptCash accepts Cash whatever label btnAccept currently shows.
                    btnAcceptCash.setOnClickListener(v -> {

                        acceptPayment("Cash");
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Same flow as getShareRide for a single ride, with waiting time and price shown, the discount
     * shown in tvPaymentType, and Passenger_Id captured for the accept handlers. The same
     * empty-total rule applies: "" becomes "0.0".
     */
    public void getRide() {

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Ride_Id", Ride_Id);


        new AsyncTaskImage(this, Services.GET_SINGLE_RIDE, map, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {
                try {

                    JSONObject object1 = new JSONObject(result);
                    JSONObject object = object1.getJSONObject("Ride");

                    String Waiting_Time = object.getString("Waiting_Time");
                    String Waiting_Price = object.getString("Waiting_Price");
                    String Distance_Price = object.getString("Distance_Price");
                    String Distance = object.getString("Distance");
                    String Grand_Total = object.getString("Grand_Total");
                    String Passenger_Outstanding = object.getString("Passenger_Outstanding");
                    String Discount_Amount_Value = object.getString("Discount_Amount_Value");
                    String Payment_Type = object.getString("Payment_Type");
                    String Passenger_Corporate = object.getString("Passenger_Corporate");
                    String Code = object.getString("Ride_Code");
                    String Driver_Id = object.getString("Driver_Id");
                    String Passenger_Id = object.getString("Passenger_Id");

                    // Sets the field for makePay, as the local Code hides it.
                    MeterEndActivity.this.Code = Code;

                    if (Grand_Total.equals("")) {
                        Grand_Total = "0.0";
                    }

                    Pay_Amt = Double.parseDouble(Grand_Total);

                    tvTotalAmount.setText("LKR " + Grand_Total);
                    tvDistance.setText(Distance);
                    tvDistancePrice.setText("LKR " + Distance_Price);

                    tvWaitTime.setText(Waiting_Time);
                    tvWaitPrice.setText("LKR " + Waiting_Price);
                    tvOutAmount.setText("LKR " + Passenger_Outstanding);
                    // tvPaymentType carries the discount amount here, prefixed with "LKR".
                    tvPaymentType.setText("LKR " + Discount_Amount_Value);

                    if (Passenger_Corporate.equals("1")) {
                        tvCorporate.setVisibility(View.VISIBLE);
                    } else {
                        tvCorporate.setVisibility(View.GONE);
                    }

                    // Same highlight rule as for shared rides: the stored type is preselected, and
                    // anything else falls back to Cash.
                    switch (Payment_Type) {
                        case "Cash":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCash.setTextColor(getResources().getColor(R.color.white));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case "Card":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCash.setTextColor(getResources().getColor(R.color.black));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCard.setTextColor(getResources().getColor(R.color.white));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                        case "Corporate":
                            tvCash.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCash.setTextColor(getResources().getColor(R.color.black));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCorporate.setTextColor(getResources().getColor(R.color.white));
                            break;
                        default:
                            tvCash.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                            tvCash.setTextColor(getResources().getColor(R.color.white));
                            tvCard.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCard.setTextColor(getResources().getColor(R.color.black));
                            tvCorporate.setBackgroundColor(getResources().getColor(R.color.white));
                            tvCorporate.setTextColor(getResources().getColor(R.color.black));
                            break;
                    }

                    layoutNext.setOnClickListener(v -> {
                        Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                        intent.putExtra("User_Id", Driver_Id);
                        startActivity(intent);
                    });

                    // The button label (English or Sinhala) tells which payment type to accept
                    btnAccept.setOnClickListener(v -> {

                        // The label set by the broadcast receiver is read back here, so these
                        // literals must match the accept_cash, accept_card and accept_corpo string
                        // resources exactly in every locale. A label that matches none sends
                        // no request.
                        String text = btnAccept.getText().toString();
                        switch (text) {
                            case "Accept Payment Via Cash":
                            case "මුදල් හරහා මුදල් භාර ගන්න":
                                acceptPayment(Passenger_Id, "Cash");
                                break;
                            case "Accept Payment Via Card":
                            case "කාඩ්පත හරහා ගෙවීම් පිළිගන්න":
                                acceptPayment(Passenger_Id, "Card");
                                break;
                            case "Accept Payment Via Corporate":
                            case "සංස්ථාපිතයෙන් ගෙවීම් පිළිගන්න":
                                acceptPayment(Passenger_Id, "Corporate");
                                break;
                        }

                    });
                    // Accepts Cash for this passenger regardless of which label btnAccept shows.
                    btnAcceptCash.setOnClickListener(v -> {

                        acceptPayment(Passenger_Id, "Cash");
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Back, including the ivBack arrow, never returns to the previous screen: drivers go to
     * DriverMainActivity and everyone else to MainActivity, with NEW_TASK and CLEAR_TOP, and this
     * activity finishes.
     */
    @Override
    public void onBackPressed() {

        SharedPrefs prefs = new SharedPrefs(this);
        String userType = prefs.getUserType();

        if (userType.equals("Driver") || userType.equals("Staff_Driver")) {
            Intent intent1 = new Intent(this, DriverMainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            finish();
        } else {
            Intent intent = new Intent(MeterEndActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Asks the server to email the ride summary; a shared ride sends Ride_Id "0" with Open_Type
     * "Share_Meter", and a single ride sends its id with "Ride". The server's Message is shown as
     * a toast, and a reply that fails to parse is dropped silently.
     */
    private void sendRideMail() {

        HashMap<String, String> params = new HashMap();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Ride_Id.equals("0") ? "Share_Meter" : "Ride");
        params.put("User_Id", new SharedPrefs(MeterEndActivity.this).getUserId());

        new AsyncTaskImage(this, Services.SEND_RIDE_EMAIL, params, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {

                try {

                    JSONObject object = new JSONObject(result);

                    Toast.makeText(MeterEndActivity.this, object.getString("Message"), Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Counts notifications posted by any instance since the process started; it is only written to
     * the log, while the notification id itself comes from the ad id.
     */
    public static int nId;

    /**
     * Posts one ad notification whose id and PendingIntent request code both come from the ad id,
     * so the same ad replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes the
     * extras. Tapping it opens SplashActivity with the ad Id and Type "Near_By". Id must parse as
     * an int; otherwise NumberFormatException reaches getNearBy's catch and the remaining ads in
     * that reply are skipped.
     */
    private void sendNotification(String Message, String Id) {

        int notificationId = Integer.parseInt(Id);

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra("Id", Id);
        notificationIntent.putExtra("Type", "Near_By");

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setLargeIcon(BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.mipmap.ic_launcher)).setContentTitle("Ad Near By You").setStyle(new NotificationCompat.BigTextStyle().bigText(Message))
                .setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE).setContentIntent(resultPendingIntent);

        // Both branches use the same small icon; on Lollipop and above the accent colour is added
        // as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setColor(this.getResources().getColor(R.color.colorPrimary));
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nId++;
        // notify is skipped if the system returns no NotificationManager; nId has already been
        // incremented by then.
        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }

        Log.e("nId", nId + "_");
    }

    // Shows nearby ad alerts, then moves on to the next screen whatever the outcome
    private void getNearBy(String Id, Boolean Driver_Main, Boolean isShare) {

        // isShare takes precedence over Driver_Main. The calls in this activity are ("0", true,
        // false) from Complete, (share ride id, false, true) after a shared acceptance, and
        // (passenger id or "0", false, false) after a payment notice or a single-ride acceptance.
        HashMap<String, String> params = new HashMap();
        params.put("Accesskey", Services.Accesskey);
        // Before the first location fix the lookup goes without a place, and the screen still moves on.
        params.put("Latitude", latLng == null ? "" : String.valueOf(latLng.latitude));
        params.put("Longitude", latLng == null ? "" : String.valueOf(latLng.longitude));

        new AsyncTaskImage(this, Services.NEAR_BY_ALERTS, params, true, new AsyncTaskImage.ServerResponse() {
            @Override
            public void onServerSucess(String result) {

                try {

                    JSONObject object = new JSONObject(result);

                    // Ads are posted only when Status is "1"; any other status posts none but
                    // still moves on.
                    if (object.getString("Status").equals("1")) {

                        JSONArray jsonArray = object.getJSONArray("Nearby_Alerts");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object1 = jsonArray.getJSONObject(i);
                            String Ad_Id = object1.getString("Ad_Id");
                            String Ad_Name = object1.getString("Ad_Name");

                            sendNotification(Ad_Name, Ad_Id);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Navigation runs in finally, so it happens even when the reply fails to
                    // parse. isShare opens MeterShareActivity with Id as Share_Ride_Id;
                    // Driver_Main returns to DriverMainActivity; in both cases this screen
                    // finishes.
                    if (isShare) {
                        Intent intent1 = new Intent(MeterEndActivity.this, MeterShareActivity.class);
                        intent1.putExtra("Share_Ride_Id", Id);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        finish();
                    } else if (Driver_Main) {

                        Intent intent1 = new Intent(MeterEndActivity.this, DriverMainActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                        finish();
                    } else {
                        // With neither flag set, only Driver or Staff_Driver users go on to
                        // RateActivity with Id as User_Id, and this screen is not finished, so
                        // back returns to it; other users stay where they are.
                        SharedPrefs prefs = new SharedPrefs(MeterEndActivity.this);
                        String userType = prefs.getUserType();
                        if (userType.equals("Driver") || userType.equals("Staff_Driver")) {
                            Intent intent = new Intent(MeterEndActivity.this, RateActivity.class);
                            intent.putExtra("User_Id", Id);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

    }
}
