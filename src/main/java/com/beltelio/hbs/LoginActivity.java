/*
 * Signs in a client, driver or staff driver chosen in the radio group. Blank fields are rejected
 * on the device; otherwise the email, password, category and Firebase token go to the login
 * service. On status "1", the user's name, email, type and id and every key of the returned
 * Settings object are stored in SharedPrefs, and then SplashActivity.route picks the next screen.
 * The token is fetched asynchronously at start and is still "" if login is pressed before it
 * arrives.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    RadioGroup rgCategory;
    EditText edtEmail, edtPassword;
    Button btnLogin;
    TextView tvForgot, tvReg;
    /**
     * The Firebase instance token sent with login; it stays "" until getKey's callback sets it.
     */
    String Device_Key = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        rgCategory = findViewById(R.id.rgCategory);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvForgot = findViewById(R.id.tvForgot);
        tvReg = findViewById(R.id.tvReg);

        btnLogin.setOnClickListener(view -> validAll());
        tvForgot.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, ResetActivity.class);
            intent.putExtra("Category", getCategory());
            startActivity(intent);
        });
        tvReg.setOnClickListener(view -> {
            String category = getCategory();
            // Register opens the sign-up screen for the chosen category: client, driver, or staff
            // driver for anything else.
            startActivity(new Intent(LoginActivity.this, category.equals("Client") ? PassengerRegActivity.class : (category.equals("Driver") ? DriverRegActivity2.class : StaffRegActivity.class)));
        });
        Services.closeKeyboard(LoginActivity.this, btnLogin);
        getKey();
    }

    public String getCategory() {
        int checked = rgCategory.getCheckedRadioButtonId();
        // Any id other than the two driver buttons, including -1 when nothing is checked, counts
        // as "Client".
        return checked == R.id.rbDriver ? "Driver" : (checked == R.id.rbStaffDriver ? "Staff_Driver" : "Client");
    }

    public void validAll() {
        Services.closeKeyboard(LoginActivity.this, btnLogin);
        String email = edtEmail.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces are never sent.
        String password = edtPassword.getText().toString().trim();

        if (email.equals(""))
            Toast.makeText(LoginActivity.this, "Please provide email or mobile number", Toast.LENGTH_LONG).show();
        else if (password.equals(""))
            Toast.makeText(LoginActivity.this, "Please provide password", Toast.LENGTH_LONG).show();
        else
            login(email, password);
    }

    public void login(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Category", getCategory());
        params.put("Email_Id", email);
        params.put("Password", password);
        params.put("Token", Device_Key);

        // The callback gets the server's response text. A response that is not JSON, or that lacks
        // a field read below, lands in the catch and the screen stays as it is.
        new AsyncTaskImage(LoginActivity.this, Services.LOGIN, params, true, result -> {
            try {
                JSONObject object = new JSONObject(result);
                if (!object.getString("Status").equals("1")) {
                    Toast.makeText(LoginActivity.this, object.getString("Message"), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject user = object.getJSONObject("User");
                JSONObject settings = object.getJSONObject("Settings");
                SharedPrefs prefs = new SharedPrefs(LoginActivity.this);
                prefs.setUserData("User_Name", user.getString("User_Name"));
                prefs.setUserData("Email_Id", user.getString("Email_Id"));
                // Each setting is stored under its own name with the Page1_ prefix, so every key
                // the server returns is kept.
                Iterator<String> keys = settings.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    prefs.setDataPage1(key, settings.getString(key));
                }
                // The type and id come from the server's reply, so the stored type can differ from
                // the radio choice.
                prefs.setUserType(user.getString("Category"));
                prefs.setUserId(user.getString("User_Id"));

                SplashActivity.route(LoginActivity.this);
                // finish() removes the login screen from the back stack.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void getKey() {
        // Passing the activity as scope removes the listener when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            Device_Key = instanceIdResult.getToken();
            Log.e("key", Device_Key);
        });
    }
}
