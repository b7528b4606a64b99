/*
 * Tests voice sign-in and a call made from a trip, using QuickBlox chat and WebRTC, with two
 * phones simulated in one process. Signing in starts CallService, which the test builds and runs
 * by hand until the chat service reports a login. For the call, the static WebRtcSessionManager
 * instance is swapped so the driver and the passenger each keep their own call manager. The
 * passenger's call then opens CallActivity on both sides.
 */
package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.QB.CallActivity;
import com.beltelio.hbs.QB.CallService;
import com.beltelio.hbs.QB.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PushCallTest extends AppTest {

    /**
     * Opens the passenger's trip and waits until the driver's name shows, which means the accepted
     * request has loaded.
     */
    private TripPassengerActivity trip(String requestId) {
        signIn("1", "Client");
        TripPassengerActivity trip = Robolectric.buildActivity(TripPassengerActivity.class,
                new Intent().putExtra("Request_Id", requestId).putExtra("Share_Request_Id", "0")).setup().get();
        await(() -> text(trip, R.id.tvName).equals("Kamal Silva"));
        return trip;
    }

    @Test
    public void voiceSignInShowsSuccess() {
        // Logging out first makes the home's sign-in start fresh instead of finding an existing
        // session.
        QBChatService.getInstance().logout();
        signIn("1", "Client");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records started services, so CallService is built and started here to
        // carry out the login.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(QBChatService.getInstance()::isLoggedIn);
        // createPendingResult gives null under Robolectric, so the login result is handed over as the system would.
        main.onActivityResult(1002, 1002, new Intent().putExtra("login_result", true));
        await(() -> "Voice Login Success".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful sign-in, the online/offline icon is drawn from ic_menu_online.
        assertEquals(R.drawable.ic_menu_online, shadowOf(main.ivOnlineOffline.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callFromTripRingsTheDriversHome() throws Exception {
        // Each phone keeps its own current call, as two devices would: the driver's phone starts afresh.
        ReflectionHelpers.setStaticField(WebRtcSessionManager.class, "instance", null);
        QBChatService.getInstance().logout();
        signIn("2", "Driver");
        new SharedPrefs(app).setUserData("User_Name", "Kamal Silva");
        Robolectric.buildActivity(DriverMainActivity.class).setup();
        Intent login;
        do {
            await(() -> shadowOf(app).peekNextStartedService() != null);
            login = shadowOf(app).getNextStartedService();
        } while (!CallService.class.getName().equals(login.getComponent().getClassName()));
        Robolectric.buildService(CallService.class, login).create().startCommand(0, 1);
        await(QBChatService.getInstance()::isLoggedIn);
        // Keeps the driver's call manager so it can be restored when the call rings.
        WebRtcSessionManager driversCalls = WebRtcSessionManager.getInstance(app);

        // The passenger's phone: its own call manager, signed in to voice, calling from the trip.
        ReflectionHelpers.setStaticField(WebRtcSessionManager.class, "instance", null);
        QBUser user = new QBUser();
        user.setLogin("1");
        user.setPassword("12345678");
        // The passenger signs up and logs in to chat directly, without a home screen; this chat
        // user id is what the driver will see as the caller.
        QBUsers.signUp(user).performAsync(new QBEntityCallbackImpl<>());
        QBChatService.getInstance().login(user, new QBEntityCallbackImpl<>());
        await(() -> "1".equals(QBChatService.getInstance().getUser().getLogin()));
        int passenger = QBChatService.getInstance().getUser().getId();
        TripPassengerActivity trip = trip(acceptedRequest());
        while (nextStarted() != null) ;
        trip.findViewById(R.id.ivCall).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = nextStarted();
        if (started.getComponent() == null) started = nextStarted(); // the permission request comes first
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        assertEquals("Kamal Silva", text(callScreen, R.id.tvCallee));
        assertEquals("Outgoing audio call", text(callScreen, R.id.tvCallType));

        // The call rings on the driver's phone.
        ReflectionHelpers.setStaticField(WebRtcSessionManager.class, "instance", driversCalls);
        // Putting the driver's manager back lets the incoming call open CallActivity for the
        // driver, which shows the passenger's chat id as the caller.
        CallActivity ringing = Robolectric.buildActivity(CallActivity.class, startedScreen(CallActivity.class)).setup().get();
        assertEquals("Incoming audio call", text(ringing, R.id.tvCallType));
        assertEquals(String.valueOf(passenger), text(ringing, R.id.tvCallee));
    }
}
