/*
 * Fills the profile screen from one USER_PROFILE request keyed by the stored user id, sent once
 * from onCreate after every view is bound. Fields change only when the response Status is "1".
 * Otherwise, or on a parse error, the layout's own values remain. The rewards row opens
 * FinanceHistoryActivity with isFinance false, and the back icon acts as the back key.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the logged-in user's name, e-mail, mobile number and photo from USER_PROFILE, and a row that opens
 * the user's rewards history.
 */
public class ProfileActivity extends AppCompatActivity {
    ImageView ivUser;
    TextView tvUserName, tvUserEmail, tvMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ivUser = findViewById(R.id.ivUser);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvMobile = findViewById(R.id.tvMobile);
        findViewById(R.id.tvRewards).setOnClickListener(v -> {
            // The same history screen serves other entries; this row always opens it with
            // isFinance set to false.
            Intent intent = new Intent(ProfileActivity.this, FinanceHistoryActivity.class);
            intent.putExtra("isFinance", false);
            startActivity(intent);
        });
        // Called last, so the TextViews and ImageView that the callback writes to are already
        // bound.
        getUserProfile();
    }

    private void getUserProfile() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        new AsyncTaskImage(this, Services.USER_PROFILE, params, true, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getString("Status").equals("1")) {
                    JSONObject User = jsonObject.getJSONObject("User");
                    tvUserName.setText(User.getString("User_Name"));
                    tvUserEmail.setText(User.getString("Email_Id"));
                    tvMobile.setText(User.getString("Mobile_No"));
                    String Profile_Image = User.getString("Profile_Image");
                    // App logins give a file name, which is appended to USER_IMAGES; for example,
                    // "a.jpg" becomes USER_IMAGES followed by "a.jpg". Other login types use
                    // Profile_Image exactly as returned.
                    if (User.getString("Login_Type").equals("App")) {
                        Profile_Image = Services.USER_IMAGES + Profile_Image;
                    }
                    // The bundled user icon is shown as a thumbnail until the photo loads, and
                    // both are cropped to a circle.
                    Glide.with(this).load(Profile_Image).thumbnail(Glide.with(this).load(R.drawable.ic_user_main))
                            .apply(RequestOptions.circleCropTransform()).into(ivUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
