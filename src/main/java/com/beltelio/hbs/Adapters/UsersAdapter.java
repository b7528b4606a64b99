/*
 * Lists users with their name and id, credit limit, outstanding total and a profile picture loaded
 * by Glide. Tapping a row opens TripHistoryActivity for that user. It passes the user id as
 * "Driver_Id", the user's category, and a "Book_Later" flag of false.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.beltelio.hbs.DataUtils.UsersUtils;
import com.beltelio.hbs.R;
import com.beltelio.hbs.TripHistoryActivity;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<UsersUtils> dataList;

    public UsersAdapter(Context context, ArrayList<UsersUtils> dataList){
        this.context = context;
        this.dataList = dataList;
    }
    @NonNull
    @Override
    public UsersAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.co_users_item,parent,false);
        UsersAdapter.MyViewHolder viewHolder = new UsersAdapter.MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull UsersAdapter.MyViewHolder holder, int position) {
        // The id follows the name in brackets, so name A with id 12 shows "A(12)".
        holder.tvUserName.setText(dataList.get(position).getUser_Name() + "(" +dataList.get(position).getUser_Id() +")");
        holder.tvCredit.setText("Credit Limit : " + dataList.get(position).getCredit_Limit());
        holder.tvOutstanding.setText("Outstanding : " + dataList.get(position).getFinance_Total());

        // The thumbnail request shows the ic_user_main drawable while the profile image is
        // loading.
        Glide.with(context).load(dataList.get(position).getProfile_Image()).thumbnail(Glide.with(context).load(R.drawable.ic_user_main)).into(holder.ivProfile);

        // The handler reads dataList at the position captured at bind time.
        holder.layoutUsers.setOnClickListener(view -> {
            Intent intent = new Intent(context, TripHistoryActivity.class);
            intent.putExtra("Book_Later",false);
            intent.putExtra("Driver_Id",dataList.get(position).getUser_Id());
            intent.putExtra("Category",dataList.get(position).getCategory());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the row's views once when the row is created.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView tvUserName,tvCredit,tvOutstanding;
        ImageView ivProfile;
        LinearLayout layoutUsers;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOutstanding = itemView.findViewById(R.id.tvOutstanding);
            tvCredit = itemView.findViewById(R.id.tvCredit);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            layoutUsers = itemView.findViewById(R.id.layoutUsers);
        }
    }
}
