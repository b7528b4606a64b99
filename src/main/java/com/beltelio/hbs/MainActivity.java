/*
 * Runs the passenger home screen: it fills a navigation drawer and a grid of service tiles, shows
 * the user's profile, shows shortcut icons for pending rides and payments, and sends the device
 * position to the server. The startup network calls run in a fixed chain: the home tiles, then the
 * profile, then the pending items, then the GPS upload. Each step starts the next from its finally
 * block, so a failed or unparsable response never stops the chain. In parallel it signs the user
 * into QuickBlox for voice calls, tracking the outcome in isOnlineStatus and the online/offline
 * icon. While the screen is in the foreground, a local broadcast receiver reacts to push-message
 * types by opening other screens.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.beltelio.hbs.Adapters.DrawerAdapter;
import com.beltelio.hbs.Adapters.HomeAdapter;
import com.beltelio.hbs.BackServices.UpdateGps;
import com.beltelio.hbs.DataUtils.PassengerHomeUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.PermissionCheck;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.QB.CallActivity;
import com.beltelio.hbs.QB.CallService;
import com.beltelio.hbs.QB.QBResRequestExecutor;
import com.beltelio.hbs.QB.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own Google API connection callback and fused-location listener, so location fixes
 * arrive in onLocationChanged once buildGoogleApiClient has connected.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {
    /**
     * Stays null when fine-location permission was missing at creation on API 23 and above,
     * because buildGoogleApiClient is then never called.
     */
    private GoogleApiClient mGoogleApiClient;
    DrawerLayout drawer;
    LinearLayout layoutDrawer;
    RecyclerView rvNavDrawer;
    TextView tvUserEmail, tvUserName, tvBottom;
    ImageView ivUser, ivRequest, ivRide, ivRidePayment, ivShareRequest, ivOnlineOffline, ivShareMeter, ivMeterPayment, ivUpdate;
    RecyclerView rvHome;
    LinearLayout layoutHelp;
    /**
     * Latest fix as decimal strings; both stay null until the first onLocationChanged, and
     * updateGps skips its upload while either is null.
     */
    String Latitude, Longitude;
    QBUser currentUser;
    /**
     * Set true only by a successful non-deleting signInCreatedUser; the online/offline icon reads
     * it and its click listener retries sign-in only while it is false.
     */
    boolean isOnlineStatus=false;

    /**
     * True when the activity was opened for an incoming call (Type extra "QB_Call"); after
     * QuickBlox sign-in it then forwards to CallActivity and finishes.
     */
    public boolean isRunForCall = false;

    private WebRtcSessionManager webRtcSessionManager;

    /**
     * Used as the request code of the PendingIntent handed to CallService, and onActivityResult
     * compares the incoming resultCode against this same value.
     */
    int EXTRA_LOGIN_RESULT_CODE = 1002;

    /**
     * Holds the user between loginToChat and onActivityResult, so the login result can save it and
     * sign it in.
     */
    QBUser userForSave;

    protected QBResRequestExecutor requestExecutor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before the findViewById calls below, or every view field
        // would be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        layoutDrawer = findViewById(R.id.layoutDrawer);
        rvNavDrawer = findViewById(R.id.rvNavDrawer);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvUserName = findViewById(R.id.tvUserName);
        ivUser = findViewById(R.id.ivUser);
        tvBottom = findViewById(R.id.tvBottom);
        rvHome = findViewById(R.id.rvHome);
        ivRequest = findViewById(R.id.ivRequest);
        ivRide = findViewById(R.id.ivRide);
        layoutHelp = findViewById(R.id.layoutHelp);
        ivRidePayment = findViewById(R.id.ivRidePayment);
        ivShareRequest = findViewById(R.id.ivShareRequest);
        ivOnlineOffline = findViewById(R.id.ivOnlineOffline);
        ivShareMeter = findViewById(R.id.ivShareMeter);
        ivMeterPayment = findViewById(R.id.ivMeterPayment);
        ivUpdate = findViewById(R.id.ivUpdate);
        requestExecutor = new QBResRequestExecutor();


        // Runs before the Type check below so isRunForCall is set before any sign-in callback
        // reads it.
        initFields();

        try {
            // A missing Type extra makes equals throw; the catch only logs it, so a plain launch
            // simply skips the message screen.
            String Type = getIntent().getStringExtra("Type");
            // These five push types open MessageActivity on top of the home screen; "QB_Call" from
            // start() is not among them, so call launches stay here.
            if (Type.equals("Meter_Start")||
                    Type.equals("Driver_Arrival")||
                    Type.equals("Share_Driver_Arrival")||
                    Type.equals("Share_Meter_Start")||
                    Type.equals("Admin_Msg"))
            {
                startActivity(new Intent(MainActivity.this, MessageActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Before API 23 the permission is granted at install time, so the client is built
        // unconditionally; on newer APIs location updates start only if permission was already
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

        // Built only for its constructor's effect; the instance is not kept.
        PermissionCheck permissionCheck = new PermissionCheck(MainActivity.this, "ALL");

        tvBottom.setText(new SharedPrefs(MainActivity.this).getDataPage1("Bottom Number"));

        rvNavDrawer.setHasFixedSize(true);
        rvNavDrawer.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        DrawerAdapter adapter = new DrawerAdapter(MainActivity.this, drawer, false);
        rvNavDrawer.setAdapter(adapter);

        rvHome.setHasFixedSize(true);
        LinearLayoutManager MLinearLayoutManager = new LinearLayoutManager(MainActivity.this);
        rvHome.setLayoutManager(MLinearLayoutManager);

        layoutDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        });
        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        // Sign-in is also started by hand further down, through the online/offline icon.
        runOnUiThread(this::signinQuickblocks);

        // Ignores taps once signed in, so a second sign-up/sign-in round is not started while
        // online.
        ivOnlineOffline.setOnClickListener(v->{
            if(!isOnlineStatus){
                signinQuickblocks();
            }
        });

        checkVersion();

        // Starts the chained calls (home, profile, pending, GPS); getKey runs separately and its
        // token may not exist yet when getUserProfile reads Device_Key.
        getPassengerHome();
        getKey();
    }

    /**
     * Always starts with sign-up; an existing login is handled by the 422 branch of
     * startSignUpNewUser.
     */
    void signinQuickblocks()
    {
        QBUser qbUser = createQBUserWithCurrentData();
        startSignUpNewUser(qbUser);
    }

    /**
     * Entry point for other components, such as the call service; NEW_TASK allows a non-activity
     * context, and REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
     * one.
     */
    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // initFields turns "QB_Call" into isRunForCall=true; the empty string gives false.
        intent.putExtra("Type",isRunForCall ? "QB_Call" : "");
        intent.putExtra("Id","0");
        context.startActivity(intent);

    }


    /**
     * Called after a successful sign-up: it stores the user for onActivityResult and starts
     * CallService's chat login, whose result comes back through the PendingIntent.
     */
    private void loginToChat(final QBUser qbUser) {

        // The user from the sign-up callback is given the password again before being passed to
        // CallService.
        qbUser.setPassword("12345678");
        userForSave = qbUser;
        startLoginService(qbUser);

        // For a call launch, the stored QuickBlox user is also signed in right away, so the
        // CallActivity hand-off need not wait for the service result.
        if(isRunForCall)
        {
            QBUser currentUser = new SharedPrefs(MainActivity.this).getQbUser();
            if(currentUser!=null)
            {
                signInCreatedUser(currentUser, false);
            }
        }
    }

    private void startLoginService(QBUser qbUser) {
        Intent tempIntent = new Intent(this, CallService.class);
        // createPendingResult sends the service's reply to this activity's onActivityResult with
        // EXTRA_LOGIN_RESULT_CODE as the request code.
        PendingIntent pendingIntent = createPendingResult(EXTRA_LOGIN_RESULT_CODE, tempIntent, 0);
        CallService.start(this, qbUser, pendingIntent);
    }

    /**
     * Both failure branches leave isOnlineStatus as it is and only refresh the icon, so the user
     * can tap it to retry.
     */
    private void startSignUpNewUser(final QBUser newUser) {
        requestExecutor.signUpNewUser(newUser, new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {

                        loginToChat(result);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        // 422: login already taken, sign in with the existing user instead
                        if (e.getHttpStatusCode() == 422) {
                            // Passing true makes the sign-in delete the existing account; its
                            // success callback then signs up a fresh user, so an old login always
                            // ends up recreated from current data.
                            signInCreatedUser(newUser, true);
                        } else {
                            setOfflineStatusMenuIcon();
                        }
                    }
                }
        );
    }

    /**
     * After the delete succeeds, the sign-up runs again with freshly built data; a second 422
     * would repeat the sign-in, delete and sign-up loop.
     */
    private void removeAllUserData(final QBUser user) {
        // Delete current QB user
        requestExecutor.deleteCurrentUser(user.getId(), new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                startSignUpNewUser(createQBUserWithCurrentData());
            }

            @Override
            public void onError(QBResponseException responseException) {
                setOfflineStatusMenuIcon();
            }
        });
    }

    /**
     * With deleteCurrentUser true the signed-in account is removed and recreated; with false the
     * user counts as online.
     */
    private void signInCreatedUser(final QBUser user, final boolean deleteCurrentUser) {
        requestExecutor.signInUser(user, new QBEntityCallbackImpl<QBUser>() {
                    @Override
                    public void onSuccess(QBUser result, Bundle params) {
                        if (deleteCurrentUser) {
                            removeAllUserData(result);
                        } else {
                            isOnlineStatus=true;
                            // Only after isOnlineStatus is set does this refresh show the online
                            // icon.
                            setOfflineStatusMenuIcon();

                            Toast.makeText(MainActivity.this,"Voice Login Success",Toast.LENGTH_LONG).show();

                            if(isRunForCall) {
                                CallActivity.start(MainActivity.this, true);
                                // Finishing closes the home screen, so Back from the call does not
                                // return to it.
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(QBResponseException responseException) {
                        setOfflineStatusMenuIcon();
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the reply to startLoginService is handled here; any other result is ignored.
        if (resultCode == EXTRA_LOGIN_RESULT_CODE) {

            // Reads the extras that CallService puts on its result; a missing login_result counts
            // as failure.
            boolean isLoginSuccess = data.getBooleanExtra("login_result", false);
            String errorMessage = data.getStringExtra("login_error_message");

            if (isLoginSuccess) {
                // The user is saved before sign-in so tryReLoginToChat and the call flow can read
                // it from SharedPrefs later.
                new SharedPrefs(MainActivity.this).saveUserData(userForSave);
                signInCreatedUser(userForSave,false);
            } else {
                setOfflineStatusMenuIcon();
            }
        }
    }

    /**
     * Maps the app account onto a QuickBlox user: app user id 57 gives login "57" and tag "ID57".
     * The full name is the User_Name last stored by getUserProfile, so on the first run it may be
     * missing or stale.
     */
    private QBUser createQBUserWithCurrentData() {
        QBUser qbUser = null;
        StringifyArrayList<String> userTags = new StringifyArrayList<>();

        userTags.add("ID" + new SharedPrefs(MainActivity.this).getUserId());
        qbUser = new QBUser();
        qbUser.setFullName(new SharedPrefs(MainActivity.this).getUserData("User_Name"));
        qbUser.setLogin(new SharedPrefs(MainActivity.this).getUserId());
        qbUser.setPassword("12345678");
        qbUser.setTags(userTags);
        return qbUser;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the screen.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the service tiles for the home grid; its finally block always calls getUserProfile,
     * even when the response fails to parse.
     */
    public void getPassengerHome() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);

        new AsyncTaskImage(MainActivity.this, Services.PASSENGER_HOME, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    // Expects an "Icons" array; a missing key throws into the catch, leaving the
                    // grid without an adapter.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("Icons");
                    final ArrayList<PassengerHomeUtils> homeList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String Home_Id = jsonObject.getString("Home_Id");
                        String Home_Icon = jsonObject.getString("Home_Icon");
                        String Home_Name = jsonObject.getString("Home_Name");
                        String Is_Active = jsonObject.getString("Is_Active");
                        PassengerHomeUtils homeUtils = new PassengerHomeUtils();
                        // Home_Icon is a relative name, so the image base URL is prefixed to form
                        // the full icon address.
                        homeUtils.setHome_Icon(Services.PASSENGER_HOME_IMAGES + Home_Icon);
                        homeUtils.setHome_Name(Home_Name);
                        // Only the exact string "1" marks a tile active; "0", "true" or an empty
                        // value all give inactive.
                        if (Is_Active.equals("1"))
                            homeUtils.setIs_Active(true);
                        else
                            homeUtils.setIs_Active(false);
                        homeUtils.setHome_Id(Home_Id);
                        homeList.add(homeUtils);
                    }

                    // A new adapter and click listener are set on every response, replacing any
                    // earlier grid.
                    HomeAdapter homeAdapter = new HomeAdapter(MainActivity.this, homeList);
                    rvHome.setAdapter(homeAdapter);
                    homeAdapter.setListener(new HomeAdapter.OnClick() {
                        @Override
                        public void OnClickMethod(final int position) {
                            // With missing permissions the tap does nothing further; any prompt
                            // comes from PermissionCheck itself.
                            PermissionCheck permissionCheck = new PermissionCheck(MainActivity.this, "ALL");
                            if (permissionCheck.checkPermission()) {
                                boolean Is_Active = homeList.get(position).getIs_Active();
                                String Home_Name = homeList.get(position).getHome_Name();
                                String Home_Id = homeList.get(position).getHome_Id();
                                // Checks are made in order: inactive tiles show a welcome toast,
                                // then a blocked account ("1" stored by getUserProfile) shows the
                                // outstanding-amount toast, and only then does the name route the
                                // tap.
                                if (!Is_Active) {
                                    Toast.makeText(MainActivity.this, "Welcome to HOPIT", Toast.LENGTH_LONG).show();
                                } else if(new SharedPrefs(MainActivity.this).getUserData("Commission_Block").equals("1"))
                                {
                                    Toast.makeText(MainActivity.this, "You have unsettled outstanding amount. Pls settle to continue. Tks.", Toast.LENGTH_LONG).show();
                                }else {
                                    // Routing goes by the exact tile name from the server: two
                                    // names open the share map, three others open the single-ride
                                    // map, and any other name does nothing.
                                    if (Home_Name.equals("Yann Share")||Home_Name.equals("Yann Shuttle")) {
                                        Intent intent = new Intent(MainActivity.this, PassengerMapShareActivity.class);
                                        intent.putExtra("Home_Name", Home_Name);
                                        intent.putExtra("Home_Id", Home_Id);
                                        startActivity(intent);
                                    }

                                    if (Home_Name.equals("Yann Texi")||
                                            Home_Name.equals("Yann Cargo")||
                                            Home_Name.equals("Yann Express")) {
                                        Intent intent = new Intent(MainActivity.this, PassengerMapActivity.class);
                                        intent.putExtra("Home_Name", Home_Name);
                                        intent.putExtra("Home_Id", Home_Id);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    getUserProfile();
                }
            }
        });
    }

    /**
     * Empty until getKey's success callback stores the instance-id token; getUserProfile sends
     * whatever value it holds at that moment.
     */
    String Device_Key="";
    private void getKey() {

        // Passing the activity scopes the listener to its lifecycle, so the callback is dropped
        // once the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Device_Key = newToken;

                Log.e("key", "Device key received");
            }
        });

    }

    /**
     * Fetches the profile and pushes the device token to the server, stores several fields in
     * SharedPrefs, and fills the drawer header; its finally block always calls getPending.
     */
    public void getUserProfile() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());
        params.put("Token", Device_Key);

        new AsyncTaskImage(MainActivity.this, Services.USER_PROFILE, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Status = jsonObject.getString("Status");
                    // Any Status other than "1" leaves the header and stored values unchanged.
                    if (Status.equals("1")) {
                        JSONObject User = jsonObject.getJSONObject("User");
                        String User_Name = User.getString("User_Name");
                        String Email_Id = User.getString("Email_Id");
                        String Profile_Image = User.getString("Profile_Image");
                        String Max_Radius=User.getString("Max_Radius");
                        String Login_Type=User.getString("Login_Type");
                        String Comission_Block=User.getString("Commission_Block");
                        String Parking=User.getString("IB");

                        // The stored Commission_Block is what the home-tile click checks; the
                        // other stored values are read elsewhere through SharedPrefs.
                        new SharedPrefs(MainActivity.this).setUserData("IB",Parking);
                        new SharedPrefs(MainActivity.this).setUserData("Max_Radius",Max_Radius);
                        new SharedPrefs(MainActivity.this).setUserData("User_Name",User_Name);
                        new SharedPrefs(MainActivity.this).setUserData("Commission_Block",Comission_Block);

                        tvUserEmail.setText(Email_Id);
                        tvUserName.setText(User_Name);

                        // For "App" logins the image field is a relative name needing the
                        // user-image base URL; other login types are used as given, as a full URL.
                        if(Login_Type.equals("App"))
                            Profile_Image=Services.USER_IMAGES+Profile_Image;


                        // The bundled user drawable shows as the thumbnail while the remote image
                        // loads, and the result is cropped to a circle.
                        Glide.with(MainActivity.this).load(Profile_Image).
                                thumbnail(Glide.with(MainActivity.this).load(R.drawable.ic_user_main))
                                .apply(RequestOptions.circleCropTransform())
                                .into(ivUser);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    getPending();
                }
            }
        });
    }

    /**
     * Reads the call flag from the launch intent and caches the stored QuickBlox user and the
     * shared WebRTC session manager.
     */
    private  void initFields() {
        if (getIntent().getExtras() != null) {
            try {
                // Extras present but no Type extra throws here, and the catch treats that as a
                // normal launch.
                isRunForCall = getIntent().getStringExtra("Type").equals("QB_Call");
            }catch (Exception e)
            {
                isRunForCall=false;
            }
        }

        currentUser = new SharedPrefs(MainActivity.this).getQbUser();

        webRtcSessionManager = WebRtcSessionManager.getInstance(getApplicationContext());

    }

    private void startLoadUsers(String Userid,boolean isVideoCall) {
        // Looks up the QuickBlox account by login, which is the app user id as set in
        // createQBUserWithCurrentData.
        QBUsers.getUserByLogin(Userid).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {

                // Clearing before saving leaves exactly this user in storage, so startCall's
                // getAllUsers yields a single opponent.
                new SharedPrefs(MainActivity.this).clearDB();

                new SharedPrefs(MainActivity.this).saveUser(qbUser);

                // The user is saved before this null check, so a null result is still written to
                // storage.
                if (qbUser != null) {

                    if(isVideoCall) {

                        if (isLoggedInChat()) {
                            startCall(true,Userid);
                        }
                        new PermissionCheck(MainActivity.this, "ALL");
                    }else
                    {

                        if (isLoggedInChat()) {
                            startCall(false,Userid);
                        }
                        new PermissionCheck(MainActivity.this, "ALL");

                    }

                } else {

                    Toast.makeText(MainActivity.this, "User not register to quick blocks", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(QBResponseException e) {
                Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Collects the QuickBlox ids of the given users in iteration order; an empty collection gives
     * an empty list.
     */
    public ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        if (!selectedUsers.isEmpty()) {
            for (QBUser user : selectedUsers) {
                opponentsIds.add(user.getId());
            }
        }
        return opponentsIds;
    }

    /**
     * Creates a video or audio session with the stored users as opponents and makes it the current
     * session for CallActivity, which is then opened as the calling side (false).
     */
    private void startCall(boolean isVideoCall,String UserId) {
        Log.d("Main", "startCall()");
        ArrayList<Integer> opponentsIds = getIdsSelectedOpponents(new SharedPrefs(this).getAllUsers());
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());

        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsIds, conferenceType);

        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        // immediately start call
        sendPush(UserId);

        CallActivity.start(this, false);
        Log.d("Main", "conferenceType = " + conferenceType);
    }

    /**
     * Sends the push request through AsyncTaskImage; the response is only logged.
     */
    private void sendPush(final String Id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", Id);


        new AsyncTaskImage(MainActivity.this, Services.SEND_PUSH, params, true, response -> {
            try {
                Log.e("res_Push", response + "_");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * When the chat connection is down it shows a toast, starts a background re-login, and reports
     * false so the caller does not place the call now.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            Toast.makeText(MainActivity.this, "Disconnected Please check your Internet connection!", Toast.LENGTH_LONG).show();
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    private void tryReLoginToChat() {

        // Without a stored QuickBlox user nothing can be re-logged, so the call is skipped.
        if (new SharedPrefs(MainActivity.this).hasQbUser()) {
            QBUser qbUser = new SharedPrefs(MainActivity.this).getQbUser();
            CallService.start(MainActivity.this, qbUser);
        }
    }

    /**
     * Asks the server for open requests, rides and payments and shows one shortcut icon for each;
     * its finally block always calls updateGps.
     */
    public void getPending() {

        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());
        params.put("Category", new SharedPrefs(MainActivity.this).getUserType());

        // Missing fields throw into the catch, so icons not yet handled keep their previous state.
        new AsyncTaskImage(MainActivity.this, Services.CHECK_PENDING_RIDE_REQUEST, params, false, new AsyncTaskImage.MultiPartRequest() {
            @Override
            public void myResponseMethod(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String Request_Id = jsonObject.getString("Request_Id");
                    String Ride_Id = jsonObject.getString("Ride_Id");
                    String Payment_Ride_Id = jsonObject.getString("Payment_Ride_Id");
                    String Payment_Share_Meter_Id = jsonObject.getString("Payment_Share_Meter_Id");
                    String Share_Request_Id = jsonObject.getString("Share_Request_Id");
                    String Share_Meter_Id = jsonObject.getString("Share_Meter_Id");

                    // Each id below follows the same rule: "0" hides its icon; any other value
                    // shows it and binds a click that opens the matching screen with that id.
                    if(Payment_Share_Meter_Id.equals("0"))
                    {
                        ivMeterPayment.setVisibility(View.GONE);
                    }else
                    {
                        ivMeterPayment.setVisibility(View.VISIBLE);
                        ivMeterPayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent=new Intent(MainActivity.this,MeterEndActivity.class);
                                // Ride_Id "0" tells MeterEndActivity this payment belongs to a
                                // shared meter and not to a single ride.
                                intent.putExtra("Ride_Id","0");
                                intent.putExtra("Share_Meter_Id",Payment_Share_Meter_Id);
                                intent.putExtra("Road_Hire","No");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Request_Id.equals("0")) {
                        ivRequest.setVisibility(View.GONE);
                    } else {
                        ivRequest.setVisibility(View.VISIBLE);
                        ivRequest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, TripPassengerActivity.class);
                                intent.putExtra("Request_Id", Request_Id);
                                // The unused id of the pair is sent as "0" so
                                // TripPassengerActivity can tell a single request from a shared
                                // one.
                                intent.putExtra("Share_Request_Id", "0");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Ride_Id.equals("0")) {
                        ivRide.setVisibility(View.GONE);
                    } else {
                        ivRide.setVisibility(View.VISIBLE);
                        ivRide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, MeterPassengerActivity.class);
                                intent.putExtra("Ride_Id", Ride_Id);
                                intent.putExtra("Share_Meter_Id","0");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Share_Meter_Id.equals("0")) {
                        ivShareMeter.setVisibility(View.GONE);
                    } else {
                        ivShareMeter.setVisibility(View.VISIBLE);
                        ivShareMeter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, MeterPassengerActivity.class);
                                intent.putExtra("Ride_Id","0");
                                intent.putExtra("Share_Meter_Id", Share_Meter_Id);
                                startActivity(intent);
                            }
                        });
                    }

                    if (Payment_Ride_Id.equals("0")) {
                        ivRidePayment.setVisibility(View.GONE);
                    } else {
                        ivRidePayment.setVisibility(View.VISIBLE);
                        ivRidePayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, MeterEndActivity.class);
                                intent.putExtra("Ride_Id", Payment_Ride_Id);
                                intent.putExtra("Road_Hire","No");
                                startActivity(intent);
                            }
                        });
                    }

                    if (Share_Request_Id.equals("0")) {
                        ivShareRequest.setVisibility(View.GONE);
                    } else {
                        ivShareRequest.setVisibility(View.VISIBLE);
                        ivShareRequest.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MainActivity.this, TripPassengerActivity.class);
                                intent.putExtra("Share_Request_Id", Share_Request_Id);
                                intent.putExtra("Request_Id", "0");
                                startActivity(intent);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    updateGps();
                }
            }
        });
    }

    /**
     * Handles "messageBrodCast" intents while the screen is in the foreground. Admin messages open
     * the message screen on top, while both meter-start types open the meter screen with the id in
     * the matching extra and close this screen.
     */
    BroadcastReceiver fcmReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            // Extras and Type are read without checks, so a sender must always include both.
            String Id=bundle.getString("Id");
            String Type=bundle.getString("Type");
            if(Type.equals("Admin_Msg")) {
                startActivity(new Intent(MainActivity.this,MessageActivity.class));
            }
            if(Type.equals("Meter_Start"))
            {
                Intent intent1=new Intent(context, MeterPassengerActivity.class);
                intent1.putExtra("Ride_Id",Id);
                intent1.putExtra("Share_Meter_Id","0");
                context.startActivity(intent1);
                finish();
            }
            if(Type.equals("Share_Meter_Start"))
            {
                Intent intent1=new Intent(context, MeterPassengerActivity.class);
                intent1.putExtra("Share_Meter_Id",Id);
                intent1.putExtra("Ride_Id","0");

                context.startActivity(intent1);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the client and this listener to LocationActivity.stopLocationUpdates;
        // mGoogleApiClient is null when location was never set up.
        LocationActivity.stopLocationUpdates(mGoogleApiClient, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the registration in onResume; pause and resume always come in pairs, so the
        // receiver is never unregistered twice or left registered.
        unregisterReceiver(fcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, fcmReceiver, new IntentFilter("messageBrodCast"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Final step of the startup chain: it sends the current position, and once the server answers
     * it starts the UpdateGps foreground service.
     */
    public void updateGps() {

            String type = new SharedPrefs(MainActivity.this).getUserType();

            HashMap<String, String> params = new HashMap<>();
            params.put("Accesskey", Services.Accesskey);
            params.put("Latitude", Latitude);
            params.put("Longitude", Longitude);
            params.put("User_Id", new SharedPrefs(MainActivity.this).getUserId());
            // The server category maps "Staff_Driver" to "Driver"; every other type, such as
            // "Passenger", is sent unchanged.
            params.put("Category", type.equals("Staff_Driver") ? "Driver" : type);

            Log.e("update_Data",""+Latitude+","+Longitude+"_");

            // With no fix yet, such as when the chain ends before onLocationChanged, nothing is
            // sent and the background service is not started.
            if (Latitude != null && Longitude != null) {

                new AsyncTaskImage(MainActivity.this, Services.UPDATE_GPS, params, false, new AsyncTaskImage.MultiPartRequest() {
                    @Override
                    public void myResponseMethod(String response) {
                        try {
                            Log.e("update_Res",""+response+"_");

                            // The service is started on any response, whatever its content, with
                            // the unmapped user type as Category.
                            Intent intent=new Intent(MainActivity.this,
                                    UpdateGps.class);

                            intent.putExtra("Category",new SharedPrefs(MainActivity.this).getUserType());

                            // The intent is stored in SharedPrefs, which keeps a record of this
                            // service start.
                            new SharedPrefs(MainActivity.this).setUserService(intent);

                            // startForegroundService is needed on API 26 and above to start a
                            // service from the background; the service must then call
                            // startForeground promptly.
                            ContextCompat.startForegroundService(MainActivity.this,intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((getPackageName()+":updateGps").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so the client field is assigned once per call even if it runs from more than
     * one thread; callbacks arrive at onConnected.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Asks for updates every 100 ms at balanced power accuracy; the fused provider may deliver
        // them less often.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(100).setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Checked again because permission can be revoked between building the client and
        // connecting; without it, requestLocationUpdates would throw a SecurityException.
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The provider label on the fix is replaced to match whether GPS is enabled; if that query
        // throws, the fix is labelled as network.
        boolean isGPS = false;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (isGPS) {
            location.setProvider(LocationManager.GPS_PROVIDER);
        } else {
            location.setProvider(LocationManager.NETWORK_PROVIDER);
        }

        // Stored as decimal strings for the form parameters, so 12.5 becomes "12.5"; each fix
        // overwrites the last.
        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
    }

    /**
     * Shows the online or the offline drawable from isOnlineStatus, so it is the single place the
     * icon follows the sign-in state.
     */
    private void setOfflineStatusMenuIcon() {
        ivOnlineOffline.setImageResource(isOnlineStatus
                        ? R.drawable.ic_menu_online
                        : R.drawable.ic_menu_offline);
    }

    /**
     * Compares the installed versionName with the "Android_Version" value stored in SharedPrefs.
     * For example, stored "2.1" and installed "2.0" show the update icon, and equal strings hide
     * it.
     */
    private void checkVersion()
    {
        try {
            // Hidden first so a failure before the comparison leaves it hidden.
            ivUpdate.setVisibility(View.GONE);

            String Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            Log.e("VERSION", Version);

            String DBVersion = new SharedPrefs(MainActivity.this).getDataPage1("Android_Version");

            Log.e("VERSION_1", DBVersion);

            // Comparison is exact string equality, so any difference in format counts as a
            // mismatch and shows the icon.
            if (DBVersion.equals(Version)) {
                ivUpdate.setVisibility(View.GONE);
            } else {
                ivUpdate.setVisibility(View.VISIBLE);
            }

            // Tapping the icon is handed off to Services.openPlayStore.
            ivUpdate.setOnClickListener(s -> {
                Services.openPlayStore(MainActivity.this);
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing package info or stored version, hides the update
            // icon.
            ivUpdate.setVisibility(View.GONE);
        }
    }
}
