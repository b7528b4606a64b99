/*
 * Feeds a spinner of vehicles, and each row shows three icons for one vehicle: its icon, its busy
 * icon and its available icon, all loaded with Glide. Position 0 works as a prompt row: all three
 * images use the ic_select_ride drawable, and the first list entry's own icons are never loaded.
 * The closed spinner and the dropdown use the same view.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.beltelio.hbs.DataUtils.VehicleUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class VehicleAdapter extends ArrayAdapter<VehicleUtils> {

    private Context context;
    private ArrayList<VehicleUtils> imageArray;

    public VehicleAdapter(Context context, ArrayList<VehicleUtils> imageArray) {
        // The base adapter gets a layout and a text view id, but both view methods below are
        // overridden, so that base binding is not what gets displayed.
        super(context, R.layout.sp_vehicle_item, R.id.tvAddress, imageArray);

        this.context = context;
        this.imageArray = imageArray;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new row on each call and ignores convertView.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.sp_vehicle_item, parent, false);

        ImageView ivVehicle = mySpinner.findViewById(R.id.ivVehicle);
        ImageView ivVehicleBusy = mySpinner.findViewById(R.id.ivVehicleBusy);
        ImageView ivVehicleMap = mySpinner.findViewById(R.id.ivVehicleMap);

        // Position 0 shows the placeholder in all three views, whatever the first list entry
        // holds.
        if (position == 0){
            ivVehicle.setImageResource(R.drawable.ic_select_ride);
            ivVehicleBusy.setImageResource(R.drawable.ic_select_ride);
            ivVehicleMap.setImageResource(R.drawable.ic_select_ride);

        }else {
            Glide.with(context).load(imageArray.get(position).getVehicle_Icon()).into(ivVehicle);
            Glide.with(context).load(imageArray.get(position).getVehicle_Icon_Busy()).into(ivVehicleBusy);
            Glide.with(context).load(imageArray.get(position).getVehicle_Available_Icon()).into(ivVehicleMap);
        }

        return mySpinner;
    }

}
