/*
 * Shows one ride's receipt. onCreate reads the ride id and open type from the launching intent,
 * wires the back and save buttons, and fetches the receipt at once. Both network calls post
 * Accesskey, Ride_Id and Open_Type, and each handles the JSON reply in a callback. The reply's
 * "Requests" object fills the five labels. The send call also posts the stored user id and shows
 * the server's Message as a toast. Parse failures are only printed, so the labels keep their
 * layout text.
 */
package com.beltelio.hbs;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A ride's receipt (REQUEST_LIST_SINGLE by Ride_Id and Open_Type); "Email Receipt" sends it with
 * SEND_RIDE_EMAIL.
 */
public class TripReceiptActivity extends AppCompatActivity {
    /**
     * Written only from getReceipt's callback, so they must be looked up before that call is made.
     */
    TextView tvVehicleType, tvPickAddress, tvDropAddress, tvName, tvInfo;
    /**
     * Read once in onCreate and reused by both requests; either is null when the launching intent
     * lacks that extra, and it is then put into the params as it is.
     */
    String Ride_Id, Open_Type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_receipt);
        Ride_Id = getIntent().getStringExtra("Ride_Id");
        Open_Type = getIntent().getStringExtra("Open_Type");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        tvVehicleType = findViewById(R.id.tvVehicleType);
        tvPickAddress = findViewById(R.id.tvPickAddress);
        tvDropAddress = findViewById(R.id.tvDropAddress);
        tvName = findViewById(R.id.tvName);
        tvInfo = findViewById(R.id.tvInfo);
        // Despite the save id, this button sends the receipt by email rather than storing
        // anything.
        findViewById(R.id.tvSave).setOnClickListener(v -> sendRideMail());
        // Called last because the callback writes into the label fields looked up above.
        getReceipt();
    }

    private void getReceipt() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);
        new AsyncTaskImage(this, Services.REQUEST_LIST_SINGLE, params, true, response -> {
            try {
                // Any missing key throws and lands in the catch. Labels set before the failing key
                // keep their new text: if Brand_Model is absent, the first four labels are filled
                // and tvInfo is left unchanged.
                JSONObject Requests = new JSONObject(response).getJSONObject("Requests");
                tvVehicleType.setText("Vehicle: " + Requests.getString("Vehicle_Name"));
                tvPickAddress.setText("From: " + Requests.getString("Pick_Address"));
                tvDropAddress.setText("To: " + Requests.getString("Drop_Address"));
                tvName.setText("Driver: " + Requests.getString("User_Name"));
                // Joins three vehicle fields with hyphens in the order model, registration, brand.
                tvInfo.setText(Requests.getString("Brand_Model") + "-" + Requests.getString("Vehicle_Reg_Number") + "-" + Requests.getString("Vehicle_Brand"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void sendRideMail() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Ride_Id", Ride_Id);
        params.put("Open_Type", Open_Type);
        // The signed-in user's id comes from shared preferences, so the server knows whom to mail.
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.SEND_RIDE_EMAIL, params, true, response -> {
            try {
                // Shows whatever Message text the server returns; if the reply has no Message, no
                // toast appears.
                Toast.makeText(this, new JSONObject(response).getString("Message"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
