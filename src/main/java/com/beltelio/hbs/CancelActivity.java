/*
 * Lets the user pick one reason from the cancel_reasons array and posts the cancellation. The
 * reasons and a parallel list of selection flags both go to CancelAdapter, which also gets the
 * RecyclerView. On submit, the first reason whose flag is true is sent to
 * CHANGE_SHARE_REQUEST_STATUS or CHANGE_REQUEST_STATUS, depending on Request_Id. A Status of "1"
 * in the reply clears the task and restarts MainActivity.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.Adapters.CancelAdapter;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Cancels the passenger's booked trip with a reason. Request_Id "0" means a share request
 * (Share_Request_Id); success goes home.
 */
public class CancelActivity extends AppCompatActivity {
    String Request_Id, Share_Request_Id;
    ArrayList<String> reasonList;
    ArrayList<Boolean> selectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);
        Request_Id = getIntent().getStringExtra("Request_Id");
        Share_Request_Id = getIntent().getStringExtra("Share_Request_Id");

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tvTitle)).setText("Cancel Ride");
        reasonList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.cancel_reasons)));
        // Starts with one false flag per reason, so the two lists line up index for index and the
        // adapter can mark a choice by position.
        selectList = new ArrayList<>(Collections.nCopies(reasonList.size(), false));
        RecyclerView rvCancel = findViewById(R.id.rvCancel);
        rvCancel.setLayoutManager(new LinearLayoutManager(this));
        rvCancel.setAdapter(new CancelAdapter(this, reasonList, selectList, rvCancel));

        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // indexOf finds the first true flag, so if several were set only the earliest reason
            // is sent. -1 means nothing was picked.
            int pos = selectList.indexOf(true);
            if (pos < 0) {
                Toast.makeText(this, "Please select a reason", Toast.LENGTH_LONG).show();
            } else {
                cancel(reasonList.get(pos));
            }
        });
    }

    private void cancel(String reason) {
        // Only the exact string "0" takes the share branch. Any other value is sent unchanged as
        // Request_Id.
        boolean isShare = Request_Id.equals("0");
        String category = new SharedPrefs(this).getUserType();
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        if (isShare) {
            params.put("Share_Request_Id", Share_Request_Id);
        } else {
            params.put("Request_Id", Request_Id);
        }
        params.put("Cancel_Reason", reason);
        params.put("Request_Status", "Cancel");
        // Staff_Driver is reported to the server as "Driver". Every other user type is sent
        // unchanged, so "Client" stays "Client".
        params.put("Category", category.equals("Staff_Driver") ? "Driver" : category);
        new AsyncTaskImage(this, isShare ? Services.CHANGE_SHARE_REQUEST_STATUS : Services.CHANGE_REQUEST_STATUS, params, true, response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // The server's Message is shown whatever the status. A reply that is not JSON or
                // lacks a key is only logged, and the screen stays open.
                Toast.makeText(this, obj.getString("Message"), Toast.LENGTH_LONG).show();
                if (obj.getString("Status").equals("1")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back
                    // from MainActivity cannot return here.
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
