package com.beltelio.hbs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltelio.hbs.BackServices.MessagingService;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.server.ServerMain;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh in-process backend stand-in, doing the host's part as the system would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ServerMain server;
    protected String base;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = ServerMain.start(0);
        base = "http://127.0.0.1:" + server.port() + "/";
        Services.init(base);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.beltelio.hbs.firebaseinitprovider");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper, where answers from the background calls land, until cond holds (10 s at most). */
    protected void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected void signIn(String userId, String userType) {
        SharedPrefs prefs = new SharedPrefs(app);
        prefs.setUserId(userId);
        prefs.setUserType(userType);
    }

    /** Calls an endpoint of the stand-in directly, as another user's phone would. */
    protected JSONObject call(String name, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder("Accesskey=" + Services.Accesskey);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + "API/" + name + ".php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
        return new JSONObject(read(c));
    }

    /** Hands the pushes waiting in a user's outbox to the app's messaging service, as the device would. */
    protected int deliverPushes(String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "outbox?User_Id=" + userId).openConnection();
        JSONArray pushes = new JSONObject(read(c)).getJSONArray("Push");
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject p = pushes.getJSONObject(i);
            service.onMessageReceived(new RemoteMessage.Builder("hbs").addData("Type", p.getString("Type"))
                    .addData("Id", p.getString("Id")).addData("title", p.getString("title"))
                    .addData("msg", p.getString("msg")).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return pushes.length();
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** The stand-in's table, read or changed in place where no endpoint reaches it. */
    protected Map<String, Map<String, Object>> table(String name) {
        Map<String, Map<String, Map<String, Object>>> db = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "backend"), "db");
        return db.get(name);
    }

    /** Passenger 1 asks driver 2 for a taxi from Kollupitiya to Bambalapitiya; returns the Request_Id. */
    protected String sendRequest() throws Exception {
        return call("Send_Request", "Passenger_Id", "1", "Driver_Id", "2", "Vehicle_Id", "1", "Home_Id", "1", "Pick_Latitude", "6.9147",
                "Pick_Longitude", "79.8730", "Pick_Locations", "Kollupitiya", "Drop_Latitude", "6.8940", "Drop_Longitude", "79.8547",
                "Drop_Locations", "Bambalapitiya", "Estimated_Price", "300", "Discount_Id", "0", "Payment_Type", "Cash").getString("Request_Id");
    }

    /** Driver 2 accepts the request on their phone. */
    protected JSONObject accept(String requestId) throws Exception {
        return call("Change_Request_Status", "Request_Id", requestId, "Request_Status", "Accept", "Cancel_Reason", "", "Category", "Driver");
    }

    protected String acceptedRequest() throws Exception {
        String id = sendRequest();
        accept(id);
        return id;
    }

    /** Driver 2 starts the meter at the pick-up; returns the Ride_Id. */
    protected String startMeter(String requestId) throws Exception {
        return call("Meter_Start", "Request_Id", requestId, "User_Id", "2", "Pick_Latitude", "6.9147", "Pick_Longitude", "79.8730",
                "Pick_Address", "Kollupitiya").getString("Ride_Id");
    }

    /** An accepted request driven 5 km and stopped at the drop: LKR 470.00 due; returns the Ride_Id. */
    protected String stoppedRide() throws Exception {
        String ride = startMeter(acceptedRequest());
        call("Meter_Stop", "Ride_Id", ride, "Distance", "5", "Wait_Seconds", "0", "Latitude", "6.8940", "Longitude", "79.8547", "Drop_Address", "Bambalapitiya");
        return ride;
    }

    /** The stopped ride paid in cash and accepted: driver 2 pays 47.00 commission, passenger 1 earns a 9.40 reward. */
    protected String paidRide() throws Exception {
        String ride = stoppedRide();
        call("Accept_Payment", "Ride_Id", ride, "Payment_Type", "Cash");
        return ride;
    }

    protected JSONObject ride(String rideId) throws Exception {
        return call("Get_Single_Ride", "Ride_Id", rideId).getJSONObject("Ride");
    }

    /** Passenger 1 asks for a seat on share ride 1 from Fort to Nugegoda; returns the Share_Request_Id. */
    protected String shareRequest() throws Exception {
        return call("Share_Request", "Share_Ride_Id", "1", "Passenger_Id", "1", "Pick_Latitude", "6.9344", "Pick_Longitude", "79.8428",
                "Pick_Locations", "Fort", "Drop_Latitude", "6.8649", "Drop_Longitude", "79.8997", "Drop_Locations", "Nugegoda",
                "Payment_Type", "Cash", "Estimated_Price", "300").getString("Share_Request_Id");
    }

    /** The share request, accepted on the driver's phone. */
    protected void shareRequestAccepted() throws Exception {
        call("Change_Share_Request_Status", "Share_Request_Id", shareRequest(), "Request_Status", "Accept", "Cancel_Reason", "", "Category", "Driver");
    }

    protected static Location at(double lat, double lng) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return loc;
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The newest started screen, once there is one, checked to be `screen`. A system request that names no screen
     * (permission, overlay) may be the newest while the screen is still on its way, so it is no answer.
     */
    protected Intent startedScreen(Class<?> screen) {
        await(() -> shadowOf(app).peekNextStartedActivity() != null && shadowOf(app).peekNextStartedActivity().getComponent() != null);
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Every visible text on the screen, in layout order. */
    protected static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
