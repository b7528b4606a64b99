package com.beltelio.hbs;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the terms and conditions (R.string.terms, HTML). GuideActivity shows its text in the same layout. */
public class TOCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tvTerms)).setText(body());
    }

    CharSequence body() {
        return Html.fromHtml(getString(R.string.terms));
    }
}
