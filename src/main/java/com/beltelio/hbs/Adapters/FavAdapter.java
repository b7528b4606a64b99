/*
 * Shows a list of plain strings as RecyclerView rows, each with a name, a delete icon and a
 * clickable row area, and reports taps through an OnFavListener registered with setListener. The
 * adapter only forwards positions. Removing an entry or navigating is left to the listener, which
 * must then change the shared list and notify the adapter.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class FavAdapter extends RecyclerView.Adapter<FavAdapter.MyViewHolder> {
    /**
     * Held by reference, so changes the caller makes to this list appear on the next bind once the
     * adapter is notified.
     */
    private ArrayList<String> dataList;
    private Context context;
    private OnFavListener mListener;

    public FavAdapter(Context context, ArrayList<String> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fav_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    /**
     * Click handlers read this field when a tap happens, so registering after binding still takes
     * effect; while it is null, taps are ignored.
     */
    public void setListener(OnFavListener listener) {
        mListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {
        myViewHolder.tvName.setText(dataList.get(i));
        // The position passed to the listener is the one captured when the row was bound, not
        // looked up again at tap time.
        myViewHolder.ivDel.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onDelClick(i);
            }
        });
        myViewHolder.layoutFav.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onLayoutClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnFavListener {
        void onDelClick(int position);

        void onLayoutClick(int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivDel;
        LinearLayout layoutFav;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            ivDel = itemView.findViewById(R.id.ivDel);
            layoutFav = itemView.findViewById(R.id.layoutFav);
        }
    }
}
