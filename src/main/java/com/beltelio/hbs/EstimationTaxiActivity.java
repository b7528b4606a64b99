/*
 * Shows a fare estimate for a taxi trip between pickup and drop points passed in the Intent, then
 * offers the ride to candidate drivers one at a time. onCreate reads the extras, fetches the
 * tariff, draws the route and filters the driver list by payment method. Confirm opens a popup,
 * and sendRequest walks driverVehicleList by driverPos, posting one request per driver, while a
 * Handler runnable moves on to the next driver every ALERT_GAP_MILLIS. Broadcasts of type
 * Request_Cancel or Request_Accept, received only while the activity is resumed, either move to
 * the next driver or open the trip screen. The IDs of requests the server created are collected so
 * that closing the popup can withdraw them all in one call.
 */
package com.beltelio.hbs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltelio.hbs.DataUtils.DriverVehicleUtils;
import com.beltelio.hbs.Helpers.DrawRouteMap;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EstimationTaxiActivity extends AppCompatActivity {
    Button btnConfirm, btnCancel;
    TextView edtLocation, edtDest, tvMinFarePrice, tvWaitPrice, tvDistance, tvPrice, tvRemarks,
            tvAfter, tvWait, tvAfterKm, tvMinFare, tvCancelPromo, tvApplyPromo, tvPopName, tvPopInfo, tvPopVehicleNumber;
    RadioButton cbDebit, cbCash;
    EditText edtPromo;
    SupportMapFragment mapFragment;
    GoogleMap mMap;
    Runnable runnable;
    Dialog dialog;
    ImageView ivPopUser;
    /**
     * Discount_Id of "0" means no promo is applied: the promo field is prefilled only when it
     * differs from "0", and cancelling the promo resets it to "0". IB of "1" hides the promo tab
     * and makes each request use the driver's own vehicle ID.
     */
    String Vehicle_Id, Drop_Address, Home_Id, Tariff_Id, Discount_Code, Discount_Id, IB;
    /**
     * mainDriverArray is the full candidate list from the Intent. driverVehicleList is the subset
     * offered for the current payment method and is rebuilt whenever the payment radio buttons
     * change.
     */
    ArrayList<DriverVehicleUtils> mainDriverArray;
    LinearLayout layoutFareTab, layoutCashTab, layoutPromoTab, layoutFare, layoutCash, layoutPromo;
    //Latlong
    LatLng Pick_Location, Drop_Location;
    ArrayList<DriverVehicleUtils> driverVehicleList;
    /**
     * driverPos is the index into driverVehicleList of the driver currently being offered the
     * ride. It is reset to -1 before a round so that the first sendRequest raises it to 0.
     */
    int driverPos = 0, ALERT_GAP_MILLIS = 0;
    /**
     * Estimated_Price stays "0" until the tariff response arrives, and it is sent with every
     * driver request.
     */
    String Estimated_Price = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_taxi);

        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");

        Home_Id = getIntent().getStringExtra("Home_Id");
        Tariff_Id = getIntent().getStringExtra("Tariff_Id");

        mainDriverArray = getIntent().getParcelableArrayListExtra("Driver_Id");

        Drop_Address = getIntent().getStringExtra("Drop_Address");

        Discount_Code = getIntent().getStringExtra("Discount_Code");
        Discount_Id = getIntent().getStringExtra("Discount_Id");

        IB = getIntent().getStringExtra("IB");

        findViewById(R.id.ivBackDest).setOnClickListener(v -> onBackPressed());

        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);

        btnConfirm = findViewById(R.id.btnConfirm);
        btnCancel = findViewById(R.id.btnCancel);

        layoutFareTab = findViewById(R.id.layoutFareTab);
        layoutCashTab = findViewById(R.id.layoutCashTab);
        layoutPromoTab = findViewById(R.id.layoutPromoTab);
        layoutFare = findViewById(R.id.layoutFare);
        layoutCash = findViewById(R.id.layoutCash);
        layoutPromo = findViewById(R.id.layoutPromo);

        edtPromo = findViewById(R.id.edtPromo);
        tvCancelPromo = findViewById(R.id.tvCancelPromo);
        tvApplyPromo = findViewById(R.id.tvApplyPromo);

        cbDebit = findViewById(R.id.cbDebit);
        cbCash = findViewById(R.id.cbCash);

        tvMinFare = findViewById(R.id.tvMinFare);
        tvMinFarePrice = findViewById(R.id.tvMinFarePrice);
        tvAfter = findViewById(R.id.tvAfter);
        tvAfterKm = findViewById(R.id.tvAfterKm);
        tvWait = findViewById(R.id.tvWait);
        tvWaitPrice = findViewById(R.id.tvWaitPrice);
        tvDistance = findViewById(R.id.tvDistance);
        tvPrice = findViewById(R.id.tvPrice);
        tvRemarks = findViewById(R.id.tvRemarks);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);


        // View.INVISIBLE hides the promo tab but keeps its space, so the other tabs do not shift
        // position.
        if (IB.equals("1")) {
            layoutPromoTab.setVisibility(View.INVISIBLE);
        } else {
            layoutPromoTab.setVisibility(View.VISIBLE);
        }

        if (!Discount_Id.equals("0")) {
            edtPromo.setText(Discount_Code);
        }

        // The map arrives asynchronously, so markers and the route are added only in this
        // callback, once mMap is set. The route is drawn only when both points exist, while
        // addMarker skips a null point on its own.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            if (Pick_Location != null && Drop_Location != null) {
                new DrawRouteMap(EstimationTaxiActivity.this, mMap, Pick_Location, Drop_Location);
            }
            addMarker(Pick_Location, true);
            addMarker(Drop_Location, false);
        });

        layoutFareTab.setOnClickListener(v -> setLayoutTab("Fare"));

        layoutCashTab.setOnClickListener(v -> setLayoutTab("Cash"));

        layoutPromoTab.setOnClickListener(v -> setLayoutTab("Promo"));

        btnConfirm.setOnClickListener(v -> showReqPopupUser());

        btnCancel.setOnClickListener(v -> onBackPressed());

        // Simulating a click selects the Fare tab at start, so only the fare panel is visible.
        layoutFareTab.performClick();

        // Setting -1 means the first sendRequest call advances to driver 0 and shows the dialog.
        driverPos = -1;

        // Cash is the default payment. Cash offers only drivers whose Commission_Block is "0", and
        // debit offers every driver.
        cbCash.setChecked(true);
        driverVehicleList = new ArrayList<>();
        if (cbCash.isChecked()) {
            for (int i = 0; i < mainDriverArray.size(); i++) {
                if (mainDriverArray.get(i).getCommission_Block().equals("0")) {
                    driverVehicleList.add(mainDriverArray.get(i));
                }
            }
        } else {
            driverVehicleList.addAll(mainDriverArray);
        }

        Log.e("driverVehicleList", driverVehicleList.size() + "_");

        // The two radio buttons are kept mutually exclusive by hand: checking one unchecks the
        // other and rebuilds driverVehicleList for the new payment method.
        cbCash.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                cbDebit.setChecked(false);
                driverVehicleList = new ArrayList<>();
                for (int i = 0; i < mainDriverArray.size(); i++) {
                    if (mainDriverArray.get(i).getCommission_Block().equals("0")) {
                        driverVehicleList.add(mainDriverArray.get(i));
                    }
                }
                Log.e("driverVehicleList", driverVehicleList.size() + "_");
            }
        });

        cbDebit.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                cbCash.setChecked(false);
                driverVehicleList = new ArrayList<>();
                driverVehicleList.addAll(mainDriverArray);
                Log.e("driverVehicleList", driverVehicleList.size() + "_");
            }
        });

        // The gap is stored in seconds and converted to milliseconds. For example, "30" becomes
        // 30000, and an empty value becomes 0. A non-numeric value would make Integer.parseInt
        // throw a NumberFormatException.
        String Alert_Gap_Seconds = new SharedPrefs(this).getDataPage1("Alert_Gap_Seconds");
        ALERT_GAP_MILLIS = (Integer.parseInt(Alert_Gap_Seconds.equals("") ? "0" : Alert_Gap_Seconds) * 1000);

        getTariff();

        tvApplyPromo.setOnClickListener(v -> {
            String promo = edtPromo.getText().toString().trim();
            if (promo.equals("")) {
                Toast.makeText(this, "Please provide promo code", Toast.LENGTH_LONG).show();
            } else {
                checkPromo(promo);
            }
        });

        // Clearing the promo resets Discount_Id to "0", so later requests are sent without a
        // discount.
        tvCancelPromo.setOnClickListener(v -> {
            edtPromo.setText("");
            Discount_Id = "0";
        });
    }

    /**
     * Asks the server to validate a promo code for this vehicle and user. The server's message is
     * shown in every case, but Discount_Id changes only when Status is "1". callRequest then
     * forwards that ID, so a rejected code leaves the previous discount in place.
     */
    private void checkPromo(String code) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Code", code);
        hashMap.put("Vehicle_Id", Vehicle_Id);
        hashMap.put("User_Id", new SharedPrefs(this).getUserId());

        new AsyncTaskImage(this, Services.CHECK_PROMO_CODE, hashMap, true, res -> {
            try {
                JSONObject object = new JSONObject(res);
                String Status = object.getString("Status");
                Toast.makeText(this, object.getString("Message"), Toast.LENGTH_LONG).show();
                if (Status.equals("1")) {
                    JSONObject object1 = object.getJSONObject("Discount");
                    Discount_Id = object1.getString("Discount_Id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches the tariff for the trip and fills the fare panel. Pick_Location must be non-null
     * here. A missing drop point is sent as empty strings. A malformed response or a missing key
     * is caught, which leaves the labels and Estimated_Price unchanged.
     */
    private void getTariff() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Tariff_Id", Tariff_Id);
        hashMap.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        hashMap.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        if (Drop_Location != null) {
            hashMap.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            hashMap.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            hashMap.put("Drop_Latitude", "");
            hashMap.put("Drop_Longitude", "");
        }
        new AsyncTaskImage(this, Services.GET_TARIFF, hashMap, true, res -> {
            try {
                JSONObject object = new JSONObject(res).getJSONObject("Tariff");

                String First_Km_Distance_Block = object.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = object.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = object.getString("Additional_Distance_Price");
                String Free_Waiting_Min = object.getString("Free_Waiting_Min");
                String Price_Per_Waiting_Min = object.getString("Price_Per_Waiting_Min");
                String Remark = object.getString("Remark");
                String Price = object.getString("Price");
                String Distance = object.getString("Distance");

                // Stored because callRequest sends this price to each driver.
                Estimated_Price = Price;

                tvMinFare.setText(getString(R.string.min_fare) + " " + First_Km_Distance_Block + " " + getString(R.string.min_fare1));
                tvMinFarePrice.setText("LKR " + First_Distance_Block_Price);

                tvAfter.setText(" " + First_Km_Distance_Block + " " + getString(R.string.after_km));
                tvAfterKm.setText("LKR " + Additional_Distance_Price);

                tvWait.setText(getString(R.string.wait_charge) + " " + getString(R.string.after) + " " + Free_Waiting_Min + " " + getString(R.string.min));
                tvWaitPrice.setText("LKR " + Price_Per_Waiting_Min);

                tvDistance.setText(Distance + " KM");
                tvPrice.setText("LKR " + Price);
                tvRemarks.setText(Remark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the waiting popup, which cannot be cancelled by back press, and starts a fresh round
     * of driver offers: driverPos is reset, the first driver is requested at once, and callMethod
     * schedules the next offer after the gap.
     */
    private void showReqPopupUser() {
        View view = ((LayoutInflater) EstimationTaxiActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_client_ride_request_1, null);
        dialog = new Dialog(EstimationTaxiActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(view);
        ivPopUser = (ImageView) view.findViewById(R.id.ivUser);
        tvPopName = (TextView) view.findViewById(R.id.tvName);
        tvPopVehicleNumber = (TextView) view.findViewById(R.id.tvVehicleNumber);
        tvPopInfo = (TextView) view.findViewById(R.id.tvInfo);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        // Cancelling stops the timer before withdrawing the requests, so no further driver is
        // offered the ride while the cancellation is in flight.
        tvCancel.setOnClickListener(v -> {
            dialog.cancel();
            dialog.dismiss();
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            cancelRequests();
        });
        driverPos = -1;
        sendRequest();
        callMethod();
    }

    /**
     * Advances to the next driver and posts a request for that driver, filling the popup with the
     * driver's photo, name and vehicle details. When driverPos moves past the end of the list (for
     * example, index 3 with 3 drivers), it stops the timer, closes the popup and leaves the
     * screen.
     */
    private void sendRequest() {
        driverPos++;
        // The dialog is shown only on the first offer of a round. Later calls just update its
        // contents.
        if (driverPos == 0) {
            dialog.show();
        }
        if (driverPos < driverVehicleList.size()) {
            DriverVehicleUtils driverVehicleUtils = driverVehicleList.get(driverPos);
            String driverId = driverVehicleUtils.getUser_Id();
            String vehicleId = driverVehicleUtils.getVehicle_Id();
            Glide.with(EstimationTaxiActivity.this).load(driverVehicleUtils.getProfile_Image()).thumbnail(Glide.with(EstimationTaxiActivity.this).load(R.drawable.logo)).apply(RequestOptions.circleCropTransform()).into(ivPopUser);
            tvPopVehicleNumber.setText(driverVehicleUtils.getVehicle_Reg_Number());
            tvPopInfo.setText(driverVehicleUtils.getBrand_Model() + " / " + driverVehicleUtils.getVehicle_Brand());
            tvPopName.setText(driverVehicleUtils.getUser_Name());
            Log.e("Driver_Id", driverId);
            // With IB "1", each driver's own vehicle ID is sent. Otherwise the vehicle chosen for
            // the whole trip is sent.
            if (IB.equals("1")) {
                callRequest(driverId, vehicleId);
            } else {
                callRequest(driverId, Vehicle_Id);
            }
        } else {
            Log.e("Driver_Over", "Driver_Over");
            Toast.makeText(EstimationTaxiActivity.this, "All Drivers Are Busy at the moment", Toast.LENGTH_LONG).show();
            handler.removeCallbacks(runnable);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            onBackPressed();
        }
    }

    /**
     * Handles push messages relayed as broadcasts. Request_Cancel means the current driver
     * declined, so the timer is cleared and the next driver is offered at once with a fresh timer.
     * Request_Accept opens the trip screen. Any other type is ignored.
     */
    BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String Id = bundle.getString("Id");
            String type = bundle.getString("Type");
            String msg = bundle.getString("msg");
            if (type.equals("Request_Cancel")) {
                // The old runnable must be removed before callMethod replaces the field. Otherwise
                // the old runnable would keep firing and could no longer be cancelled.
                handler.removeCallbacks(runnable);
                sendRequest();
                callMethod();
            } else if (type.equals("Request_Accept")) {
                Toast.makeText(EstimationTaxiActivity.this, msg, Toast.LENGTH_LONG).show();
                handler.removeCallbacks(runnable);
                Intent req = new Intent(EstimationTaxiActivity.this, TripPassengerActivity.class);
                req.putExtra("Request_Id", Id);
                req.putExtra("Share_Request_Id", "0");
                // These flags clear the whole task, so the trip screen becomes the only activity
                // and back does not return to this estimate.
                req.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(req);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending driver offers so that the runnable does not call sendRequest after the
        // activity is gone.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration is paired with onResume, so broadcasts are handled only while this screen
        // is in the foreground.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("messageBrodCast");
        ContextCompat.registerReceiver(this, fcmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Holds the ID of every request the server created in this screen. cancelRequests sends all of
     * them together.
     */
    ArrayList<String> requestList = new ArrayList<>();

    /**
     * Posts one ride request to a single driver, including pickup and drop coordinates, the
     * displayed address texts, the price, the discount and the payment type. Only responses with
     * Status "1" add their Request_Id to requestList. Failures are logged and not retried.
     */
    public void callRequest(String driverId, String vehicleId) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        hashMap.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        hashMap.put("Pick_Locations", edtLocation.getText().toString().trim());
        if (Drop_Location != null) {
            hashMap.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            hashMap.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            hashMap.put("Drop_Latitude", "");
            hashMap.put("Drop_Longitude", "");
        }
        hashMap.put("Drop_Locations", edtDest.getText().toString().trim());
        hashMap.put("Passenger_Id", new SharedPrefs(this).getUserId());
        hashMap.put("Driver_Id", driverId);
        hashMap.put("Vehicle_Id", vehicleId);
        hashMap.put("Home_Id", Home_Id);
        hashMap.put("Estimated_Price", Estimated_Price);

        hashMap.put("Discount_Id", Discount_Id);
        // Payment_Type follows the cash button: "Cash" when it is checked, otherwise "Card".
        hashMap.put("Payment_Type", cbCash.isChecked() ? "Cash" : "Card");
        Log.e("post_Req", hashMap.toString());
        new AsyncTaskImage(this, Services.SEND_REQUEST, hashMap, false, res -> {
            try {
                Log.e("res_Req", res + "_");
                JSONObject object = new JSONObject(res);
                String status = object.getString("Status");
                if (status.equals("1")) {
                    String reqId = object.getString("Request_Id");
                    requestList.add(reqId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Highlights the chosen tab with its own background, clears the other two, and shows exactly
     * one content panel. A name other than the three cases changes nothing.
     */
    private void setLayoutTab(String name) {
        switch (name) {
            case "Fare":
                layoutFareTab.setBackground(getResources().getDrawable(R.drawable.req_back_1));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.VISIBLE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.GONE);
                break;
            case "Cash":
                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackground(getResources().getDrawable(R.drawable.req_back_2));
                layoutPromoTab.setBackgroundColor(getResources().getColor(R.color.trans));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.VISIBLE);
                layoutPromo.setVisibility(View.GONE);
                break;
            case "Promo":
                layoutFareTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutCashTab.setBackgroundColor(getResources().getColor(R.color.trans));
                layoutPromoTab.setBackground(getResources().getDrawable(R.drawable.req_back_3));

                layoutFare.setVisibility(View.GONE);
                layoutCash.setVisibility(View.GONE);
                layoutPromo.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Adds a fixed pickup or destination marker and fills the matching address field. Zoom is
     * raised to 15 only when the map is zoomed out further, so a closer zoom is kept. A null point
     * is ignored.
     */
    public void addMarker(LatLng latlng, boolean isPick) {
        if (latlng != null) {
            if (isPick) {
                mMap.addMarker(new MarkerOptions().position(latlng).draggable(false).title("Pickup Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                edtLocation.setText(getAddressFromLatLng(latlng));
            } else {
                mMap.addMarker(new MarkerOptions().position(latlng).draggable(false).title("Destination Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                // An empty Drop_Address from the Intent falls back to reverse geocoding. Otherwise
                // the given text is shown as is.
                if (Drop_Address.equals("")) {
                    edtDest.setText(getAddressFromLatLng(latlng));
                } else {
                    edtDest.setText(Drop_Address);
                }
            }
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Reverse geocodes one result into a display string. When the address has a single line (max
     * index 0), that line is followed by locality, admin area and country joined with commas, then
     * a dash and the postal code. Any exception, such as a geocoder I/O failure or an empty result
     * list, returns "".
     */
    private String getAddressFromLatLng(LatLng latlng) {
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latlng.latitude, latlng.longitude, 1);
            int MaxIndex = addresses.get(0).getMaxAddressLineIndex();
            if (MaxIndex == 0) {
                return addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder address = new StringBuilder();
                for (int i = 0; i <= MaxIndex; i++) {
                    // Join all address lines, separated by commas
                    address.append(addresses.get(0).getAddressLine(i));
                    if (!(i == addresses.get(0).getMaxAddressLineIndex())) {
                        address.append(", ");
                    }

                }
                return address.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Handler bound to the main thread's looper, so the runnable's calls to sendRequest can update
     * the popup views directly.
     */
    final Handler handler = new Handler();

    /**
     * The runnable reposts itself, so one driver is offered every ALERT_GAP_MILLIS until removed.
     * Each call overwrites the runnable field, so the old one must be removed first or it can no
     * longer be cancelled.
     */
    public void callMethod() {
        runnable = new Runnable() {
            @Override
            public void run() {
                sendRequest();
                handler.postDelayed(this, ALERT_GAP_MILLIS);
            }
        };
        // The first repost waits a full gap, because showReqPopupUser and the broadcast receiver
        // have already called sendRequest for the current driver.
        handler.postDelayed(runnable, ALERT_GAP_MILLIS);
    }

    /**
     * Withdraws every request created in this round in one call by joining their IDs with commas,
     * for example ["12","15"] becomes "12,15". The screen closes only when the server reports
     * Status "1".
     */
    private void cancelRequests() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Accesskey", Services.Accesskey);
        hashMap.put("Passenger_Id", new SharedPrefs(this).getUserId());
        hashMap.put("Request_Id", TextUtils.join(",", requestList));
        new AsyncTaskImage(this, Services.REQ_CANCEL_BEFORE_RIDE, hashMap, true, res -> {
            try {
                Log.e("res_Req_cancel", res + "_");
                JSONObject object = new JSONObject(res);
                String status = object.getString("Status");
                if (status.equals("1")) {
                    onBackPressed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
