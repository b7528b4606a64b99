/*
 * Turns the Share_Ride_Array JSON text from its intent into ShareUtils rows, each with its own
 * list of legs, and shows them in a RecyclerView. The adapter reports ticks and unticks, and
 * selectedPos tracks the chosen row. Confirm needs a ticked row and posts its Share_Ride_Id to
 * SHARE_REQUEST, together with the passenger id and the pickup, drop, addresses, payment type and
 * estimated price from the intent. On Status "1" it opens TripPassengerActivity on a cleared task
 * with the new Share_Request_Id.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.Adapters.SelectShareRideAdapter;
import com.beltelio.hbs.DataUtils.ShareUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the share-ride offers passed on by EstimationShareActivity. The ticked offer is requested
 * for this trip, and the trip screen then waits for the driver.
 */
public class SelectShareRideActivity extends AppCompatActivity {
    RecyclerView rvShareRide;
    /**
     * Filled once in onCreate in the order of the JSON array, so an adapter position indexes
     * straight into it.
     */
    ArrayList<ShareUtils> rideList = new ArrayList<>();
    /** The last ticked offer; -1 while none is ticked. */
    int selectedPos = -1;
    /**
     * Both come from the intent. Drop_Location may be absent, and is then sent as empty
     * coordinates.
     */
    LatLng Pick_Location, Drop_Location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_share_ride);
        Pick_Location = getIntent().getParcelableExtra("Pick_Location");
        Drop_Location = getIntent().getParcelableExtra("Drop_Location");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tvTitle)).setText("Select Share Ride");
        rvShareRide = findViewById(R.id.rvShareRide);
        rvShareRide.setLayoutManager(new LinearLayoutManager(this));

        // A parse error stops the loop where it happens: offers parsed before it stay listed, the
        // rest are lost, and the error is only logged.
        try {
            JSONArray rides = new JSONArray(getIntent().getStringExtra("Share_Ride_Array"));
            for (int i = 0; i < rides.length(); i++) {
                JSONObject obj = rides.getJSONObject(i);
                ShareUtils ride = new ShareUtils();
                ride.setShare_Ride_Id(obj.getString("Share_Ride_Id"));
                ride.setStart_Date(obj.getString("Start_Date"));
                ride.setStart_Time(obj.getString("Start_Time"));
                ride.setStart_Address(obj.getString("Start_Address"));
                ride.setStop_Address(obj.getString("Stop_Address"));
                ride.setBook_Seats(obj.getString("Book_Seats"));
                ride.setSeats_Offer(obj.getString("Seats_Offer"));
                // Each offer's Legs become separate ShareUtils items holding latitude, longitude
                // and address as strings.
                ArrayList<ShareUtils> legs = new ArrayList<>();
                JSONArray jLegs = obj.getJSONArray("Legs");
                for (int j = 0; j < jLegs.length(); j++) {
                    ShareUtils leg = new ShareUtils();
                    leg.setLatitude(jLegs.getJSONObject(j).getString("Latitude"));
                    leg.setLongitude(jLegs.getJSONObject(j).getString("Longitude"));
                    leg.setAddress(jLegs.getJSONObject(j).getString("Address"));
                    legs.add(leg);
                }
                ride.setLegsList(legs);
                rideList.add(ride);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SelectShareRideAdapter adapter = new SelectShareRideAdapter(this, rideList);
        // A tick moves the selection to that row. An untick clears it only when that row is the
        // selected one, so unticking an older row keeps the newer choice. For example, tick 2,
        // tick 4, untick 2 leaves selectedPos at 4.
        adapter.setListener((pos, isChecked) -> {
            if (isChecked) {
                selectedPos = pos;
            } else if (selectedPos == pos) {
                selectedPos = -1;
            }
        });
        rvShareRide.setAdapter(adapter);

        findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            // -1 means no row is ticked, so no request is sent.
            if (selectedPos < 0) {
                Toast.makeText(this, "Please select a share ride", Toast.LENGTH_LONG).show();
            } else {
                sendShareRequest(rideList.get(selectedPos).getShare_Ride_Id());
            }
        });
    }

    private void sendShareRequest(String Share_Ride_Id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Share_Ride_Id", Share_Ride_Id);
        params.put("Passenger_Id", new SharedPrefs(this).getUserId());
        params.put("Pick_Latitude", String.valueOf(Pick_Location.latitude));
        params.put("Pick_Longitude", String.valueOf(Pick_Location.longitude));
        // Addresses, payment type and price are passed through from the intent; a missing extra
        // puts null into the map.
        params.put("Pick_Locations", getIntent().getStringExtra("Pick_Address"));
        // With no drop point, both drop coordinates are sent as empty strings.
        params.put("Drop_Latitude", Drop_Location == null ? "" : String.valueOf(Drop_Location.latitude));
        params.put("Drop_Longitude", Drop_Location == null ? "" : String.valueOf(Drop_Location.longitude));
        params.put("Drop_Locations", getIntent().getStringExtra("Drop_Address"));
        params.put("Payment_Type", getIntent().getStringExtra("Payment_Type"));
        params.put("Estimated_Price", getIntent().getStringExtra("Estimated_Price"));
        new AsyncTaskImage(this, Services.SHARE_REQUEST, params, true, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // The server message is shown whatever the Status is.
                Toast.makeText(this, obj.getString("Message"), Toast.LENGTH_LONG).show();
                if (obj.getString("Status").equals("1")) {
                    Intent intent = new Intent(this, TripPassengerActivity.class);
                    intent.putExtra("Share_Request_Id", obj.getString("Share_Request_Id"));
                    // The trip screen gets the share request id, with Request_Id set to "0".
                    intent.putExtra("Request_Id", "0");
                    // The flags clear the whole task, so back from the trip screen cannot return
                    // to the booking screens; finish ends this one too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
