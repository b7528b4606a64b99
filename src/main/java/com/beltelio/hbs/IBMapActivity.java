/*
 * Lets the user choose a favourite place and name it, and returns the address, name and
 * coordinates as the activity result. The point starts as the first location fix and is replaced
 * by any map tap. setPoint stores the point, looks up its address and calls drawPoint, which draws
 * only once both the map and a point exist, so whichever of the two arrives second draws the
 * marker. Submit will not finish the screen until there is a non-blank name and a point.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks a place for a new favourite: the current location or a map tap, with a name. It returns
 * "Addr", "Name" and "latLng" to FavoriteActivity.
 */
public class IBMapActivity extends LocationActivity {
    GoogleMap mMap;
    TextView tvAddress;
    EditText etName;
    LatLng latLng;
    String address = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ib_map);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.fav_loc);
        tvAddress = findViewById(R.id.tvAddress);
        etName = findViewById(R.id.etName);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setOnMapClickListener(this::setPoint);
            drawPoint();
        });

        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            if (name.equals("")) {
                Toast.makeText(this, "Please provide a name", Toast.LENGTH_LONG).show();
            } else if (latLng == null) {
                Toast.makeText(this, "Please select a location", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("Addr", address);
                intent.putExtra("Name", name);
                intent.putExtra("latLng", latLng);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        startLocationUpdates();
    }

    void setPoint(LatLng point) {
        latLng = point;
        // addressOf gives "" when the lookup fails, so the returned "Addr" can be empty while
        // "latLng" is still set.
        address = addressOf(this, point);
        tvAddress.setText(address);
        drawPoint();
    }

    void drawPoint() {
        if (mMap != null && latLng != null) {
            // clear() removes the previous marker, so only the current point is shown.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(latLng).title("Favorite Location"));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /** The current location is the point until one is chosen. */
    @Override
    public void onLocationChanged(Location location) {
        if (latLng == null) {
            setPoint(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
}
