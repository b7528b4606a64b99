/*
 * Displays messages as rows of date, title, body text and an image, read from a list of
 * MessageUtils. Binding only fills views, and there are no click handlers. Images load
 * asynchronously through Glide, with the app logo shown as a thumbnail until the message image
 * arrives.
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
import com.beltelio.hbs.DataUtils.MessageUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {
    private ArrayList<MessageUtils> dataList;
    private Context context;

    public MessageAdapter(Context context, ArrayList<MessageUtils> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.msg_item, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        myViewHolder.tvDate.setText(dataList.get(i).getDate());
        myViewHolder.tvTitle.setText(dataList.get(i).getTitle());
        myViewHolder.tvDesc.setText(dataList.get(i).getMessage());
        // Loading into an ImageView with Glide replaces any earlier request for that view, so a
        // recycled row does not keep the previous message's picture.
        Glide.with(context).load(dataList.get(i).getImage()).thumbnail(Glide.with(context).load(
                R.drawable.logo)).into(myViewHolder.ivMsg);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivMsg;
        TextView tvDate;
        TextView tvTitle;
        TextView tvDesc;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            ivMsg = itemView.findViewById(R.id.ivMsg);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDesc = itemView.findViewById(R.id.tvDesc);
        }
    }
}
