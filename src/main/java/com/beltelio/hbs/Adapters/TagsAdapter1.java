/*
 * Shows strings as chips, highlights at most one of them, and writes the highlighted chip's text
 * into a TextView the caller supplies. Tapping a chip doesn't change the selection in place. It
 * builds a new TagsAdapter1 with the new selected position and sets it on the same RecyclerView,
 * so the whole list rebinds. Tapping the highlighted chip again passes 999999999 instead, which
 * matches no row and clears the TextView.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class TagsAdapter1 extends RecyclerView.Adapter <TagsAdapter1.MyViewHolder>{
    private Context context;
    private ArrayList<String> dataList;
    /**
     * Row position to highlight, or 999999999 when no chip is highlighted.
     */
    private int selPos;
    private RecyclerView recyclerView;
    /**
     * Receives the text of the highlighted chip, and is handed on to each adapter that replaces
     * this one.
     */
    private TextView tvTemp;

    public TagsAdapter1(Context context, ArrayList<String> dataList,int selPos,RecyclerView recyclerView,TextView tvTemp){
        this.context = context;
        this.dataList = dataList;
        this.selPos = selPos;
        this.recyclerView = recyclerView;
        this.tvTemp = tvTemp;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.chip_view_1,parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

        holder.tvLabel.setText(dataList.get(position));


        // With 999999999 no row matches below, so this line is what empties the TextView after a
        // chip is deselected.
        if (selPos == 999999999)
            tvTemp.setText("");
        if (selPos == position) {
            holder.tvLabel.setTextColor(context.getResources().getColor(R.color.white));
            holder.layoutSec.setBackground(context.getResources().getDrawable(R.drawable.btn_chip_sqrview));

            tvTemp.setText(dataList.get(position));
        } else {
            holder.tvLabel.setTextColor(context.getResources().getColor(R.color.black));
            holder.layoutSec.setBackground(context.getResources().getDrawable(R.drawable.section_bg));
        }

        // For example, with chip 2 highlighted, tapping chip 2 installs an adapter with 999999999
        // and nothing is highlighted, while tapping chip 4 installs one with 4.
        holder.layoutSec.setOnClickListener(view -> {


            TagsAdapter1 adapter;
            if (selPos == position) {
                adapter = new TagsAdapter1(context, dataList, 999999999,recyclerView,tvTemp);
            }else{
                adapter = new TagsAdapter1(context, dataList, position,recyclerView,tvTemp);
            }
            recyclerView.setAdapter(adapter);
        });

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tvLabel;
        LinearLayout layoutSec;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvLabel);
            layoutSec = itemView.findViewById(R.id.layoutSec);
        }
    }
}
