/*
 * Takes a ride's amount, codes and pickup point from the launching Intent, fetches the user's
 * profile, and hands a payment request to the PayHere SDK's screen. It then reports the outcome to
 * the caller through setResult. onCreate geocodes the point into Address and the city, state and
 * country fields, then calls getUserProfile, whose reply either calls makePay or finishes with
 * Success false. onActivityResult turns the SDK's response into the result Intent. Every exit uses
 * RESULT_OK, so callers must read the boolean Success extra, plus PaymentNo and Amount on success.
 */
package com.beltelio.hbs;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lk.payhere.androidsdk.PHConfigs;
import lk.payhere.androidsdk.PHConstants;
import lk.payhere.androidsdk.PHMainActivity;
import lk.payhere.androidsdk.PHResponse;
import lk.payhere.androidsdk.model.InitRequest;
import lk.payhere.androidsdk.model.Item;
import lk.payhere.androidsdk.model.StatusResponse;

import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to pick out the SDK screen's reply.
     */
    private static final int PAYHERE_REQUEST = 11010;
    String Ride_Id, Code, Type,Address;
    Double Pay_Amount;
    WebView webView;
    String url = "https://www.payhere.lk/pay/checkout";
    /**
     * Set by getAddressFromLatLng and cleared to empty strings when geocoding throws; makePay
     * copies city and country into both customer addresses.
     */
    String city_nm ="", state_nm="", country_nm ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Driver accounts keep the screen on while this activity is shown.
        String user_type = new SharedPrefs(getApplicationContext()).getUserType();
        if(user_type.equals("Driver") || user_type.equals("Staff_Driver")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Ride_Id = getIntent().getStringExtra("Ride_Id");
        // "0" means no ride id was given, so the current time in milliseconds becomes the order id
        // sent to the SDK.
        if (Ride_Id.equals("0")) {
            Ride_Id = String.valueOf(System.currentTimeMillis());

        }

        Code = getIntent().getStringExtra("Code");
        Type = getIntent().getStringExtra("Type");
        // Pay_Amount is 0 when the extra is missing.
        Pay_Amount = getIntent().getDoubleExtra("Pay_Amount", 0);
        LatLng latLng = getIntent().getParcelableExtra("latLng");
        // Geocoding runs here on the main thread and also fills city_nm, state_nm and country_nm
        // as a side effect.
        Address = getAddressFromLatLng(latLng);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {

            // Every link is loaded in this same WebView and logged, rather than handed to another
            // app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                Log.e("url", url);
                return true;
            }
        });
        getUserProfile();
    }

    /**
     * Posts a checkout form to the url field and shows the HTML reply in the WebView. The return
     * and cancel URLs come from filling the format specifier of Services.PAYMENT_URL with "return"
     * or "cancel".
     */
    private void setPayment() {
        String surl = String.format(Services.PAYMENT_URL, "return");
        String curl = String.format(Services.PAYMENT_URL, "cancel");
        String noturl = Services.PAYMENT_NOTIFY;
        String name = new SharedPrefs(getActivity()).getUserData("User_Name");
        String lname = "";
        if (name.contains(" ")) {
            String[] arrOfStr = name.split(" ", 2);
            name = arrOfStr[0];
            lname = arrOfStr[1].trim();
        }

        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("merchant_id", "YOUR_MERCHANT_ID");
        postdata.put("return_url", surl);
        postdata.put("cancel_url", curl);
        postdata.put("notify_url", noturl);
        postdata.put("order_id", "12345Item");
        postdata.put("items", "test item");
        postdata.put("currency", "LKR");
        postdata.put("amount", "1000");
        postdata.put("first_name", name);
        postdata.put("last_name", lname);
        postdata.put("email", new SharedPrefs(getActivity()).getUserData("Email_Id"));
        postdata.put("phone", "0771234567");
        postdata.put("address", "No.1, Galle Road");
        postdata.put("city", "Colombo");
        postdata.put("country", "Sri Lanka");

        Log.e("post", postdata.toString());
        new AsyncTaskImage(getActivity(), url, postdata, true, result -> {
            try {
                webView.loadData(result, "text/html; charset=UTF-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Reads the merchant credentials and payment mode from SharedPrefs and substitutes defaults
     * for empty values. It then builds the SDK's InitRequest with Ride_Id as the order id and the
     * Code and Type as custom fields, and starts PHMainActivity under PAYHERE_REQUEST.
     */
    private void makePay(String name, String email, String mobile) {

        String merchantId = new SharedPrefs(getActivity()).getDataPage1("MerchantId");
        String merchantSecret = new SharedPrefs(getActivity()).getDataPage1("MerchantSecret");
        String PaymentMode = new SharedPrefs(getActivity()).getDataPage1("PaymentMode");
        // Trimmed so that a stored "Live " still selects the live base URL below.
        PaymentMode = PaymentMode.trim();
        // Fall back to default credentials when none are stored
        if (merchantId.equals("")) {
            merchantId = "YOUR_MERCHANT_ID";
        }

        if (merchantSecret.equals("")) {
            merchantSecret = "YOUR_MERCHANT_SECRET";
        }

        String lname = "";
        // Splits at the first space only: "Ann Marie Silva" gives first name "Ann" and last name
        // "Marie Silva"; a single word leaves the last name empty.
        if (name.contains(" ")) {
            String[] arrOfStr = name.split(" ", 2);
            name = arrOfStr[0];
            lname = arrOfStr[1].trim();
        }


        InitRequest req = new InitRequest();
        req.setMerchantId(merchantId);
        req.setMerchantSecret(merchantSecret);
        req.setAmount(Pay_Amount);
        req.setCurrency("LKR");
        req.setOrderId(Ride_Id);
        req.setItemsDescription("Your " + Type + " Ride " + Code);
        req.setCustom1(Code);
        req.setCustom2(Type);

        req.getCustomer().setFirstName(name);
        req.getCustomer().setLastName(lname);
        req.getCustomer().setEmail(email);
        // The stored number is prefixed with the +94 country code, e.g. "771234567" becomes
        // "+94771234567".
        req.getCustomer().setPhone("+94" + mobile);
        req.getCustomer().getAddress().setAddress(Address);
        req.getCustomer().getAddress().setCity(city_nm);
        req.getCustomer().getAddress().setCountry(country_nm);

        req.getCustomer().getDeliveryAddress().setAddress(Address);
        req.getCustomer().getDeliveryAddress().setCity(city_nm);
        req.getCustomer().getDeliveryAddress().setCountry(country_nm);

        req.getItems().add(new Item(null, "Your " + Type + " Ride " + Code, 1));

        Intent intent = new Intent(getActivity(), PHMainActivity.class);
        intent.putExtra(PHConstants.INTENT_EXTRA_DATA, req);

        // Set before the SDK screen starts; only an exact "Live" uses the live host, and any other
        // value, empty included, uses the sandbox.
        PHConfigs.setBaseUrl(PaymentMode.equals("Live") ? "https://www.payhere.lk/pay/" : "https://sandbox.payhere.lk/pay/");
        startActivityForResult(intent, PAYHERE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a PAYHERE_REQUEST reply that carries the SDK's result extra is handled here.
        if (requestCode == PAYHERE_REQUEST && intent != null && intent.hasExtra(PHConstants.INTENT_EXTRA_RESULT)) {
            PHResponse<StatusResponse> response = (PHResponse<StatusResponse>) intent.getSerializableExtra(PHConstants.INTENT_EXTRA_RESULT);
            if (response.isSuccess()) {
                Log.e("pay_here", "Activity result:" + response.getData().toString());
                // PaymentNo and Amount go back as strings; Amount is the requested Pay_Amount, so
                // 1500.0 becomes "1500.0".
                long pay_num = response.getData().getPaymentNo();
                Intent in = new Intent();
                in.putExtra("Success", true);
                in.putExtra("PaymentNo", String.valueOf(pay_num));
                in.putExtra("Amount", String.valueOf(Pay_Amount));
                setResult(RESULT_OK, in);
                finish();
            } else {
                Log.e("pay_here", "Result:" + response.toString());
                Intent in = new Intent();
                in.putExtra("Success", false);
                setResult(RESULT_OK, in);
                finish();
            }
        }
    }

    /**
     * Payment starts only after this reply: Status "1" passes the name, email and mobile to
     * makePay and returns early. Any other status, or a parse error, falls through to finishing
     * with Success false.
     */
    public void getUserProfile() {

        HashMap<String, String> postdata = new HashMap<>();
        postdata.put("Accesskey", Services.Accesskey);
        postdata.put("User_Id", new SharedPrefs(getActivity()).getUserId());
        new AsyncTaskImage(getActivity(), Services.USER_PROFILE, postdata, true, result -> {
            try {
                JSONObject jsonObject = new JSONObject(result);

                String status = jsonObject.getString("Status");
                if (status.equals("1")) {
                    jsonObject = jsonObject.getJSONObject("User");
                    String user_name = jsonObject.getString("User_Name");
                    String email_id = jsonObject.getString("Email_Id");
                    String mobile_no = jsonObject.getString("Mobile_No");
                    makePay(user_name,email_id,mobile_no);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, new Intent().putExtra("Success", false));
            finish();
        });
    }

    /**
     * Returns this activity as the Context for the helper calls.
     */
    private Context getActivity() {
        return this;
    }

    private String getAddressFromLatLng(LatLng latLng) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            int max = addresses.get(0).getMaxAddressLineIndex();

            if(max == 0){
                String address = addresses.get(0).getAddressLine(0);
                // These locals shadow the fields, hence the this. assignments below.
                String city_nm = addresses.get(0).getLocality();
                String state_nm = addresses.get(0).getAdminArea();
                String country_nm = addresses.get(0).getCountryName();
                String postal_cd = addresses.get(0).getPostalCode();

                this.city_nm = city_nm;
                this.state_nm = state_nm;
                this.country_nm = country_nm;
                return address + ", " + city_nm + ", " + state_nm + ", " + country_nm+"-"+postal_cd;
            }else {
                StringBuilder br_address = new StringBuilder("");
                for (int i = 0; i <= max; i++) {
                    br_address.append(addresses.get(0).getAddressLine(i));
                    // In this branch the fields are written directly, once per address line,
                    // always with the same values.
                    city_nm = addresses.get(0).getLocality();
                    state_nm = addresses.get(0).getAdminArea();
                    country_nm = addresses.get(0).getCountryName();

                    if (i != addresses.get(0).getMaxAddressLineIndex()) {
                        br_address.append(", ");
                    }
                }
                return br_address.toString();
            }


        } catch (Exception e) {
            e.printStackTrace();
            city_nm = "";
            state_nm ="";
            country_nm = "";
            return "";
        }
    }
}
