/*
 * Shows the signed-in user's messages as a list loaded from the server, with a bottom navigation
 * bar for driver-type users. onCreate sets up the list and calls getMsg once. getMsg posts the
 * access key and user id, turns each entry of the reply's Message_Array into a MessageUtils, and
 * installs a new MessageAdapter. Dates pass through convertDate on the way. onResume rebuilds the
 * bottom bar on every resume, so the bar only exists for the two driver user types.
 */
package com.beltelio.hbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.Adapters.BottomAdapterDriver;
import com.beltelio.hbs.Adapters.MessageAdapter;
import com.beltelio.hbs.DataUtils.MessageUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {
    RecyclerView rvMsg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        String USER_TYPE = new SharedPrefs(this).getUserType();
        // Only the "Driver" and "Staff_Driver" user types keep the screen awake here; every other
        // type gets the normal screen timeout.
        if(USER_TYPE.equals("Driver")|| USER_TYPE.equals("Staff_Driver")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // rvMsg stays empty until the callback in getMsg sets its adapter, so a failed request
        // leaves a blank list.
        rvMsg = findViewById(R.id.rvMsg);
        rvMsg.setHasFixedSize(true);
        rvMsg.setLayoutManager(new LinearLayoutManager(this));
        rvMsg.setNestedScrollingEnabled(false);

        getMsg();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same two user types gate the bottom bar, so other users never get a listener on
        // rvBottom.
        String USER_TYPE = new SharedPrefs(this).getUserType();
        if(USER_TYPE.equals("Driver")|| USER_TYPE.equals("Staff_Driver")){
            setBottomLayout(this);
        }
    }
    /**
     * Builds a four-column grid of navigation items; the listener gets the tapped position and
     * whether the item belongs to the staff set.
     */
    private void setBottomLayout(Context mContext){
        final RecyclerView rvBottom = findViewById(R.id.rvBottom);

        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(mContext, 4));
        rvBottom.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter = new BottomAdapterDriver( mContext,2);
        rvBottom.setAdapter(bottomAdapter);
        bottomAdapter.setListener((position, isStaff) -> {
            if(isStaff){
                // In the staff set only position 3 reacts, and it stacks a fresh MessageActivity
                // on top of this one.
                if(position==3){
                    //message
                    startActivity(new Intent(mContext, MessageActivity.class));
                }
            }else{

                if(position==0){
                    //home
                    Intent intent = new Intent(mContext, DriverMainActivity.class);
                    // Clearing the task makes DriverMainActivity the only screen left, and finish
                    // also drops this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();

                }else if(position==1){
                    //earning
                    startActivity(new Intent(mContext, TripEarningActivity.class));
                }else if(position==2){
                    // no action for this item
                }else if(position==3){
                    //rating
                    startActivity(new Intent(mContext, RatingActivity.class));
                }
            }
        });

    }

    /**
     * Each call replaces the whole adapter rather than appending, so repeated calls show only the
     * latest reply.
     */
    private void getMsg() {
        HashMap<String,String> postData = new HashMap<>();
        postData.put("Accesskey", Services.Accesskey);
        postData.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.GET_MSG, postData, true,
                response -> {
                    try {
                        JSONObject payload = new JSONObject(response);

                        // A missing Message_Array key throws into the catch below and no adapter
                        // is set; an empty array gives an empty adapter.
                        JSONArray jsonArray =payload.getJSONArray("Message_Array");

                        ArrayList<MessageUtils> arrayList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String Message_Id = jsonObject.getString("Message_Id");
                            String Title = jsonObject.getString("Title");
                            String Image = jsonObject.getString("Image");
                            String Message = jsonObject.getString("Message");
                            // Any entry lacking one of these five keys aborts the whole loop, so
                            // none of the messages are shown.
                            String Date = jsonObject.getString("Date");

                            MessageUtils utils = new MessageUtils();
                            utils.setMessage_Id(Message_Id);
                            // The server sends only the image name, and prefixing the base address
                            // turns it into a loadable URL.
                            utils.setImage(Services.MSG_IMAGES+Image);
                            utils.setDate(convertDate( Date));
                            utils.setMessage(Message);
                            utils.setTitle(Title);


                            arrayList.add(utils);
                        }
                        MessageAdapter mAdapter = new MessageAdapter(this,arrayList);
                        rvMsg.setAdapter(mAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and rewrites it as day, three-letter English month and
     * four-digit year, dropping the time. On any parse failure it returns the empty string, so
     * that row shows a blank date.
     */
    public String convertDate(String date) {
        String text ="";
        try {
            // Locale.ENGLISH keeps month names and digits the same on every device locale.
            java.util.Date date_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH).parse(date);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM yyyy"
                    ,Locale.ENGLISH);
            text = newFormat.format(date_);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;

    }
}
