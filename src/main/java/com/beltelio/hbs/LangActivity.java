/*
 * A language picker: each button hands a language code to setLang, which stores it, applies it and
 * restarts the app at SplashActivity.
 */
package com.beltelio.hbs;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;

public class LangActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);
        findViewById(R.id.ivBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btnEnglish).setOnClickListener(view -> setLang("en"));
        findViewById(R.id.btnSinhala).setOnClickListener(view -> setLang("si"));
    }

    /** Stores and applies the language, then restarts through SplashActivity with the Type and Id this screen got. */
    public void setLang(String lang) {
        new SharedPrefs(LangActivity.this).setUserData("Lang", lang);
        SplashActivity.setLang(LangActivity.this);
        Intent intent = new Intent(LangActivity.this, SplashActivity.class);
        intent.putExtra("Type", getIntent().getStringExtra("Type"));
        intent.putExtra("Id", getIntent().getStringExtra("Id"));
        // finish() removes this screen, so pressing back from the restarted splash does not return
        // here.
        startActivity(intent);
        finish();
    }
}
