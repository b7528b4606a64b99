/*
 * Base for screens that need fused location. A subclass calls startLocationUpdates; once the
 * client connects, onConnected asks for high-accuracy fixes about once a second, and each fix
 * reaches the subclass's onLocationChanged. Nothing starts unless fine location permission is
 * already granted, and this class never asks for it. onDestroy tears down whatever client was
 * built, and addressOf is a static reverse-geocoding helper for subclasses.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/** A screen fed by fused location updates, which it stops when destroyed. */
public abstract class LocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Null until startLocationUpdates builds it, and it stays null without permission;
     * stopLocationUpdates handles that case.
     */
    GoogleApiClient mGoogleApiClient;

    protected void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest request = new LocationRequest();
        // Both intervals are 1000 ms, so updates aim for once a second and never come faster than
        // that.
        request.setInterval(1000).setFastestInterval(1000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Permission is checked again because the request call needs it and it can be revoked
        // between connecting and this callback.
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
        stopLocationUpdates(mGoogleApiClient, this);
    }

    /** Ends the listener's updates and the client's connection, if there is a client. */
    public static void stopLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
        }
        if (client != null) {
            client.disconnect();
        }
    }

    /** Address lines joined with ", "; "" when the lookup fails or finds nothing. */
    static String addressOf(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latLng.latitude, latLng.longitude, 1);
            StringBuilder address = new StringBuilder();
            // getMaxAddressLineIndex is the last index, so the loop bound is inclusive; it is -1
            // when there are no lines, which gives "". An empty result list makes get(0) throw,
            // and the catch turns that into "".
            for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                address.append(i == 0 ? "" : ", ").append(addresses.get(0).getAddressLine(i));
            }
            return address.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
