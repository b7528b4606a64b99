/*
 * Drives the start-up screens under Robolectric and checks where each leads: SplashActivity
 * routing by the signed-in user, LoginActivity validation and what a login stores, and
 * LangActivity's language switch. Each test builds an activity through setup, clicks its views,
 * then reads the next started intent, the latest toast or SharedPrefs.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.beltelio.hbs.Helpers.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Start-up: launch routing, login and the language switch. */
public class StartTest extends AppTest {
    /**
     * JUnit makes a new instance per test, so this holds the default locale from before the test,
     * and a language switch cannot leak into the next test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void resetLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Compares class names because the intent only carries the component, not the class object.
     */
    private void assertStarted(Class<?> screen, Intent next) {
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launchRoutesByStoredUserHandingOnTypeAndId() {
        // Each case is the stored user id, the user type and the screen expected; empty id and
        // type must lead to login.
        String[][] cases = {{"", "", LoginActivity.class.getName()}, {"1", "Client", MainActivity.class.getName()},
                {"2", "Driver", DriverMainActivity.class.getName()}};
        for (String[] c : cases) {
            signIn(c[0], c[1]);
            Intent launch = new Intent(app, SplashActivity.class).putExtra("Type", "Admin_Msg").putExtra("Id", "7");
            // SplashActivity finishes itself once it has forwarded, so the back stack does not
            // return to it.
            assertTrue(Robolectric.buildActivity(SplashActivity.class, launch).setup().get().isFinishing());
            Intent next = nextStarted();
            assertEquals(c[2], next.getComponent().getClassName());
            // The Type and Id extras of the launch must be handed on whichever screen is chosen.
            assertEquals("Admin_Msg", next.getStringExtra("Type"));
            assertEquals("7", next.getStringExtra("Id"));
        }
    }

    /**
     * Fills both fields but clicks nothing, so each test can pick the category and press the
     * button itself.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) a.findViewById(R.id.edtPassword)).setText(password);
        return a;
    }

    @Test
    public void loginStoresTheUserAndSettingsAndGoesHome() {
        LoginActivity a = login("staff@hbs.local", "wrong");
        a.findViewById(R.id.rbStaffDriver).performClick();
        a.btnLogin.performClick();
        // The answer arrives asynchronously, hence the wait for the toast; a failed login must
        // leave the activity open.
        await(() -> "Invalid login details".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        a.edtPassword.setText("secret");
        a.btnLogin.performClick();
        // Finishing is the sign that the login succeeded.
        await(a::isFinishing);
        SharedPrefs prefs = new SharedPrefs(app);
        assertEquals("3", prefs.getUserId());
        assertEquals("Staff_Driver", prefs.getUserType());
        // These expected values must match what the login answers for this account and its
        // settings.
        assertEquals("0112345678", prefs.getDataPage1("Bottom Number"));
        assertEquals("30", prefs.getDataPage1("Alert_Gap_Seconds"));
        assertStarted(DriverMainActivity.class, nextStarted());
    }

    @Test
    public void loginWithAnEmptyFieldOnlyToasts() {
        // A password of one space counts as empty; the check runs at once, so the toast is
        // asserted without waiting and neither a dialog nor a new screen may appear.
        LoginActivity a = login("passenger@hbs.local", " ");
        a.btnLogin.performClick();
        assertEquals("Please provide password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
    }

    @Test
    public void sinhalaIsAppliedAndTheAppRestartsWithTypeAndId() {
        Intent i = new Intent(app, LangActivity.class).putExtra("Type", "Admin_Msg").putExtra("Id", "7");
        Activity a = Robolectric.buildActivity(LangActivity.class, i).setup().get();
        a.findViewById(R.id.btnSinhala).performClick();
        // Reading the string through the application shows the language took effect beyond the
        // activity.
        assertEquals("ඉවත් වන්න", app.getString(R.string.logout));
        assertTrue(a.isFinishing());
        Intent next = nextStarted();
        // The app restarts through SplashActivity, keeping the Type and Id extras.
        assertStarted(SplashActivity.class, next);
        assertEquals("Admin_Msg", next.getStringExtra("Type"));
        assertEquals("7", next.getStringExtra("Id"));
    }
}
