/*
 * Shows the legs of a shared trip as a read-only numbered list, one row per ShareUtils entry, with
 * its latitude, longitude and address as text. Rows have no click handling. The constructor is
 * package-private, so instances can only be created from within this package.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.ShareUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class LegsAdapter extends RecyclerView.Adapter<LegsAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<ShareUtils> dataList;

    LegsAdapter(Context context, ArrayList<ShareUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_leg_list, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        // Serial numbers are one-based: position 0 shows 1, and position 4 shows 5.
        myViewHolder.tvSrNumber.setText(String.valueOf(i + 1));
        // Latitude and longitude are passed straight to setText as returned by the entry, with no
        // formatting applied here.
        myViewHolder.tvLatitude.setText(dataList.get(i).getLatitude());
        myViewHolder.tvLongitude.setText(dataList.get(i).getLongitude());
        myViewHolder.tvAddress.setText(dataList.get(i).getAddress());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvSrNumber;
        TextView tvLatitude;
        TextView tvLongitude;
        TextView tvAddress;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSrNumber = itemView.findViewById(R.id.tvSrNumber);
            tvLatitude = itemView.findViewById(R.id.tvLatitude);
            tvLongitude = itemView.findViewById(R.id.tvLongitude);
            tvAddress = itemView.findViewById(R.id.tvAddress);
        }
    }
}
