/*
 * Shows a map that recenters at zoom 15 on each location the parent LocationActivity reports. The
 * map and the first fix arrive on their own schedules. moveCamera acts only once both exist, so
 * whichever arrives second triggers the first move.
 */
package com.beltelio.hbs;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/** The driver's heat-map row: a map that follows the driver's location. */
public class ToolsActivity extends LocationActivity {
    GoogleMap mMap;
    LatLng currentLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
            mMap = googleMap;
            moveCamera();
        });
        // Updates start at once, possibly before the map is ready; early fixes then only store
        // currentLatLng.
        startLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        moveCamera();
    }

    private void moveCamera() {
        // Each new fix animates the camera to it and sets the zoom back to 15, even if the user
        // zoomed the map in between.
        if (mMap != null && currentLatLng != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15.0f));
        }
    }
}
