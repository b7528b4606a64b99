/*
 * Lists tags as chips, and each chip shows the tag name and its count with a plus sign in front.
 * The adapter only displays data: it keeps no selection and sets no click handlers.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.TagUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class TagsAdapter extends RecyclerView.Adapter <TagsAdapter.MyViewHolder>{

    private Context context;
    private ArrayList<TagUtils>dataList;

    public TagsAdapter(Context context, ArrayList<TagUtils> dataList){
        this.context = context;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.chip_view,parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The count gets a "+" prefix, so a tag count of 3 shows "+3".
        holder.tvCount.setText("+" +dataList.get(position).getTag_Count());
        holder.tvLabel.setText(dataList.get(position).getTag_Name());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Holds the chip's label and count views, looked up once when the row is created.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView tvLabel,tvCount;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvLabel);
            tvCount = itemView.findViewById(R.id.tvCount);
        }
    }
}
