/*
 * Shows each shared ride as a row with date and time, start and stop addresses, booked over
 * offered seats, a checkbox and a nested list of legs. The checkbox state lives in the adapter, in
 * a SparseBooleanArray keyed by row position, so it survives view recycling. Each toggle is also
 * passed to the listener set through setListener. Every bind builds a new adapter for the legs
 * list.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.ShareUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class SelectShareRideAdapter extends RecyclerView.Adapter<SelectShareRideAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<ShareUtils> dataList;
    /**
     * Keys are adapter positions, and a position never put reads as false, so every row starts
     * unchecked.
     */
    private SparseBooleanArray checked = new SparseBooleanArray();

    /**
     * May be null or be set at any time, because the change handler reads it when the box changes,
     * not at bind.
     */
    private onSelectRideListener mListener;

    public void setListener(onSelectRideListener mListener) {
        this.mListener = mListener;
    }

    public interface onSelectRideListener{
        /**
         * Receives the row position and its new checked state after the adapter has already stored
         * that state.
         */
        void OnSelectRideClick(int pos, Boolean isChecked);
    }

    public SelectShareRideAdapter(Context context, ArrayList<ShareUtils> dataList){
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_select_share_ride,parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        holder.tvStartTime.setText(dataList.get(position).getStart_Date() + " " + dataList.get(position).getStart_Time());
        holder.tvStartAddress.setText(dataList.get(position).getStart_Address());
        holder.tvEndAddress.setText(dataList.get(position).getStop_Address());
        // Seats read as booked "of" offered, so 2 booked with 4 offered shows "2 of 4".
        holder.tvSeats.setText(dataList.get(position).getBook_Seats() + " of " + dataList.get(position).getSeats_Offer());

        // Each change is kept and reported with the position captured at bind. While no listener
        // is set, changes are not reported. A reused row shows this row's own state.
        holder.cbGetRideSelected.setOnCheckedChangeListener(null);
        // This runs after the previous handler is cleared, so restoring the state here reports
        // nothing and writes nothing into checked.
        holder.cbGetRideSelected.setChecked(checked.get(position));
        holder.cbGetRideSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The state is stored even when no listener is set, so scrolling away and back
                // restores it.
                checked.put(position, isChecked);
                if (mListener != null){
                    mListener.OnSelectRideClick(position,isChecked);
                }
            }
        });




        // A new LegsAdapter and layout manager are built on each bind, so the inner list always
        // shows this ride's legs, even in a recycled row.
        final LegsAdapter adapter = new LegsAdapter(context,dataList.get(position).getLegsList());
        holder.rcLegs.setHasFixedSize(true);
        holder.rcLegs.setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, scroll gestures go to the outer list rather than to the inner
        // legs list.
        holder.rcLegs.setNestedScrollingEnabled(false);
        holder.rcLegs.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the row's views once when the row is created, so each bind only sets text and
     * handlers.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvStartTime, tvStartAddress,tvEndAddress,tvSeats;
        CheckBox cbGetRideSelected;
        RecyclerView rcLegs;


        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvStartTime = itemView.findViewById(R.id.tvStartTime);
            tvStartAddress = itemView.findViewById(R.id.tvStartAddress);
            tvEndAddress = itemView.findViewById(R.id.tvEndAddress);
            cbGetRideSelected = itemView.findViewById(R.id.cbGetRideSelected);
            rcLegs = itemView.findViewById(R.id.rcLegs);
            tvSeats = itemView.findViewById(R.id.tvSeats);
        }
    }

}
