/*
 * Collects an email and an optional mobile number and posts a password-reset request for the
 * category passed in the "Category" extra. The same category chooses which registration screen the
 * register link opens. The server's message is shown as a toast whatever the status, and the
 * screen stays open.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetActivity extends AppCompatActivity {
    TextView tvLogin, tvReg;
    EditText edtEmail, edtMobile;
    Button btnReset;
    String Category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        Category = getIntent().getStringExtra("Category");
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());
        tvLogin = findViewById(R.id.tvLogin);
        tvReg = findViewById(R.id.tvReg);
        edtEmail = findViewById(R.id.edtEmail);
        edtMobile = findViewById(R.id.edtMobile);
        btnReset = findViewById(R.id.btnReset);

        tvLogin.setOnClickListener(view -> onBackPressed());
        tvReg.setOnClickListener(view -> {
            // Client opens PassengerRegActivity and Driver opens DriverRegActivity2. Any other
            // value, including Staff_Driver, opens StaffRegActivity.
            Intent intent = new Intent(ResetActivity.this, Category.equals("Client") ? PassengerRegActivity.class : (Category.equals("Driver") ? DriverRegActivity2.class : StaffRegActivity.class));
            startActivity(intent);
        });

        btnReset.setOnClickListener(view -> validAll());
        Services.closeKeyboard(ResetActivity.this, btnReset);

    }

    public void validAll() {
        Services.closeKeyboard(ResetActivity.this, btnReset);
        String emailId = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();

        // Only the email is required; an empty mobile is still sent as an empty Mobile_No.
        if (emailId.equals("")) {
            Toast.makeText(this, "Please provide email", Toast.LENGTH_LONG).show();
        } else {
            forgotPass(mobile,emailId);
        }
    }
    public void forgotPass(String mobile, String email){

        HashMap<String, String> map = new HashMap<>();
        map.put("Accesskey",Services.Accesskey);
        map.put("Email_Id", email);
        map.put("Mobile_No", mobile);
        // Staff drivers reset through the driver category, so Staff_Driver is sent as "Driver"
        // while Client or Driver pass through unchanged.
        map.put("Category", Category.equals("Staff_Driver")?"Driver":Category);
        AsyncTaskImage.MultiPartRequest multiPartRequest = custRes -> {
            try {
                Log.e("forgot", custRes+"_");
                JSONObject obj=new JSONObject(custRes);

                String status=obj.getString("Status");

                // The status is read but not branched on: the server's Message is toasted for
                // success and failure alike.
                Toast.makeText(ResetActivity.this,obj.getString("Message"),Toast.LENGTH_LONG).show();


            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        AsyncTaskImage asyncTaskImage = new AsyncTaskImage(ResetActivity.this, Services.FORGOT_PASSWORD, map, true, multiPartRequest);

    }

}
