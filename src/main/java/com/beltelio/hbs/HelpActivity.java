/*
 * A one-screen form: the submit button calls addHelp, which checks the comment and posts it with
 * the stored user id.
 */
package com.beltelio.hbs;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;

import org.json.JSONObject;

/** Sends the user's help comment with ADD_HELP_COMMENTS and shows the server's Message. */
public class HelpActivity extends AppCompatActivity {
    EditText etComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        etComments = findViewById(R.id.etComments);
        findViewById(R.id.btnSubmit).setOnClickListener(v -> addHelp());
    }

    private void addHelp() {
        // Trimmed first, so a comment of only spaces counts as empty and is rejected before any
        // request.
        String Comment = etComments.getText().toString().trim();
        if (Comment.isEmpty()) {
            Toast.makeText(this, "Please enter your comment", Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("Comment", Comment);
        params.put("User_Id", new SharedPrefs(this).getUserId());
        // After sending, the text stays in the field and the screen stays open. The reply's
        // Message is shown whether or not the call succeeded, and a reply without Message is only
        // logged.
        new AsyncTaskImage(this, Services.ADD_HELP_COMMENTS, params, true, response -> {
            try {
                Toast.makeText(this, new JSONObject(response).getString("Message"), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
