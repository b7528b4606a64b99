package com.beltelio.hbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.beltelio.hbs.Helpers.SharedPrefs;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLang(this);
        route(this);
        finish();
    }

    /** Applies the language stored by LangActivity ("en" or "si") to the app's resources; none stored keeps the device's. */
    public static void setLang(Context context) {
        String lang = new SharedPrefs(context).getUserData("Lang");
        if (lang.equals(""))
            return;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * Opens LoginActivity when no user is stored, else the home screen of the stored user type, handing on the
     * "Type" and "Id" extras the given activity was started with (a notification's, read by the home screens).
     */
    public static void route(Activity activity) {
        SharedPrefs prefs = new SharedPrefs(activity);
        String userType = prefs.getUserType();
        Class<?> next = prefs.getUserId().equals("") ? LoginActivity.class
                : (userType.equals("Driver") || userType.equals("Staff_Driver") ? DriverMainActivity.class : MainActivity.class);
        Intent intent = new Intent(activity, next);
        intent.putExtra("Type", activity.getIntent().getStringExtra("Type"));
        intent.putExtra("Id", activity.getIntent().getStringExtra("Id"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
