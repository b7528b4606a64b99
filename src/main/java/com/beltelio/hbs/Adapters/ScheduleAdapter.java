/*
 * Lists the intermediate stops of a planned ride as removable address rows, and shows the
 * estimated total ride distance in a TextView the caller supplies. The address list and the
 * coordinate list are parallel: index i of one matches index i of the other. Removing a stop
 * deletes that index from both lists. The adapter then replaces itself on rvLegs with a new
 * instance over the same lists, and the new constructor recomputes and redisplays the distance.
 */
package com.beltelio.hbs.Adapters;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.beltelio.hbs.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.MyViewHolder> {
    private Context context;
    /**
     * dataList and latLngArrayList must stay the same length, since binding reads addresses by
     * position and removal deletes the same index from both.
     */
    private ArrayList<String> dataList;
    private ArrayList<LatLng> latLngArrayList;
    private RecyclerView rvLegs;
    private LatLng pickLatLng, dropLatLng;
    private TextView tvDistance;

    /**
     * The constructor writes to tvDistance, so creating an adapter updates the label at once, even
     * before the adapter is attached to a RecyclerView.
     */
    public ScheduleAdapter(Context context, ArrayList<String> dataList, ArrayList<LatLng> latLngArrayList, RecyclerView rvLegs, LatLng pickLatLng, LatLng dropLatLng, TextView tvDistance) {
        this.context = context;
        this.dataList = dataList;
        this.latLngArrayList = latLngArrayList;
        this.rvLegs = rvLegs;
        this.pickLatLng = pickLatLng;
        this.dropLatLng = dropLatLng;
        this.tvDistance = tvDistance;
        // Total distance: pickup -> each leg in order -> drop
        int last = latLngArrayList.size() - 1;
        double totalDis = 0;
        // With no stops, the distance is pickup straight to drop; otherwise the first segment ends
        // at the first stop.
        if (latLngArrayList.size() != 0) {
            totalDis += calculateDistance(pickLatLng, latLngArrayList.get(0));
        } else {
            totalDis += calculateDistance(pickLatLng, dropLatLng);
        }
        double dis;
        LatLng startLatLng = null;
        LatLng endLatLng;
        // Each pass after the first adds the segment from the previous stop; with stops A, B and C
        // this adds A to B and B to C, which with the pickup and drop segments makes four segments
        // in all.
        for (int i = 0; i < latLngArrayList.size(); i++) {
            if (startLatLng != null) {
                endLatLng = latLngArrayList.get(i);
                dis = calculateDistance(startLatLng, endLatLng);
                totalDis += dis;
            }
            startLatLng = latLngArrayList.get(i);
        }
        if (latLngArrayList.size() != 0) {
            // last is the final stop's index; it is read only when the list is non-empty, so its
            // value of -1 for an empty list is never used.
            totalDis += calculateDistance(latLngArrayList.get(last), dropLatLng);
        }
        // Each segment is already rounded to two decimals before summing, and the sum is rounded
        // again for display.
        tvDistance.setText("Estimated Ride Distance : " + roundDecimal(totalDis) + " KM");
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.schedule_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {
        myViewHolder.tvAddress.setText(dataList.get(i));
        myViewHolder.ivClose.setOnClickListener(view -> {
            // The lists are changed in place, so the caller's lists also lose this stop.
            dataList.remove(i);
            latLngArrayList.remove(i);
            // Setting a fresh adapter instead of notifying this one recomputes the distance label
            // and rebinds every row, so each row captures its new position.
            rvLegs.setAdapter(new ScheduleAdapter(context, dataList, latLngArrayList, rvLegs, pickLatLng, dropLatLng, tvDistance));
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvAddress;
        ImageView ivClose;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            ivClose = itemView.findViewById(R.id.ivClose);
        }
    }

    // Haversine distance in kilometres, rounded to two decimals
    private Double calculateDistance(LatLng sLatLng, LatLng eLatLng) {
        try {
            double lat1 = sLatLng.latitude;
            double lat2 = eLatLng.latitude;
            double lon1 = sLatLng.longitude;
            double lon2 = eLatLng.longitude;
            // The mean Earth radius in kilometres, so the result is in kilometres.
            double R = 6371;
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double a = sin(dLat / 2) * sin(dLat / 2) +
                    cos(toRadians(lat1)) * cos(toRadians(lat2)) *
                            sin(dLon / 2) * sin(dLon / 2);
            // c is the central angle in radians; for two points one degree of latitude apart on
            // the same meridian, c is about 0.017453 and d is about 111.1949, returned as 111.19.
            double c = 2 * asin(sqrt(a));
            double d = R * c * 1.0;
            return roundDecimal(d);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * new BigDecimal(double) takes the exact binary value of the double, which is then rounded
     * HALF_UP to two places; 12.3456 becomes 12.35.
     */
    private double roundDecimal(double value) {
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }
}
