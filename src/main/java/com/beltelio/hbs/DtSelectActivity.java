/*
 * Relies on LocationActivity for location: startLocationUpdates feeds onLocationChanged, and
 * addressOf turns a point into text. The map loads asynchronously, so setPoint can run before mMap
 * exists. In that case it only records the point and address, and the map callback later draws the
 * marker from dtLatLng. isPicked lets the first fix or tap set the point, and every later tap
 * still moves it.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks the driver's destination ("DT") point: the current location, or a tap on the map. Returns
 * RESULT_OK with "DT_GPS" (LatLng) and "DT_GPS_Text" (its address) to DriverMainActivity.
 */
public class DtSelectActivity extends LocationActivity {

    TextView tvAddress;
    Button btnConfirm;
    GoogleMap mMap;
    Marker marker;
    LatLng dtLatLng;
    String dtAddress = "";
    /** Set by the first location fix or a map tap; later location updates leave the point alone. */
    boolean isPicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt_select);

        tvAddress = findViewById(R.id.tvAddress);
        btnConfirm = findViewById(R.id.btnConfirm);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setOnMapClickListener(latLng -> {
                isPicked = true;
                setPoint(latLng);
            });
            // Covers a fix that arrived before the map was ready. That fix set dtLatLng without a
            // marker, and the marker is drawn here.
            if (dtLatLng != null) {
                setPoint(dtLatLng);
            }
        });

        btnConfirm.setOnClickListener(v -> {
            // Confirm is refused until a point exists, whether from a fix or a tap.
            if (dtLatLng == null) {
                Toast.makeText(this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("DT_GPS_Text", dtAddress);
                // LatLng is Parcelable, so it goes into the result as an extra directly.
                intent.putExtra("DT_GPS", dtLatLng);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        startLocationUpdates();
    }

    void setPoint(LatLng latLng) {
        dtLatLng = latLng;
        dtAddress = addressOf(this, latLng);
        tvAddress.setText(dtAddress);
        if (mMap != null) {
            // Removes the previous marker, so only one destination marker is on the map.
            if (marker != null) {
                marker.remove();
            }
            marker = mMap.addMarker(new MarkerOptions().position(latLng).title(dtAddress));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // After the first point, later fixes are ignored, so they never overwrite a tapped point.
        if (!isPicked) {
            isPicked = true;
            setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
}
