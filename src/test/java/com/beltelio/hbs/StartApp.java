package com.beltelio.hbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command: launches SplashActivity as the launcher would and prints the screen it leads to. */
public class StartApp extends AppTest {
    @Test
    public void start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(shadowOf(next).getIntentClass().asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(screenText(screen.getWindow().getDecorView()));
    }
}
