/*
 * Registers a passenger: the form fields are checked in order, then sent to the register endpoint
 * with an optional profile photo, the device's push token and one location fix. A successful reply
 * opens an OTP dialog, and a matching code triggers the verify-status call that closes the screen.
 * The photo comes back through onActivityResult and is turned into a File by getRealPathFromURI.
 * Location work starts only once location permission is held: buildGoogleApiClient connects the
 * client, gps prompts for location settings when GPS is off, and onLocationChanged keeps the first
 * fix and stops updates. Device_Key, Latitude and Longitude stay empty strings until their
 * callbacks run, and are sent as they stand at submit time.
 */
package com.beltelio.hbs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.iid.FirebaseInstanceId;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.PermissionCheck;
import com.beltelio.hbs.NetworkCall.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class PassengerRegActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        LocationListener {

    ImageView ivBack, ivProfile;
    EditText edtUsername, edtEmail, edtPassword, edtConfPassword, edtMobile,edtNIC, edtRefer;
    RadioButton rbMale, rbFemale;
    Button btnReg;
    TextView tvTerms;
    String email_val = "^[A-Za-z0-9]+[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * The camera and gallery launches share this one request code, so onActivityResult handles
     * both in a single branch and tells them apart by imageUri.
     */
    int REQUEST_GALLERY_MAIN = 1;
    /**
     * Stays null until a picture is picked; while null, submitRegister sends no image part.
     */
    File Image_File;
    /**
     * Holds the camera's target Uri from before the launch; null while a gallery pick is pending,
     * so the result Intent supplies the Uri instead.
     */
    Uri imageUri;
    /**
     * Filled asynchronously by getKey; an empty string is sent if registration happens before the
     * token arrives.
     */
    String Device_Key ="";
    private GoogleApiClient mGoogleApiClient;
    private final int REQUEST_LOCATION = 10001;
    /**
     * Written only by onLocationChanged; Latitude and Longitude stay empty when no fix has
     * arrived, e.g. permission was refused or GPS stayed off.
     */
    String Latitude ="";
    String Longitude ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passenger_reg);

        ivBack = findViewById(R.id.ivBack);
        ivProfile = findViewById(R.id.ivProfile);
        edtUsername = findViewById(R.id.edtUsername);
        edtEmail = findViewById(R.id.edtEmail);
        edtMobile = findViewById(R.id.edtMobile);
        edtPassword = findViewById(R.id.edtPassword);
        edtConfPassword = findViewById(R.id.edtConfPassword);
        rbMale = findViewById(R.id.rbMale);
        rbFemale = findViewById(R.id.rbFemale);
        btnReg = findViewById(R.id.btnReg);
        tvTerms = findViewById(R.id.tvTerms);
        edtRefer = findViewById(R.id.edtRefer);
        edtNIC = findViewById(R.id.edtNIC);

        PermissionCheck permissionCheck = new PermissionCheck(PassengerRegActivity.this, "ALL");

        ivBack.setOnClickListener(view -> onBackPressed());
        Services.closeKeyboard(PassengerRegActivity.this, btnReg);

        tvTerms.setText(Html.fromHtml(getResources().getString(R.string.terms)));

        btnReg.setOnClickListener(view -> {
            validAll();
        });

        ivProfile.setOnClickListener(view -> {
            selectImage();
        });

        getKey();
        // On API 23 and above, the client is built here only when both fine and coarse location
        // are already granted; otherwise onRequestPermissionsResult builds it later, once fine
        // location is granted. Below 23, permissions are granted at install, so the client is
        // built straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(PassengerRegActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(PassengerRegActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }
    }

    /**
     * Every value is trimmed, passwords included, so "abc " and "abc" count as the same password.
     */
    public void validAll() {
        Services.closeKeyboard(PassengerRegActivity.this, btnReg);
        String username = edtUsername.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String mobile = edtMobile.getText().toString().trim();
        String password = edtPassword.getText().toString().trim();
        String conf_password = edtConfPassword.getText().toString().trim();
        String refer = edtRefer.getText().toString().trim();
        String nic = edtNIC.getText().toString().trim();



        // The checks run in a fixed order and only the first failing one shows a toast, so an
        // empty email together with mismatched passwords reports only the email.
        if (username.equals(""))
            Toast.makeText(PassengerRegActivity.this, "Please provide username", Toast.LENGTH_LONG).show();
        else if (email.equals(""))
            Toast.makeText(PassengerRegActivity.this, "Please provide email", Toast.LENGTH_LONG).show();
        else if (!email.matches(email_val)) {
            Toast.makeText(PassengerRegActivity.this, "Please provide valid email", Toast.LENGTH_LONG).show();

        } else if (mobile.equals(""))
            Toast.makeText(PassengerRegActivity.this, "Please provide mobile number", Toast.LENGTH_LONG).show();

        else if (password.equals(""))
            Toast.makeText(PassengerRegActivity.this, "Please provide password", Toast.LENGTH_LONG).show();
        else if (!password.equals(conf_password))
            Toast.makeText(PassengerRegActivity.this, "Password and Confirm password must be same", Toast.LENGTH_LONG).show();
        else if (nic.equals("")) {
            Toast.makeText(PassengerRegActivity.this, "Please provide nic number", Toast.LENGTH_LONG).show();

        } else {
            // Male is the default whenever rbFemale is unchecked, including when neither radio
            // button is checked.
            String gander = "Male";
            if(rbFemale.isChecked()){
                gander = "Female";
            }

            submitRegister(email,password, mobile, gander, username, refer, nic);
        }
    }

    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(PassengerRegActivity.this);
        builder.setTitle("Select Photo!");
        builder.setItems(items, (dialog, item) -> {
            // The camera path first inserts an empty MediaStore entry and passes its Uri as
            // EXTRA_OUTPUT, so the photo is written there and imageUri already points at it when
            // the result comes back.
            if (item == 0) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, REQUEST_GALLERY_MAIN);

            } else if (item == 1) {
                // Cleared so that onActivityResult knows to take the picked Uri from the returned
                // Intent.
                imageUri = null;
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY_MAIN);
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY_MAIN) {
                 // A null imageUri marks the gallery path, whose chosen item arrives in data.
                 if(imageUri == null)
                     imageUri = data.getData();

                // Converted to a File because the upload map takes Files; Glide shows the
                // placeholder drawable as the thumbnail while loading, then circle-crops the
                // picture into ivProfile.
                Image_File = new File(getRealPathFromURI(imageUri));
                Glide.with(PassengerRegActivity.this).load(Image_File).thumbnail(Glide.with(PassengerRegActivity.this).load(R.drawable.ic_add_profile)).apply(RequestOptions.circleCropTransform()).into(ivProfile);
                // Cleared after use so the next pick starts from its own Uri.
                imageUri =null;
            }

        }
    }

    /**
     * Text fields go into postdata, and the picture goes under Profile_Image only when one was
     * chosen. The callback reads Status, then toasts Message, and on "1" opens the OTP dialog with
     * the server's User_Id and OTP_Number. A reply that is not JSON, or that lacks one of these
     * keys, is only printed and nothing else happens.
     */
    public void submitRegister(String email, String password, String mobile, String gander, String username, String refer, String nic) {

        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("Accesskey", Services.Accesskey);
        postdata.put("Email_Id", email);
        postdata.put("Password", password);
        postdata.put("Mobile_No", mobile);
        postdata.put("Category", category());
        postdata.put("Gender", gander);
        postdata.put("User_Name", username);
        postdata.put("Device_Id", Services.getDeviceId(PassengerRegActivity.this));
        postdata.put("Device_Name", Services.getDeviceName());
        postdata.put("Token", Device_Key);
        postdata.put("Latitude",Latitude);
        postdata.put("Longitude",Longitude);
        postdata.put("Referred_By",refer);
        postdata.put("NIC",nic);





        HashMap<String, File> _filemap = new HashMap<>();
        if (Image_File != null)
            _filemap.put("Profile_Image", Image_File);

        new AsyncTaskImage(PassengerRegActivity.this, Services.REGISTER, _filemap, postdata, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    showOTPPopup(jsonObject.getString("User_Id"), email, jsonObject.getString("OTP_Number"), mobile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Feeds the Category field of the register request; the method is protected, so a subclass can
     * send another value with the same form.
     */
    protected String category() {
        return "Client";
    }

    /**
     * The token arrives in the success listener, which is bound to this activity so it is not
     * delivered once the activity stops; if the call fails, Device_Key stays empty.
     */
    private void getKey() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String newToken = instanceIdResult.getToken();
            Device_Key = newToken;
            Log.e("key", Device_Key);

        });

    }

    /**
     * First asks the content resolver for the DATA column, which gives a file path for providers
     * that expose it. When the cursor is null or empty, or the column is absent, the content is
     * copied to profile_image.jpg in the cache directory and that path is returned; every fallback
     * overwrites the same file.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String result = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(proj[0]);
            // moveToFirst guards an empty result, and getColumnIndex returns -1 when the provider
            // has no DATA column.
            if (cursor.moveToFirst() && column_index >= 0)
                result = cursor.getString(column_index);
            cursor.close();
        }
        // A document provider, or a newer Android, gives no file path: the picture is copied to the cache.
        if (result == null) {
            File copy = new File(getCacheDir(), "profile_image.jpg");
            try (InputStream in = getContentResolver().openInputStream(contentUri); OutputStream out = new FileOutputStream(copy)) {
                AsyncTaskImage.copy(in, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            result = copy.getPath();
        }
        return result;
    }

    /**
     * Runs after connect() succeeds and asks for fused updates every second at balanced power. The
     * request is made only when fine location is granted; otherwise no fix arrives and the
     * coordinates stay empty.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    /**
     * Keeps just the first fix: updates are removed straight after storing it, so the coordinates
     * sent are those from early on, not from submit time.
     */
    @Override
    public void onLocationChanged(Location location) {
        location.setProvider(LocationManager.GPS_PROVIDER);
        Latitude = String.valueOf(location.getLatitude());
        Longitude = String.valueOf(location.getLongitude());
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Runs after any runtime permission request from this activity; the null check stops a second
     * client from being built if one already exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location granted at the runtime request: the client that onCreate could not build yet.
        if (mGoogleApiClient == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mGoogleApiClient is still null here when location permission was never granted.
        LocationActivity.stopLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * connect() returns before the connection is made; onConnected starts the updates later, while
     * gps() checks the location setting right away.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(PassengerRegActivity.this).addConnectionCallbacks(PassengerRegActivity.this).addApi(LocationServices.API).build();

        mGoogleApiClient.connect();
        gps();
    }

    /**
     * If reading the provider state throws, GPS is treated as off and the settings prompt is
     * tried.
     */
    public void gps() {
        boolean isGpsEnabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isGpsEnabled) {
            enableLoc();
        }
    }

    /**
     * Asks Play services whether the device settings satisfy a high-accuracy request with a 30 s
     * interval and a 5 s fastest interval. Only RESOLUTION_REQUIRED is acted on; any other status
     * code leaves things as they are, and nothing is done while the client is null.
     */
    private void enableLoc() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(30 * 1000);
            locationRequest.setFastestInterval(5 * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),and check the result  in onActivityResult().
                            status.startResolutionForResult(PassengerRegActivity.this, REQUEST_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;

                }
            });
        }
    }

    /**
     * The dialog is non-cancelable, so back presses and outside taps do not close it; only the
     * close icon, a successful resend or a successful verify do. The trimmed entry is compared
     * with the otp passed in, e.g. server code "4821" and entry " 4821 " match, and only a match
     * calls updateStatus.
     */
    private void showOTPPopup(String user_id, String email,String otp,String mobile_num) {
        LayoutInflater layoutInflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_otp, null);


        Dialog dialog = new Dialog(PassengerRegActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(popupView);

        TextView tvResend = popupView.findViewById(R.id.tvResend);
        Button btnVerify = popupView.findViewById(R.id.btnVerify);
        EditText edtOTP = popupView.findViewById(R.id.edtOTP);
        ImageView ivClose = popupView.findViewById(R.id.ivClose);

        ivClose.setOnClickListener(view -> {
            dialog.dismiss();
        });

        btnVerify.setOnClickListener(view -> {
            String val_otp = edtOTP.getText().toString().trim();
            if(!val_otp.equals(otp)){
                Toast.makeText(PassengerRegActivity.this,"OTP Entered is incorrect. Pls check again & re-enter. Tks",Toast.LENGTH_LONG).show();
            }else {
                updateStatus(dialog,user_id,email,mobile_num);
            }

        });

        tvResend.setOnClickListener(view -> {
            resendOtp(mobile_num,dialog,user_id,email);
        });

        dialog.show();

    }

    /**
     * On Status "1" the current dialog is closed and a fresh one is built with the new OTP_Number,
     * so the earlier code no longer matches; user_id and email are carried into the new dialog.
     * Any other status keeps the old dialog open.
     */
    public void resendOtp(String mobile_num,Dialog dialog,String user_id,String email) {

        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("Accesskey", Services.Accesskey);
        postdata.put("Mobile_No",mobile_num);

        new AsyncTaskImage(PassengerRegActivity.this, Services.RESEND_OTP, postdata, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    String otp_number = jsonObject.getString("OTP_Number");
                    dialog.dismiss();
                    dialog.cancel();
                    showOTPPopup(user_id,email,otp_number,mobile_num);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only a "1" reply closes the dialog and leaves the screen through onBackPressed; any other
     * reply leaves the dialog open after its message toast.
     */
    public void updateStatus(Dialog dialog,String user_id,String email,String mobile_num) {

        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("Accesskey", Services.Accesskey);
        postdata.put("User_Id",user_id);
        postdata.put("Mobile_No",mobile_num);

        new AsyncTaskImage(PassengerRegActivity.this, Services.UPDATE_VERIFY_STATUS, postdata, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("Status");
                Toast.makeText(PassengerRegActivity.this, jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    dialog.dismiss();
                    dialog.cancel();
                    onBackPressed();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
