/*
 * Lists home entries as rows with a name and an icon loaded by Glide, and reports icon taps to an
 * OnClick listener by position. Each row has two image views: the last row shows its icon in the
 * second view and hides the first, and every other row does the opposite. Glide shows the app logo
 * as a thumbnail while the real icon loads.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.beltelio.hbs.DataUtils.PassengerHomeUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
    private OnClick mListener;
    private ArrayList<PassengerHomeUtils> dataList;
    private Context context;

    public HomeAdapter(Context context, ArrayList<PassengerHomeUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.home_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {
        myViewHolder.tvHome.setText(dataList.get(i).getHome_Name());
        // Both image views fire the same callback, so a tap reaches the listener whichever of the
        // two is visible for this row.
        myViewHolder.ivHome.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.OnClickMethod(i);
            }
        });
        myViewHolder.ivHome1.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.OnClickMethod(i);
            }
        });
        // The last item shows its icon in the alternative image view
        if (i == dataList.size() - 1) {
            // The load target is always the image view made visible just after, so the icon never
            // lands in a hidden view.
            Glide.with(context).load(dataList.get(i).getHome_Icon()).thumbnail(Glide.with(context).load(
                    R.drawable.logo)).into(myViewHolder.ivHome1);
            myViewHolder.ivHome.setVisibility(View.GONE);
            myViewHolder.ivHome1.setVisibility(View.VISIBLE);
        } else {
            Glide.with(context).load(dataList.get(i).getHome_Icon()).thumbnail(Glide.with(context).load(
                    R.drawable.logo)).into(myViewHolder.ivHome);
            // Visibility of both views is reset on every bind because holders are recycled: a
            // holder that showed the last row can be reused for another row and must switch back
            // to ivHome.
            myViewHolder.ivHome1.setVisibility(View.GONE);
            myViewHolder.ivHome.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a listener, taps on either icon are ignored.
     */
    public void setListener(OnClick listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnClick {
        void OnClickMethod(int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivHome;
        ImageView ivHome1;
        TextView tvHome;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            ivHome = itemView.findViewById(R.id.ivHome);
            ivHome1 = itemView.findViewById(R.id.ivHome1);
            tvHome = itemView.findViewById(R.id.tvHome);
        }
    }
}
