/*
 * Shows each vehicle's available icon in a list. As each image finishes loading, it is drawn onto
 * a 90 by 90 pixel bitmap that is appended to a list the caller supplies. The caller therefore
 * receives bitmaps in the order loads complete, which need not match list positions. Every bind
 * appends another bitmap, rebinds of recycled rows included.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.beltelio.hbs.DataUtils.VehicleUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class VehicleAdapterT  extends RecyclerView.Adapter<VehicleAdapterT.MyViewHolder> {

    private Context context;
    private ArrayList<VehicleUtils> imageArray;
    /**
     * Caller-owned list that this adapter only appends to; it never reads or clears it.
     */
    private ArrayList<Bitmap> arrayList;

    public VehicleAdapterT(Context context, ArrayList<VehicleUtils> imageArray,ArrayList<Bitmap> arrayList) {
        this.context = context;
        this.imageArray = imageArray;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_vehicle_item,parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        Glide.with(context).load(imageArray.get(position).getVehicle_Available_Icon()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false leaves the failure to Glide's usual handling for the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                // The drawable is drawn scaled into a fixed 90 by 90 ARGB_8888 bitmap whatever its
                // own size, and setBounds sets that drawing area.
                Bitmap bitmap = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                resource.setBounds(0, 0, 90, 90);
                resource.draw(canvas);


                arrayList.add(bitmap);

                // Returning false lets Glide still put the drawable into ivVehicle; the bitmap
                // copy is a side effect.
                return false;
            }
        }).into(holder.ivVehicle);
    }

    @Override
    public int getItemCount() {
        return imageArray.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivVehicle;


        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            ivVehicle = itemView.findViewById(R.id.ivVehicle);

        }
    }
}
