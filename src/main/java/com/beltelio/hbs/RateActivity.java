/*
 * Lets the signed-in user rate the other party of a ride: a driver or staff driver rates a
 * passenger, and anyone else rates a driver, whose id arrives as the "User_Id" extra. onCreate
 * loads that user's profile, and the profile callback then fetches the selectable tags, so tags
 * load only after the profile request returns. Submitting posts the score, the comment, the chosen
 * tag and both ids. A successful submit and every back path restart the role's main screen in a
 * fresh task.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.beltelio.hbs.Adapters.TagsAdapter1;
import com.beltelio.hbs.Helpers.CustomRatingBar;
import com.beltelio.hbs.Helpers.HashtagView;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateActivity extends AppCompatActivity {
    /**
     * tvTemp is handed to the tags adapter, and the submit handler reads its text as the chosen
     * tag.
     */
    TextView tvSkip,tvShowRating,tvTitle,tvTitle1,tvWordCount,tvName,tvTemp;
    ImageView ivBack,ivUser;
    HashtagView hashtagView;
    CustomRatingBar customRating;
    EditText etComments;
    Button btnSubmit;
    /**
     * Id of the user being rated, taken from the launching intent.
     */
    String User_Id;
    RecyclerView rvTags;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_driver);

        // Roles are compared as exact, case-sensitive strings. Any value other than Driver or
        // Staff_Driver is treated as a passenger for the title, the id order and the back target.
        String type = new SharedPrefs(RateActivity.this).getUserType();
        if (type.equals("Driver") || type.equals("Staff_Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        User_Id = getIntent().getStringExtra("User_Id");
        ivBack = findViewById(R.id.ivBack);
        tvSkip = findViewById(R.id.tvSkip);
        hashtagView = findViewById(R.id.hashtagView);
        customRating = findViewById(R.id.customRating);
        etComments = findViewById(R.id.etComments);
        tvWordCount = findViewById(R.id.tvWordCount);
        ivUser = findViewById(R.id.ivUser);
        tvName = findViewById(R.id.tvName);
        tvTitle1 = findViewById(R.id.tvTitle1);
        tvTitle = findViewById(R.id.tvTitle);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvShowRating = findViewById(R.id.tvShowRating);
        rvTags = findViewById(R.id.rvTags);
        tvTemp = findViewById(R.id.tvTemp);

        rvTags.setHasFixedSize(true);
        // Tags are laid out in a two-column grid.
        rvTags.setLayoutManager(new GridLayoutManager(RateActivity.this, 2));
        rvTags.setNestedScrollingEnabled(false);

        ivBack.setOnClickListener(view -> onBackPressed());
        tvSkip.setOnClickListener(view -> onBackPressed());

        if (type.equals("Driver") || type.equals("Staff_Driver")) {
            tvTitle.setText(R.string.rate_passenger);
            tvTitle1.setText(R.string.en_passenger);
        } else {
            tvTitle.setText(R.string.rate_driver);
            tvTitle1.setText(R.string.en_driver);
        }
        // The profile callback calls getTags from its finally block, so this one call also loads
        // the tags.
        getUserProfile(User_Id);
        Services.closeKeyboard(RateActivity.this, btnSubmit);
        btnSubmit.setOnClickListener(view -> {
            String comments = etComments.getText().toString().trim();
            String rate = String.valueOf(customRating.getScore());
            String tag = tvTemp.getText().toString().trim();

            // The rater and the rated user swap slots by role. Driver 7 rating passenger 12 sends
            // Driver_Id=7 and Passenger_Id=12, and passenger 12 rating driver 7 sends the same
            // pair.
            String driverId="";
            String passengerId="";
            if (type.equals("Driver") || type.equals("Staff_Driver")) {
                driverId=new SharedPrefs(RateActivity.this).getUserId();
                passengerId=User_Id;
            } else {
                driverId=User_Id;
                passengerId=new SharedPrefs(RateActivity.this).getUserId();
            }
            submitRate(driverId,passengerId,comments,rate,tag);
        });
        etComments.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Counts characters of the whole text on each change, so "Nice ride" shows "9 /
                // 120". The 120 is only displayed; this watcher doesn't limit input.
                int count = etComments.getText().toString().length();
                tvWordCount.setText(count + " / 120");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Posts Accesskey and the user id to USER_PROFILE. Name, rating and photo are filled only when
     * Status is "1"; other statuses and parse errors leave the views unchanged.
     */
    public void getUserProfile(String userId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("User_Id", userId);

        AsyncTaskImage.MultiPartRequest multiPartRequest = custRes -> {
            try {
                JSONObject jsonObject = new JSONObject(custRes);
                String status = jsonObject.getString("Status");
                if (status.equals("1")) {
                    JSONObject userArray = jsonObject.getJSONObject("User");
                    String userName = userArray.getString("User_Name");
                    String profileImage = userArray.getString("Profile_Image");
                    String rate = jsonObject.getString("Rate");
                    String loginType = userArray.getString("Login_Type");
                    tvName.setText(userName);
                    tvShowRating.setText(rate);
                    String imageProfile = "";
                    // For "App" logins, Profile_Image is appended to the USER_IMAGES prefix; for
                    // any other login type it is loaded as given.
                    if (loginType.equals("App")) {
                        imageProfile = Services.USER_IMAGES + profileImage;
                    } else {
                        imageProfile = profileImage;
                    }
                    // While the photo loads, Glide shows the bundled ic_user_main drawable as a
                    // thumbnail, and both images are cropped to a circle.
                    Glide.with(RateActivity.this)
                            .load(imageProfile)
                            .thumbnail(Glide.with(RateActivity.this).load(R.drawable.ic_user_main))
                            .apply(RequestOptions.circleCropTransform())
                            .into(ivUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Because getTags runs in finally, the tag list still loads when the profile
                // response fails to parse or has a status other than "1".
                getTags();
            }
        };
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(RateActivity.this, Services.USER_PROFILE, map, true, multiPartRequest);
    }

    /**
     * Requests the rating tags for the signed-in user's type, sent as Category, so drivers and
     * passengers can get different tag sets.
     */
    private void getTags() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Category",new SharedPrefs(RateActivity.this).getUserType());

        AsyncTaskImage.MultiPartRequest multiPartRequest=custRes -> {
            try {
                JSONObject jsonObject=new JSONObject(custRes);
                JSONArray commentsArray=jsonObject.getJSONArray("Rating_Comments");
                ArrayList<String> tagsList=new ArrayList<>();

                for (int i=0;i<commentsArray.length();i++){
                    String comment=commentsArray.getString(i);
                    tagsList.add(comment);
                }
                // The adapter receives rvTags and tvTemp along with the list; tvTemp is the view
                // the submit handler reads the tag from.
                TagsAdapter1 tagsAdapter1 = new TagsAdapter1(RateActivity.this, tagsList,999999999,rvTags,tvTemp);
                rvTags.setAdapter(tagsAdapter1);
                // hashtagView is filled with the same strings as the grid and switched to select
                // mode.
                hashtagView.setData(tagsList);
                hashtagView.setInSelectMode(true);
                hashtagView.removeOnTagSelectListener((tagView, selected) -> {

                });
            }catch (Exception e){
                e.printStackTrace();
            }
        };
        AsyncTaskImage asyncTaskImage=new AsyncTaskImage(RateActivity.this,Services.RATINGS_TAGS,map,false,multiPartRequest);
    }
    /**
     * Category is the rater's own user type, read again from SharedPrefs rather than taken from
     * the ids.
     */
    private void submitRate(String driverId,String passengerId, String comments, String rating,String rate_Tags){
        HashMap<String,String> map=new HashMap<>();
        map.put("Accesskey", Services.Accesskey);
        map.put("Comments",comments);
        map.put("Rating",rating);
        map.put("Driver_Id",driverId);
        map.put("Passenger_Id",passengerId);
        map.put("Rate_Tag",rate_Tags);
        map.put("Category", new SharedPrefs(RateActivity.this).getUserType());

        AsyncTaskImage.MultiPartRequest request=reponse -> {
            try{
                JSONObject jsonObject=new JSONObject(reponse);
                String status=jsonObject.getString("Status");

                // The server's Message is shown for every response that parses. Only Status "1"
                // leaves the screen, through onBackPressed.
                Toast.makeText(this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if(status.equals("1")){
                    onBackPressed();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        };
        AsyncTaskImage asyncTaskImage=new AsyncTaskImage(RateActivity.this,Services.ADD_RATINGS,map,true,request);
    }

    @Override
    public void onBackPressed() {
        String type = new SharedPrefs(RateActivity.this).getUserType();
        if (type.equals("Driver") || type.equals("Staff_Driver")) {
            Intent intent = new Intent(RateActivity.this, DriverMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(RateActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


}
