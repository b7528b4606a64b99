/*
 * Shows the signed-in driver's own rating summary: score, number of ratings, confirmed and
 * rejected rides with their percentages, profile photo, paged comments and tag counts. onCreate
 * sends a single request for the current user id, and its callback fills the views and then builds
 * the comments pager with its arrows and the tags grid. onResume rebuilds the bottom navigation
 * bar each time the screen returns to the front.
 */
package com.beltelio.hbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.beltelio.hbs.Adapters.BottomAdapterDriver;
import com.beltelio.hbs.Adapters.CommentsPagerAdapter;
import com.beltelio.hbs.Adapters.TagsAdapter;
import com.beltelio.hbs.DataUtils.TagUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingActivity extends AppCompatActivity {
    ImageView ivUser,ivNextPage,ivBackPage;
    TextView tvShowRating,tvCancelRate,tvConfirmRate,tvConfirm,tvCancel,tvTotalRating;
    RecyclerView rvTags;
    ViewPager vpComments;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        // Unlike the rating form, this screen keeps the display on without checking the user's
        // role.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ivUser = findViewById(R.id.ivUser);
        tvShowRating = findViewById(R.id.tvShowRating);
        tvCancelRate = findViewById(R.id.tvCancelRate);
        tvConfirmRate = findViewById(R.id.tvConfirmRate);
        tvConfirm = findViewById(R.id.tvConfirm);
        tvCancel = findViewById(R.id.tvCancel);
        ivNextPage = findViewById(R.id.ivNextPage);
        ivBackPage = findViewById(R.id.ivBackPage);
        tvTotalRating = findViewById(R.id.tvTotalRating);
        rvTags = findViewById(R.id.rvTags);
        vpComments = findViewById(R.id.vpComments);

        rvTags.setHasFixedSize(true);
        rvTags.setNestedScrollingEnabled(false);
        // Tag counts are shown in a two-column grid.
        rvTags.setLayoutManager(new GridLayoutManager(RatingActivity.this,2));

        getDriverRate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBottomLayout(this);
    }

    /**
     * Creates a new four-column adapter on each resume. The listener gets the tapped position and
     * an isStaff flag, and each flag has its own mapping of positions to screens.
     */
    private void setBottomLayout(Context context) {
        // Bottom Adapter
        RecyclerView rvBottom = findViewById(R.id.rvBottom);
        rvBottom.setHasFixedSize(true);
        rvBottom.setLayoutManager(new GridLayoutManager(context, 4));
        rvBottom.setNestedScrollingEnabled(false);
        BottomAdapterDriver bottomAdapter;
        bottomAdapter = new BottomAdapterDriver(context,3);
        rvBottom.setAdapter(bottomAdapter);
        bottomAdapter.setListener((position, isStaff) -> {
            // For staff, only position 3 opens messages. Otherwise 0 restarts DriverMainActivity
            // in a fresh task and closes this screen, 1 opens earnings and 2 opens messages. Any
            // other position does nothing.
            if (isStaff) {
                switch (position) {
                    case 3:
                        Intent intent2 = new Intent(context, MessageActivity.class);
                        startActivity(intent2);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        Intent intent0 = new Intent(context, DriverMainActivity.class);
                        intent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent0);
                        finish();
                        break;
                    case 1:
                        Intent intent1 = new Intent(context, TripEarningActivity.class);
                        startActivity(intent1);
                        break;
                    case 2:
                        Intent intent2 = new Intent(context, MessageActivity.class);
                        startActivity(intent2);
                        break;
                }
            }
        });
    }
    /**
     * Posts Accesskey and the current user id to GET_DRIVER_RATING. Each field is read with
     * getString, so one missing key throws, and the catch then skips every later step, including
     * the pager and the tags.
     */
    private void getDriverRate(){
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id",new SharedPrefs(RatingActivity.this).getUserId());

        AsyncTaskImage.MultiPartRequest multiPartRequest=custRes -> {
            try{
                JSONObject jsonObject=new JSONObject(custRes);
                String rate=jsonObject.getString("Rate");
                String countRate=jsonObject.getString("Count_Rate");
                String confirmRides=jsonObject.getString("Confirm_Rides");
                String rejectRides=jsonObject.getString("Reject_Rides");
                String allRides=jsonObject.getString("All_Rides");
                String profileImage=jsonObject.getString("Profile_Image");
                String rejectRidesRate=jsonObject.getString("Reject_Rides_Rate");
                String confirmRidesRate=jsonObject.getString("Confirm_Rides_Rate");
                String loginType=jsonObject.getString("Login_Type");

                tvShowRating.setText(rate);
                tvTotalRating.setText(countRate);
                // The percentages come from the server and are not computed here: Reject_Rides
                // "2", All_Rides "40" and Reject_Rides_Rate "5" show as "2 of 40" and "5 %".
                tvCancel.setText(rejectRides+" of "+allRides);
                tvCancelRate.setText(rejectRidesRate+" %");
                tvConfirm.setText(confirmRides+" of "+allRides);
                tvConfirmRate.setText(confirmRidesRate+" %");

                String imageProfile="";
                // Same rule as the rating form: "App" logins get the USER_IMAGES prefix, and other
                // login types load Profile_Image as given.
                if(loginType.equals("App"))
                    imageProfile= Services.USER_IMAGES+profileImage;
                else
                    imageProfile=profileImage;
                Glide.with(RatingActivity.this)
                        .load(imageProfile)
                        .thumbnail(Glide.with(RatingActivity.this).load(R.drawable.ic_user_main))
                        .apply(RequestOptions.circleCropTransform())
                        .into(ivUser);

                // Rate_Comments is a flat array of strings, one pager page per comment.
                JSONArray commentsArray=jsonObject.getJSONArray("Rate_Comments");
                ArrayList<String> list=new ArrayList<>();
                for(int i=0;i<commentsArray.length();i++){
                    list.add(commentsArray.getString(i));
                }
                CommentsPagerAdapter commentsPagerAdapter=new CommentsPagerAdapter(RatingActivity.this,list);
                vpComments.setAdapter(commentsPagerAdapter);

                // The arrows move one page at a time. ViewPager keeps the index inside the
                // adapter's range, so a tap past either end stays on the edge page.
                ivBackPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vpComments.setCurrentItem(vpComments.getCurrentItem()-1);
                    }
                });
                ivNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vpComments.setCurrentItem(vpComments.getCurrentItem()+1);
                    }
                });
                // Sets the arrows for the first page: with zero or one comment both stay hidden,
                // otherwise only "next" is shown.
                if(list.size()==0 || list.size()==1) {
                    ivBackPage.setVisibility(View.INVISIBLE);
                    ivNextPage.setVisibility(View.INVISIBLE);
                }
                else{
                    ivBackPage.setVisibility(View.INVISIBLE);
                    ivNextPage.setVisibility(View.VISIBLE);
                }

                // With three comments, page 0 shows only "next", page 2 only "back", and page 1
                // both. Page 0 is tested first, so with a single page the last-page branch is
                // never reached.
                vpComments.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        if (i == 0) {
                            ivBackPage.setVisibility(View.INVISIBLE);
                            ivNextPage.setVisibility(View.VISIBLE);
                        } else if (i == (list.size() - 1)) {
                            ivBackPage.setVisibility(View.VISIBLE);
                            ivNextPage.setVisibility(View.INVISIBLE);
                        } else {
                            ivBackPage.setVisibility(View.VISIBLE);
                            ivNextPage.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

                // Each Tags_Array entry is an object whose Tag and Tag_Count strings are copied
                // into a TagUtils for the grid adapter.
                JSONArray tagsArray=jsonObject.getJSONArray("Tags_Array");
                ArrayList<TagUtils> tagsList=new ArrayList<>();
                for(int i=0;i<tagsArray.length();i++){
                    JSONObject jsonObject1=tagsArray.getJSONObject(i);
                    String tag=jsonObject1.getString("Tag");
                    String tagCount=jsonObject1.getString("Tag_Count");

                    TagUtils tagUtils=new TagUtils();
                    tagUtils.setTag_Count(tagCount);
                    tagUtils.setTag_Name(tag);

                    tagsList.add(tagUtils);
                }
                TagsAdapter tagsAdapter=new TagsAdapter(RatingActivity.this,tagsList);
                rvTags.setAdapter(tagsAdapter);

            }catch (Exception e){
                e.printStackTrace();
            }
        };
        AsyncTaskImage asyncTaskImage=new AsyncTaskImage(RatingActivity.this,Services.GET_DRIVER_RATING,map,true,multiPartRequest);
    }
}
