/*
 * Builds a taxi booking screen on top of LocationActivity, which supplies startLocationUpdates,
 * addressOf and the location callback. onCreate wires the views, requests the map asynchronously,
 * starts location updates and loads vehicle types; the map, the first fix and the type list can
 * arrive in any order. Choosing a type (selectVehicle) or getting the pickup (onLocationChanged)
 * triggers getNearBy, which only runs once both are known. Every change to pickup, drop or drivers
 * redraws the whole map through drawMarkers, which does nothing until the map exists. next checks
 * the inputs and opens the estimate screen.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.beltelio.hbs.Adapters.VehicleAdapter;
import com.beltelio.hbs.Adapters.VehicleAdapterT;
import com.beltelio.hbs.DataUtils.DriverVehicleUtils;
import com.beltelio.hbs.DataUtils.VehicleUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking map of a taxi tile: the pickup is the current location, the drop a favourite or a map
 * tap. The vehicle type comes from a spinner, and the free drivers of that type near the pickup
 * are handed on to EstimationTaxiActivity. PassengerMapShareActivity reuses the pickup and drop.
 */
public class PassengerMapActivity extends LocationActivity {
    /**
     * Request code for FavoriteActivity, matched in onActivityResult.
     */
    static final int OPEN_FAV = 3030;

    /**
     * Null until getMapAsync answers; state set before then is drawn by the drawMarkers call in
     * that callback.
     */
    GoogleMap mMap;
    TextView edtLocation, edtDest;
    Spinner spVehicle;
    RecyclerView rvVehicle;
    Button btnNext;
    /**
     * A null Home_Id extra becomes an empty form field, because AsyncTaskImage sends null values
     * as "".
     */
    String Home_Id, Drop_Address = "";
    /**
     * pickLatLng is set once, by the first fix; dropLatLng is replaced by each map tap or
     * favourite.
     */
    LatLng pickLatLng, dropLatLng;
    /** Element 0 is VehicleAdapter's placeholder; vehiclePos 0 means no type chosen. */
    ArrayList<VehicleUtils> vehicleList = new ArrayList<>();
    int vehiclePos = 0;
    /** The chosen type's map icon, filled by VehicleAdapterT once it loads. */
    ArrayList<Bitmap> iconList = new ArrayList<>();
    /**
     * Only drivers of the current type with Available "1"; emptied on every type change.
     */
    ArrayList<DriverVehicleUtils> driverList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_map);

        Home_Id = getIntent().getStringExtra("Home_Id");
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("Home_Name"));
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        edtLocation = findViewById(R.id.edtLocation);
        edtDest = findViewById(R.id.edtDest);
        spVehicle = findViewById(R.id.spVehicle);
        rvVehicle = findViewById(R.id.rvVehicle);
        btnNext = findViewById(R.id.btnNext);
        rvVehicle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // The picked favourite comes back through onActivityResult under OPEN_FAV.
        edtDest.setOnClickListener(v -> startActivityForResult(new Intent(this, FavoriteActivity.class), OPEN_FAV));
        btnNext.setOnClickListener(v -> next());

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> {
            mMap = googleMap;
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // A tap anywhere replaces the drop, labelled with the address addressOf gives for that
            // point.
            mMap.setOnMapClickListener(latLng -> setDrop(latLng, addressOf(this, latLng)));
            drawMarkers();
        });

        startLocationUpdates();
        loadData();
    }

    /** Loads the tile's vehicle types into the spinner. */
    void loadData() {
        // The listener is set before the adapter exists; selecting the placeholder (position 0)
        // only clears drivers and redraws.
        spVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectVehicle(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Home_Id", Home_Id);
        // A failed call gives "", which makes new JSONObject throw; the error is printed and the
        // spinner keeps its old adapter.
        new AsyncTaskImage(this, Services.VEHICLE_TYPES, params, true, response -> {
            try {
                JSONArray jarr = new JSONObject(response).getJSONArray("Vehicle");
                vehicleList.clear();
                // Re-added after clear so that real types start at index 1 and spinner positions
                // equal list indices.
                vehicleList.add(new VehicleUtils());
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    VehicleUtils vehicle = new VehicleUtils();
                    // A missing key in any element throws and stops the loop, so the spinner
                    // adapter is not replaced.
                    vehicle.setVehicle_Id(obj.getString("Vehicle_Id"));
                    vehicle.setTariff_Id(obj.getString("Tariff_Id"));
                    vehicle.setVehicle_Icon(obj.getString("Vehicle_Icon"));
                    vehicle.setVehicle_Icon_Busy(obj.getString("Vehicle_Icon_Busy"));
                    vehicle.setVehicle_Available_Icon(obj.getString("Vehicle_Available_Icon"));
                    vehicleList.add(vehicle);
                }
                spVehicle.setAdapter(new VehicleAdapter(this, vehicleList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Old drivers and icons are cleared at once, so markers of the previous type disappear before
     * the new list arrives. Position 0 clears and redraws only, since getNearBy returns early.
     */
    void selectVehicle(int position) {
        vehiclePos = position;
        driverList.clear();
        iconList.clear();
        if (position > 0) {
            ArrayList<VehicleUtils> chosen = new ArrayList<>();
            chosen.add(vehicleList.get(position));
            // A one-element list of the chosen type; VehicleAdapterT fills iconList, which
            // drawMarkers then uses for every driver.
            rvVehicle.setAdapter(new VehicleAdapterT(this, chosen, iconList));
        }
        drawMarkers();
        getNearBy();
    }

    /** Free drivers of the chosen type around the pickup; needs both. */
    void getNearBy() {
        if (vehiclePos <= 0 || pickLatLng == null) {
            return;
        }
        // Captured at send time so the reply can be checked against the type selected when it
        // arrives.
        String Vehicle_Id = vehicleList.get(vehiclePos).getVehicle_Id();
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Vehicle_Id", Vehicle_Id);
        params.put("Latitude", String.valueOf(pickLatLng.latitude));
        params.put("Longitude", String.valueOf(pickLatLng.longitude));
        params.put("Max_Radius", new SharedPrefs(this).getUserData("Max_Radius"));
        // No progress dialog, since this runs again on every type change and on the first fix.
        new AsyncTaskImage(this, Services.NEAR_BY_DRIVERS, params, false, response -> {
            try {
                JSONArray jarr = new JSONObject(response).getJSONArray("Drivers");
                // An answer for a type the user has since changed is dropped.
                if (vehiclePos <= 0 || !vehicleList.get(vehiclePos).getVehicle_Id().equals(Vehicle_Id)) {
                    return;
                }
                driverList.clear();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    // Drivers whose Available is anything but "1", e.g. "0", are skipped, so every
                    // stored driver has Available "1".
                    if (!obj.getString("Available").equals("1")) {
                        continue;
                    }
                    DriverVehicleUtils driver = new DriverVehicleUtils();
                    driver.setUser_Id(obj.getString("User_Id"));
                    driver.setLatitude(obj.getString("Latitude"));
                    driver.setLongitude(obj.getString("Longitude"));
                    driver.setCommission_Block(obj.getString("Commission_Block"));
                    driver.setAvailable(obj.getString("Available"));
                    driver.setVehicle_Brand(obj.getString("Vehicle_Brand"));
                    driver.setBrand_Model(obj.getString("Brand_Model"));
                    driver.setVehicle_Reg_Number(obj.getString("Vehicle_Reg_Number"));
                    driver.setProfile_Image(obj.getString("Profile_Image"));
                    driver.setUser_Name(obj.getString("User_Name"));
                    driver.setVehicle_Id(obj.getString("Vehicle_Id"));
                    driverList.add(driver);
                }
                drawMarkers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Checks run in a fixed order (type, then pickup, then drop), and only the first failing one
     * shows a toast.
     */
    void next() {
        if (vehiclePos <= 0) {
            Toast.makeText(this, "Please select a vehicle type", Toast.LENGTH_LONG).show();
        } else if (hasPoints()) {
            VehicleUtils vehicle = vehicleList.get(vehiclePos);
            Intent intent = new Intent(this, EstimationTaxiActivity.class);
            intent.putExtra("Vehicle_Id", vehicle.getVehicle_Id());
            intent.putExtra("Pick_Location", pickLatLng);
            intent.putExtra("Drop_Location", dropLatLng);
            intent.putExtra("Home_Id", Home_Id);
            intent.putExtra("Tariff_Id", vehicle.getTariff_Id());
            // The drivers found so far, possibly none, passed as a parcelable list under the key
            // "Driver_Id".
            intent.putParcelableArrayListExtra("Driver_Id", driverList);
            intent.putExtra("Drop_Address", Drop_Address);
            // No discount at this step: an empty code and the id "0".
            intent.putExtra("Discount_Code", "");
            intent.putExtra("Discount_Id", "0");
            intent.putExtra("IB", new SharedPrefs(this).getUserData("IB"));
            startActivity(intent);
        }
    }

    /** Toasts what is still missing. */
    boolean hasPoints() {
        // Returns true only when both pickup and drop are set.
        if (pickLatLng == null) {
            Toast.makeText(this, "Waiting for your current location", Toast.LENGTH_LONG).show();
        } else if (dropLatLng == null) {
            Toast.makeText(this, "Please select a drop location", Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Drivers are not reloaded, because getNearBy depends on the pickup and type, not on the drop.
     */
    void setDrop(LatLng latLng, String address) {
        dropLatLng = latLng;
        Drop_Address = address == null ? "" : address;
        edtDest.setText(Drop_Address);
        drawMarkers();
    }

    void drawMarkers() {
        if (mMap == null) {
            return;
        }
        // Everything is removed and redrawn, so the map always shows exactly the current pickup,
        // drop and driver list.
        mMap.clear();
        if (pickLatLng != null) {
            mMap.addMarker(new MarkerOptions().position(pickLatLng).title("Pickup Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_marker)));
        }
        if (dropLatLng != null) {
            mMap.addMarker(new MarkerOptions().position(dropLatLng).title("Destination Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_marker)));
        }
        for (DriverVehicleUtils driver : driverList) {
            // Coordinates arrive as strings from the server and are parsed here.
            LatLng latLng = new LatLng(Double.parseDouble(driver.getLatitude()), Double.parseDouble(driver.getLongitude()));
            // All drivers share one icon: the first loaded bitmap, or the default car marker until
            // one is loaded.
            mMap.addMarker(new MarkerOptions().position(latLng).title(driver.getUser_Name()).icon(iconList.isEmpty()
                    ? BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker) : BitmapDescriptorFactory.fromBitmap(iconList.get(0))));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the drop unchanged.
        if (requestCode == OPEN_FAV && resultCode == RESULT_OK && data != null) {
            setDrop(data.getParcelableExtra("latLng"), data.getStringExtra("addr"));
        }
    }

    /** The first fix becomes the pickup; later fixes are ignored. */
    @Override
    public void onLocationChanged(Location location) {
        if (pickLatLng != null) {
            return;
        }
        pickLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        edtLocation.setText(addressOf(this, pickLatLng));
        if (mMap != null) {
            // Zoom 15 on the first fix only; if the map is not ready yet, the camera is never
            // moved there later.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickLatLng, 15));
        }
        drawMarkers();
        // The pickup now exists; drivers load at once if a type is already chosen.
        getNearBy();
    }
}
