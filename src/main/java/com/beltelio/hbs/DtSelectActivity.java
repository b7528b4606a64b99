package com.beltelio.hbs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

/**
 * Picks the driver's destination ("DT") point: the current location, or a tap on the map. Returns
 * RESULT_OK with "DT_GPS" (LatLng) and "DT_GPS_Text" (its address) to DriverMainActivity.
 */
public class DtSelectActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    TextView tvAddress;
    Button btnConfirm;
    GoogleMap mMap;
    Marker marker;
    LatLng dtLatLng;
    String dtAddress = "";
    /** Set by the first location fix or a map tap; later location updates leave the point alone. */
    boolean isPicked = false;
    GoogleApiClient mGoogleApiClient;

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
            if (dtLatLng != null) {
                setPoint(dtLatLng);
            }
        });

        btnConfirm.setOnClickListener(v -> {
            if (dtLatLng == null) {
                Toast.makeText(this, "Please wait until location fetch", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("DT_GPS_Text", dtAddress);
                intent.putExtra("DT_GPS", dtLatLng);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    void setPoint(LatLng latLng) {
        dtLatLng = latLng;
        dtAddress = addressOf(this, latLng);
        tvAddress.setText(dtAddress);
        if (mMap != null) {
            if (marker != null) {
                marker.remove();
            }
            marker = mMap.addMarker(new MarkerOptions().position(latLng).title(dtAddress));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isPicked) {
            isPicked = true;
            setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /** Address lines joined with ", "; "" when the lookup fails or finds nothing. */
    static String addressOf(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            StringBuilder address = new StringBuilder();
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                address.append(i == 0 ? "" : ", ").append(addresses.get(0).getAddressLine(i));
            }
            return address.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest request = new LocationRequest();
        request.setInterval(1000).setFastestInterval(1000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
}
