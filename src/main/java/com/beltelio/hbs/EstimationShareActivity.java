/*
 * Shows a fare estimate for a shared ride and hands the booking on to SelectShareRideActivity.
 * onCreate reads the IDs and the pickup and drop coordinates from the launching intent, binds the
 * views, and waits for the map to be ready before placing markers. Placing a marker fills the
 * matching address field by reverse geocoding. getTariff asks the server for the tariff and fills
 * the fare rows. The tariff response and the address fields share state with the confirm button:
 * it forwards Estimated_Price and both address texts as they stand when tapped.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltelio.hbs.Helpers.DrawRouteMap;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EstimationShareActivity extends AppCompatActivity {
    LatLng Pick_Location, Drop_Location;
    /**
     * Estimated_Price starts at "0", so a confirm tap before the tariff response arrives still
     * forwards a value. getTariff replaces it with the server's Price.
     */
    String Vehicle_Id, Home_Id, Tariff_Id, shareJsonArray, Estimated_Price = "0";
    Button btnConfirm, btnCancel;
    TextView edtLocation, edtDest, tvApplyPromo, tvCancelPromo;
    TextView tvMinFare, tvMinFarePrice, tvAfter, tvAfterKm, tvWait, tvWaitPrice, tvDistance, tvPrice, tvRemarks;
    EditText edtPromo;
    LinearLayout layoutFareTab, layoutCashTab, layoutPromoTab, layoutFare, layoutCash, layoutPromo;
    RadioButton cbDebit, cbCash;

    GoogleMap mMap;
    SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_share);

        // All of these come from the launching intent. getTariff reads Pick_Location's latitude
        // without a null check, so the caller must supply a pickup point.
        Vehicle_Id = getIntent().getStringExtra("Vehicle_Id");
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");
        Home_Id = getIntent().getStringExtra("Home_Id");
        Tariff_Id = getIntent().getStringExtra("Tariff_Id");
        shareJsonArray = getIntent().getStringExtra("Share_Ride_Array");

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
        // The map arrives asynchronously and mMap is assigned only here. addMarker dereferences
        // mMap, so it must run only from this callback or after it.
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMaxZoomPreference(100);
            // The route is drawn only when both ends exist. addMarker skips a null point on its
            // own, so the two calls below need no guard.
            if (Pick_Location != null && Drop_Location != null)
                new DrawRouteMap(this, mMap, Pick_Location, Drop_Location);
            addMarker(Pick_Location, true);
            addMarker(Drop_Location, false);
        });

        layoutFareTab.setOnClickListener(v -> setLayoutTab("Fare"));
        layoutCashTab.setOnClickListener(v -> setLayoutTab("Cash"));
        layoutPromoTab.setOnClickListener(v -> setLayoutTab("Promo"));

        // Forwards the extras this screen received, plus the chosen payment type, the latest
        // estimate and the trimmed address texts.
        btnConfirm.setOnClickListener(v -> {
            Intent intent = new Intent(EstimationShareActivity.this,SelectShareRideActivity.class);
            intent.putExtra("Share_Ride_Array",shareJsonArray);
            intent.putExtra("Pick_Location",Pick_Location);
            intent.putExtra("Drop_Location",Drop_Location);
            intent.putExtra("Home_Id",Home_Id);
            intent.putExtra("Vehicle_Id",Vehicle_Id);
            intent.putExtra("Tariff_Id",Tariff_Id);
            // Any state other than cash being checked is sent as "Card".
            intent.putExtra("Payment_Type",cbCash.isChecked() ? "Cash":"Card");
            intent.putExtra("Estimated_Price",Estimated_Price);
            intent.putExtra("Pick_Address",edtLocation.getText().toString().trim());
            intent.putExtra("Drop_Address",edtDest.getText().toString().trim());
            startActivity(intent);
        });

        btnCancel.setOnClickListener(v -> onBackPressed());

        // Runs setLayoutTab("Fare") through the click listener, so the fare panel is the one shown
        // first.
        layoutFareTab.performClick();
        // Cash is checked before the listeners below are attached, so this default does not
        // trigger them.
        cbCash.setChecked(true);
        // These two listeners keep the options mutually exclusive. Checking one unchecks the
        // other, and an uncheck event does nothing, so the cascade stops after one step.
        cbCash.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                cbDebit.setChecked(false);
        });
        cbDebit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                cbCash.setChecked(false);
        });

        // Called last because its callback writes to text views that must already be bound.
        getTariff();
    }

    /**
     * Builds the form fields and sends them to Services.GET_TARIFF through AsyncTaskImage. The
     * callback receives the response text and reads its "Tariff" object.
     */
    private void getTariff() {
        HashMap<String, String> request = new HashMap<>();
        request.put("Accesskey", Services.Accesskey);
        request.put("Tariff_Id", Tariff_Id);
        request.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        request.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        if (Drop_Location != null) {
            request.put("Drop_Latitude", String.valueOf(Drop_Location.latitude));
            request.put("Drop_Longitude", String.valueOf(Drop_Location.longitude));
        } else {
            // With no drop point the keys are still sent, with empty values, so the server always
            // gets the same set of fields.
            request.put("Drop_Latitude", "");
            request.put("Drop_Longitude", "");
        }

        new AsyncTaskImage(EstimationShareActivity.this, Services.GET_TARIFF, request, true, response -> {
            try {
                // Every getString throws if its key is missing, and the catch below swallows that.
                // In that case no row is updated and Estimated_Price keeps its previous value,
                // because the assignment comes after all six reads.
                JSONObject object = new JSONObject(response).getJSONObject("Tariff");

                String First_Km_Distance_Block = object.getString("First_Km_Distance_Block");
                String First_Distance_Block_Price = object.getString("First_Distance_Block_Price");
                String Additional_Distance_Price = object.getString("Additional_Distance_Price");
                String Remark = object.getString("Remark");
                String Price = object.getString("Price");
                String Distance = object.getString("Distance");
                Estimated_Price = Price;

                // For example, a block of "2" and a block price of "100" show "Minimum Fare(First
                // 2 km)" and "LKR 100". The next row shows the per-km price after those 2 km.
                tvMinFare.setText("Minimum Fare(First " + First_Km_Distance_Block + " km)");
                tvMinFarePrice.setText("LKR " + First_Distance_Block_Price);
                tvAfter.setText("After " + First_Km_Distance_Block + " km(Per km)");
                tvAfterKm.setText("LKR " + Additional_Distance_Price);
                // The wait row is reused to show the estimated distance from the response.
                tvWait.setText("Estimate Distance");
                tvWaitPrice.setText(Distance + " KM");
                tvDistance.setText("xx Seats");
                tvPrice.setText("LKR " + Price);
                tvRemarks.setText(Remark);

            } catch (Exception e) {e.printStackTrace();
            }
        });
    }

    /**
     * Highlights the chosen tab, shows its panel and hides the other two. Fare uses req_back_1,
     * while Cash and Promo use req_back_3. A string other than the three cases changes nothing.
     */
    private void setLayoutTab(String tab) {
        switch (tab) {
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
                layoutCashTab.setBackground(getResources().getDrawable(R.drawable.req_back_3));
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
     * Adds a fixed marker and writes the geocoded address into the pickup or destination field.
     * The geocoder runs on the calling thread, so the field is filled before this method returns.
     */
    public void addMarker(LatLng latLng, boolean isPick) {
        if (latLng != null) {
            if (isPick) {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Pickup Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
                edtLocation.setText(getAddressFromLatLng(latLng));
            } else {
                mMap.addMarker(new MarkerOptions().position(latLng).draggable(false)
                        .title("Destination Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
                edtDest.setText(getAddressFromLatLng(latLng));
            }
            // Zooms only in, never out. At zoom 10 the camera animates to zoom 15 centred on this
            // point; at zoom 17 it stays where it is.
            if (mMap.getCameraPosition().zoom < 15) {
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(15).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Asks for at most one match. An empty result list makes get(0) throw, which the catch turns
     * into an empty string, as it does any geocoder failure.
     */
    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            String address;
            // A single address line is extended with locality, admin area, country and postal
            // code. Multi-line addresses are instead built from their own lines below.
            if (addresses.get(0).getMaxAddressLineIndex() == 0) {
                address = addresses.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName() + "-" + addresses.get(0).getPostalCode();
            } else {
                StringBuilder strReturnedAddress = new StringBuilder();
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(addresses.get(0).getAddressLine(i));
                    if (i != addresses.get(0).getMaxAddressLineIndex())
                        strReturnedAddress.append(", ");
                }
                address = strReturnedAddress.toString();
            }
            return address;
        } catch (Exception e) {e.printStackTrace();
        }
        // Reached only when the try block threw, so callers get an empty field instead of an
        // exception.
        return "";
    }
}
