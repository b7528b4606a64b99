/*
 * Drives the passenger registration and password-reset screens with Robolectric against the server
 * that AppTest starts. Outcomes are read from the newest toast, shown dialogs, started intents and
 * the server's tables. Validation is checked one field at a time: each filled field moves the
 * message on to the next missing one. Registration then goes through a refused duplicate email, a
 * gallery photo, a wrong and a right OTP, and a login call.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class AccountFormsTest extends AppTest {

    /**
     * Only for checks that toast at once on click; answers from the network need await instead.
     */
    private static String submit(Activity a, int button) {
        a.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The screen checks in a fixed order: username, email, email format, mobile, password,
     * matching confirmation, NIC.
     */
    @Test
    public void registrationAsksForEachFieldInTurn() {
        Activity a = Robolectric.buildActivity(PassengerRegActivity.class).setup().get();
        assertEquals("Please provide username", submit(a, R.id.btnReg));
        type(a, R.id.edtUsername, "Sunil");
        assertEquals("Please provide email", submit(a, R.id.btnReg));
        // An address with no at-sign passes the empty check but draws the format message.
        type(a, R.id.edtEmail, "sunil.hbs.local");
        assertEquals("Please provide valid email", submit(a, R.id.btnReg));
        type(a, R.id.edtEmail, "sunil@hbs.local");
        assertEquals("Please provide mobile number", submit(a, R.id.btnReg));
        type(a, R.id.edtMobile, "0779876543");
        assertEquals("Please provide password", submit(a, R.id.btnReg));
        type(a, R.id.edtPassword, "pass1");
        // A confirmation that differs from the password stops the form before the NIC is checked.
        type(a, R.id.edtConfPassword, "pass2");
        assertEquals("Password and Confirm password must be same", submit(a, R.id.btnReg));
        type(a, R.id.edtConfPassword, "pass1");
        // Stops at NIC, so gender and photo are never reached in this test.
        assertEquals("Please provide nic number", submit(a, R.id.btnReg));
    }

    @Test
    public void registrationCreatesTheAccountAndGoesBack() throws Exception {
        Activity a = Robolectric.buildActivity(PassengerRegActivity.class).setup().get();
        type(a, R.id.edtUsername, "Sunil");
        type(a, R.id.edtEmail, "passenger@hbs.local");
        type(a, R.id.edtMobile, "0779876543");
        type(a, R.id.edtPassword, "pass1");
        type(a, R.id.edtConfPassword, "pass1");
        type(a, R.id.edtNIC, "901234567V");
        ((RadioButton) a.findViewById(R.id.rbFemale)).setChecked(true);
        // Tapping the profile image opens a chooser dialog whose items pick the photo source.
        a.findViewById(R.id.ivProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // a photo from the gallery's document provider
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A31");
        // Gives the content resolver bytes for this uri so the screen can read the chosen photo.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // Answers the picker the screen started, handing the photo uri back as a successful
        // result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        a.findViewById(R.id.btnReg).performClick();
        // This email already belongs to a user on the server, so registration is refused and the
        // screen stays open.
        await(() -> "Email or mobile already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        type(a, R.id.edtEmail, "sunil@hbs.local");
        a.findViewById(R.id.btnReg).performClick();
        await(() -> "Registered, please verify your mobile".equals(ShadowToast.getTextOfLatestToast()));
        // Registration shows a dialog for the OTP sent to the mobile.
        View otp = ShadowDialog.getLatestDialog().findViewById(R.id.edtOTP);
        ((EditText) otp).setText("000000");
        otp.getRootView().findViewById(R.id.btnVerify).performClick();
        // A wrong code only toasts; the same dialog is reused for the real code below.
        assertEquals("OTP Entered is incorrect. Pls check again & re-enter. Tks", ShadowToast.getTextOfLatestToast());
        // Finds the new account by its email in the server's users table, since no endpoint
        // returns the OTP.
        Map<String, Object> user = table("users").values().stream().filter(u -> "sunil@hbs.local".equals(u.get("Email_Id"))).findFirst().get();
        // The uploaded photo is stored under the new user's id, e.g. id 5 gives user5.png.
        assertEquals("user" + user.get("User_Id") + ".png", user.get("Profile_Image"));
        ((EditText) otp).setText(user.get("OTP_Number").toString());
        otp.getRootView().findViewById(R.id.btnVerify).performClick();
        // Only a correct code finishes the registration screen.
        await(a::isFinishing);
        // Logging in with the new credentials proves the account exists as a Client.
        assertEquals("Client", call("Login", "Category", "Client", "Email_Id", "sunil@hbs.local", "Password", "pass1", "Token", "")
                .getJSONObject("User").getString("Category"));
    }

    @Test
    public void resetNeedsAnEmailThenSendsANewPassword() throws Exception {
        // The Category extra tells the reset screen which kind of account it serves.
        Activity a = Robolectric.buildActivity(ResetActivity.class, new Intent().putExtra("Category", "Client")).setup().get();
        assertEquals("Please provide email", submit(a, R.id.btnReset));
        type(a, R.id.edtEmail, "passenger@hbs.local");
        a.findViewById(R.id.btnReset).performClick();
        await(() -> "A new password was sent to passenger@hbs.local".equals(ShadowToast.getTextOfLatestToast()));
        // After the reset, logging in with secret gives Status "0", so the stored password no
        // longer matches it.
        assertEquals("0", call("Login", "Category", "Client", "Email_Id", "passenger@hbs.local", "Password", "secret", "Token", "").getString("Status"));
    }

    @Test
    public void resetOffersTheCategorysRegistration() {
        Activity a = Robolectric.buildActivity(ResetActivity.class, new Intent().putExtra("Category", "Client")).setup().get();
        a.findViewById(R.id.tvReg).performClick();
        // The registration link follows the Category extra; a Client gets the passenger form.
        assertEquals(PassengerRegActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
