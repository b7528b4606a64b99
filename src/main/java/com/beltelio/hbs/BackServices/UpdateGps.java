/*
 * Keeps the most recent fused location as two strings and sends it to the server on a repeating
 * timer, for as long as the service lives. onStartCommand brings the service to the foreground,
 * stores the Category extra and, when permission allows, connects a Play services client. It also
 * schedules a one-off runner six seconds later that picks the send gap from the stored user type
 * and starts the loop in callMethod. onConnected subscribes this object to location updates, and
 * onLocationChanged overwrites Latitude and Longitude, which updateGps reads on each tick.
 * onDestroy removes the loop and stops the updates.
 */
package com.beltelio.hbs.BackServices;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.LocationActivity;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.R;

import java.util.HashMap;

/**
 * Started service that keeps the latest fused location in Latitude and Longitude and posts it to
 * UPDATE_GPS on a repeating timer. The gap depends on the stored user type. Callers start it with
 * startForegroundService, so it runs in the foreground with an ongoing notification.
 */
public class UpdateGps extends Service implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /**
     * Set only by buildGoogleApiClient, so it stays null when the location permission is missing
     * on API 23 and above.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The stored gap in seconds, times 1000. It stays 0 until the delayed runner sets it.
     */
    int SEND_GPS_GAP_MILLIS = 0;
    /**
     * Runs the repeating send loop. It is built at construction, so it posts to the looper of the
     * thread that creates the service.
     */
    final Handler ha = new Handler();
    /**
     * Both are null until the first location arrives, and updateGps sends nothing while either is
     * null.
     */
    String Latitude, Longitude;
    /** The "Category" extra it was started with, posted with each update. */
    String Category = "";
    /**
     * The current send loop, kept so that callMethod and onDestroy can remove it from ha.
     */
    Runnable runnable;
    /**
     * Both values are copied from Services when the service object is constructed.
     */
    public String Accesskey = Services.Accesskey;
    public String UPDATE_GPS = Services.UPDATE_GPS;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startInForeground();
        // A sticky restart passes no intent.
        Category = intent != null ? intent.getStringExtra("Category") : "";

        // Below API 23 location permission is granted at install time, so the client is built
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

        // A separate handler used only for the delayed setup below, kept apart from ha so it does
        // not mix with the send loop.
        final Handler handler = new Handler();

        Runnable runner = new Runnable() {
            @Override
            public void run() {

                // The user type decides which gap key is read. Any type other than Driver,
                // Staff_Driver or Client never reaches callMethod, so no updates are sent.
                String userType = new SharedPrefs(getApplicationContext()).getUserType();
                if (userType.equals("Driver") || userType.equals("Staff_Driver")) {
                    String data = new SharedPrefs(getApplicationContext()).getDataPage1("Driver_Gps_Update_Gap");
                    // An empty stored gap falls back to 60 seconds. A stored "30" becomes 30 *
                    // 1000 = 30000 ms, and Integer.parseInt needs a whole number.
                    if (data.equals("")) {
                        data = "60";
                    }
                    SEND_GPS_GAP_MILLIS = Integer.parseInt(data) * 1000;
                    callMethod();
                }

                // This is a separate check, not an else-branch. A Client type matches only here.
                if (new SharedPrefs(getApplicationContext()).getUserType().equals("Client")) {
                    String data = new SharedPrefs(getApplicationContext()).getDataPage1("Passenger_Gps_Update_Gap");
                    if (data.equals("")) {
                        data = "60";
                    }
                    SEND_GPS_GAP_MILLIS = Integer.parseInt(data) * 1000;
                    callMethod();
                }

                // The runner was posted once, so this only clears any copy of it that is still
                // pending.
                handler.removeCallbacks(this);
            }
        };

        // The gap is read from prefs six seconds after start. The first send then follows a full
        // gap after that, for example 6 s + 60 s by default.
        handler.postDelayed(runner, 6000);

        // With START_STICKY the system may recreate the service after killing it, which runs this
        // method again.
        return START_STICKY;

    }

    public void callMethod() {
        // A repeated start replaces the running send loop instead of adding a second one.
        if (runnable != null) {
            ha.removeCallbacks(runnable);
        }

        // Reposts itself on ha after every send, so updates repeat every SEND_GPS_GAP_MILLIS
        // until onDestroy removes it.
        runnable = new Runnable() {
            @Override
            public void run() {
                updateGps();
                // SEND_GPS_GAP_MILLIS is read on every repost, so a gap changed by a later start
                // applies from the next tick.
                ha.postDelayed(this, SEND_GPS_GAP_MILLIS);
            }
        };

        ha.postDelayed(runnable, SEND_GPS_GAP_MILLIS);
    }

    public void updateGps() {

        // The map is filled and logged even when the coordinates are still null. The null check
        // below only guards the network call.
        HashMap<String, String> data = new HashMap<>();
        data.put("Accesskey", Accesskey);
        data.put("Latitude", Latitude);
        data.put("Longitude", Longitude);
        data.put("User_Id", new SharedPrefs(getApplicationContext()).getUserId());
        data.put("Category", Category);
        Log.e("update_Data", data.toString() + "_");

        if (Latitude != null && Longitude != null) {
            // The server response is only logged and changes no state here.
            new AsyncTaskImage(getApplicationContext(), UPDATE_GPS, data, false, result -> {
                try {
                    Log.e("update_Res", result + "_");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Shows the ongoing notification that startForegroundService requires, on its own channel from
     * API 26.
     */
    private void startInForeground() {
        // Notification channels exist only from API 26. On older versions the builder ignores the
        // channel id.
        String channelId = "hbs_gps";
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, "Location updates", NotificationManager.IMPORTANCE_LOW));
        }
        // Notification id 1 is reused on every start, so repeated starts update the same
        // notification.
        startForeground(1, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Sharing your location")
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (runnable != null) {
            ha.removeCallbacks(runnable);
        }
        // Passes this as the listener so that the subscription made in onConnected is the one
        // removed.
        LocationActivity.stopLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Building the GoogleApi client
     */
    private synchronized void buildGoogleApiClient() {
        // Registers this object as the connection callback, so onConnected starts the location
        // request once the client connects.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest request = new LocationRequest();
        // Requests an update every 100 ms. Each new location only overwrites the stored strings,
        // and just the value present at a send tick is posted.
        request.setInterval(100).setFastestInterval(100);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Checked again because the request needs the grant, and the client may also exist on
        // pre-23 builds.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Any exception from the request is dropped. The coordinates then stay null and no
            // update is posted.
            try {
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, request, this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }


    @Override
    public void onLocationChanged(Location mLastLocation) {
        // Only the provider label on the Location changes here. The posted strings come from
        // latitude and longitude alone, so the label never reaches the server.
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false;
        try {
            isGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isGpsProviderEnabled) {
            mLastLocation.setProvider(LocationManager.GPS_PROVIDER);
        } else {
            mLastLocation.setProvider(LocationManager.NETWORK_PROVIDER);
        }

        // Stored with String.valueOf, so 6.9271 becomes "6.9271" with no fixed number of decimals.
        Latitude = String.valueOf(mLastLocation.getLatitude());
        Longitude = String.valueOf(mLastLocation.getLongitude());
    }

}
