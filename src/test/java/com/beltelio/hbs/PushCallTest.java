package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.beltelio.hbs.QB.CallActivity;
import com.beltelio.hbs.QB.CallService;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushCallTest extends AppTest {

    private TripPassengerActivity trip(String requestId) {
        signIn("1", "Client");
        TripPassengerActivity trip = Robolectric.buildActivity(TripPassengerActivity.class,
                new Intent().putExtra("Request_Id", requestId).putExtra("Share_Request_Id", "0")).setup().get();
        await(() -> text(trip, R.id.tvName).equals("Kamal Silva"));
        return trip;
    }

    @Test
    public void voiceSignInShowsSuccess() {
        QBChatService.getInstance().logout();
        signIn("1", "Client");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(QBChatService.getInstance()::isLoggedIn);
        // createPendingResult gives null under Robolectric, so the login result is handed over as the system would.
        main.onActivityResult(1002, 1002, new Intent().putExtra("login_result", true));
        await(() -> "Voice Login Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_menu_online, shadowOf(main.ivOnlineOffline.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void callFromTripOpensAnAudioCallToTheDriver() throws Exception {
        // Both phones' voice sign-in as it leaves QuickBlox: two accounts, the passenger logged in to chat.
        for (String[] u : new String[][]{{"1", "Nimal Perera"}, {"2", "Kamal Silva"}}) {
            QBUser user = new QBUser();
            user.setLogin(u[0]);
            user.setPassword("12345678");
            user.setFullName(u[1]);
            QBUsers.signUp(user).performAsync(new QBEntityCallbackImpl<>());
            if (u[0].equals("1")) QBChatService.getInstance().login(user, new QBEntityCallbackImpl<>());
        }
        TripPassengerActivity trip = trip(acceptedRequest());
        trip.findViewById(R.id.ivCall).performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = nextStarted();
        if (started.getComponent() == null) started = nextStarted(); // the permission request comes first
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        assertEquals("Kamal Silva", text(callScreen, R.id.tvCallee));
        assertEquals("Outgoing audio call", text(callScreen, R.id.tvCallType));
    }
}
