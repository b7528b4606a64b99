/*
 * Lists the user's saved favorite locations from the server and lets the user delete one, add one
 * picked on IBMapActivity, or tap one to hand it back to the calling screen. onCreate loads the
 * list through getFav. Deleting and adding both go through addUpFav, which reloads the list with
 * getFav only when the server reports success. Tapping a row ends this screen with the chosen
 * coordinates and address as its result. The four lists built in getFav are captured by the
 * adapter callbacks, so a row position indexes all of them.
 */
package com.beltelio.hbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.Adapters.FavAdapter;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteActivity extends AppCompatActivity {
    RecyclerView rvFav;
    Button btnAdd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // Driver and Staff_Driver users keep the screen on while this activity is shown; any other
        // user type leaves the window flags unchanged.
        String userType = new SharedPrefs(FavoriteActivity.this).getUserType();
        if (userType.equals("Driver") || userType.equals("Staff_Driver")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.fav_loc);
        rvFav = findViewById(R.id.rvFav);
        btnAdd = findViewById(R.id.btnAdd);
        rvFav.setHasFixedSize(true);
        rvFav.setLayoutManager(new LinearLayoutManager(this));
        rvFav.setNestedScrollingEnabled(false);
        // The map screen is opened in "AddFav" mode, and 4040 is the request code that
        // onActivityResult checks to recognize its reply.
        btnAdd.setOnClickListener(v -> {
            Intent i = new Intent(FavoriteActivity.this, IBMapActivity.class);
            i.putExtra("type", "AddFav");
            startActivityForResult(i, 4040);
        });
        // The first load runs during onCreate, so the list is requested before the screen first
        // appears.
        getFav();
    }

    /**
     * Posts Accesskey and User_Id to Services.FAVORITE and rebuilds the list from the "Favorite"
     * array in the response. A new adapter replaces the old one on every call, so a reload after
     * an add or delete shows the server's current list.
     */
    private void getFav() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Accesskey", Services.Accesskey);
        params.put("User_Id", new SharedPrefs(FavoriteActivity.this).getUserId());
        new AsyncTaskImage(FavoriteActivity.this, Services.FAVORITE, params, true, response -> {
            try {
                JSONObject jobj = new JSONObject(response);
                JSONArray jarr = jobj.getJSONArray("Favorite");
                ArrayList<String> idList = new ArrayList<>();
                ArrayList<String> nameList = new ArrayList<>();
                ArrayList<String> addrList = new ArrayList<>();
                // The four lists are filled in lockstep, so index i in each refers to the same
                // favorite. The callbacks below depend on this to map an adapter position back to
                // its id, address and coordinates.
                ArrayList<LatLng> latlngList = new ArrayList<>();
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    String id = obj.getString("Favorite_Id");
                    String name = obj.getString("Favorite_Name");
                    String latS = obj.getString("Favorite_Latitude");
                    String lngS = obj.getString("Favorite_Longitude");
                    String gps = obj.getString("Favorite_Gps");
                    idList.add(id);
                    nameList.add(name);
                    addrList.add(gps);
                    // Latitude and longitude arrive as strings and are parsed with Double.valueOf.
                    // A non-numeric value throws before the adapter is set, so the RecyclerView
                    // keeps whatever it showed before.
                    latlngList.add(new LatLng(Double.valueOf(latS),Double.valueOf(lngS)));
                }
                // Only the names reach the adapter; ids, addresses and coordinates stay in this
                // callback's lists.
                FavAdapter favAdapter = new FavAdapter(FavoriteActivity.this, nameList);
                rvFav.setAdapter(favAdapter);
                favAdapter.setListener(new FavAdapter.OnFavListener() {
                    @Override
                    public void onDelClick(int i) {
                        // The delete request identifies the row by its Favorite_Id with Type
                        // "Del"; the row stays visible until the server confirms and getFav
                        // reloads.
                        String id = idList.get(i);
                        HashMap<String, String> delFav = new HashMap<>();
                        delFav.put("Accesskey", Services.Accesskey);
                        delFav.put("Type", "Del");
                        delFav.put("Favorite_Id", id);
                        delFav.put("User_Id", new SharedPrefs(FavoriteActivity.this).getUserId());
                        addUpFav(delFav);
                    }



                    @Override
                    public void onLayoutClick(int i) {
                        // The result carries the LatLng under "latLng" and the Favorite_Gps text
                        // under "addr", both taken from the tapped row's index, and finish()
                        // returns it to the caller with RESULT_OK.
                        Intent intent=new Intent();
                        intent.putExtra("latLng",latlngList.get(i));
                        intent.putExtra("addr",addrList.get(i));
                        setResult(Activity.RESULT_OK,intent);
                        finish();
                    }

                });


            } catch (Exception e) {
                // Any failure while parsing the response, including a missing key, is only
                // printed, and no adapter is installed for that load.
                e.printStackTrace();
            }
        });

    }

    /**
     * Shared by add and delete; the params map decides which through its "Type" value. The
     * server's Message is shown as a toast in every parsed case, and the list reloads only when
     * Status is exactly "1".
     */
    final void addUpFav(HashMap<String, String> params) {
        Log.e("fav", params.toString());
        new AsyncTaskImage(FavoriteActivity.this, Services.FAVORITE_ADD_DEL, params, true, response -> {
            try {
                JSONObject jobj = new JSONObject(response);
                String statusS = jobj.getString("Status");
                String msg = jobj.getString("Message");
                Toast.makeText(FavoriteActivity.this, msg, Toast.LENGTH_LONG).show();
                if (statusS.equals("1")){
                    getFav();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==4040 && resultCode==RESULT_OK){
            String addr = data.getStringExtra("Addr");
            String name = data.getStringExtra("Name");
            LatLng latLng = data.getParcelableExtra("latLng");
            HashMap<String, String> addFav = new HashMap<>();
            addFav.put("Accesskey", Services.Accesskey);
            addFav.put("Type", "Add");
            addFav.put("Favorite_Name", name);
            // Coordinates are sent as text produced by String.valueOf, so a latitude of 12.5 is
            // posted as "12.5".
            addFav.put("Favorite_Latitude", String.valueOf(latLng.latitude));
            addFav.put("Favorite_Longitude", String.valueOf(latLng.longitude));
            addFav.put("Favorite_Gps", addr);
            addFav.put("User_Id", new SharedPrefs(FavoriteActivity.this).getUserId());
            addUpFav(addFav);
        }
    }
}
