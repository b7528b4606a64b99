/*
 * Lists trips, each under an optional date header taken from a parallel date list at the same
 * position. Rows whose open type is "Book_Later" hide times and price and show a cancel button.
 * Tapping cancel posts the booking id to the BOOK_LATER_DEL service through AsyncTaskImage, and
 * when the reply's Status is "1" the row is removed from both lists. Tapping any other row opens
 * TripInfoActivity for that ride, but only when open is true and the stored user type is "Client".
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.RequestUtils;
import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.NetworkCall.AsyncTaskImage;
import com.beltelio.hbs.NetworkCall.Services;
import com.beltelio.hbs.R;
import com.beltelio.hbs.TripInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<RequestUtils> dataList;
    /**
     * Runs parallel to dataList, with one entry per trip and an empty string where no date header
     * should show above that row. Both lists must stay the same length, because getItemCount
     * counts only dataList.
     */
    private ArrayList<String> dateList;
    /**
     * When false, tapping a row does nothing.
     */
    private  Boolean open;

    public TripHistoryAdapter(Context context, ArrayList<RequestUtils> dataList,ArrayList<String> dateList,Boolean open){
        this.context = context;
        this.dataList = dataList;
        this.dateList = dateList;
        this.open = open;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_trip_history_item,parent,false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        // Visibility is set both ways on every bind, so a recycled row never keeps the previous
        // row's header state.
        holder.layoutDate.setVisibility(dateList.get(position).equals("") ? View.GONE : View.VISIBLE);

        // Both branches set all four views, so a recycled row that switches between the two kinds
        // is always fully reset.
        if (dataList.get(position).getOpen_Type().equals("Book_Later")){
            holder.tvDropTime.setVisibility(View.GONE);
            holder.tvPickTime.setVisibility(View.GONE);
            holder.layoutPrice.setVisibility(View.GONE);
            holder.btnCancel.setVisibility(View.VISIBLE);
        }else {
            holder.tvDropTime.setVisibility(View.VISIBLE);
            holder.tvPickTime.setVisibility(View.VISIBLE);
            holder.layoutPrice.setVisibility(View.VISIBLE);
            holder.btnCancel.setVisibility(View.GONE);
        }

        holder.tvDate.setText(dateList.get(position));
        holder.tvDropAddress.setText(dataList.get(position).getDrop_Locations());
        holder.tvPickAddress.setText(dataList.get(position).getPick_Locations());
        holder.tvDropTime.setText(dataList.get(position).getStop_Time());
        holder.tvPickTime.setText(dataList.get(position).getStart_Time());

        holder.tvRefNo.setText(dataList.get(position).getRide_Code());
        // Price and payment type are shown after fixed text prefixes.
        holder.tvTotal.setText("LKR " + dataList.get(position).getEstimated_Price());
        holder.tvPayType.setText("Paid by "+dataList.get(position).getPayment_Type());

        // Navigation needs all three conditions: open is true, the row is not "Book_Later", and
        // the stored user type is "Client".
        holder.layoutRide.setOnClickListener(view -> {
            if (open) {
                if (!dataList.get(position).getOpen_Type().equals("Book_Later")){
                    // SharedPrefs is read on each tap, so a change in user type takes effect
                    // without a rebind.
                    if (new SharedPrefs(context).getUserType().equals("Client")){
                        Intent intent = new Intent(context, TripInfoActivity.class);
                        // The request id is sent under the "Ride_Id" key, alongside the open type.
                        intent.putExtra("Ride_Id", dataList.get(position).getRequest_Id());
                        intent.putExtra("Open_Type", dataList.get(position).getOpen_Type());
                        context.startActivity(intent);
                    }
                }

            }
        });

        holder.btnCancel.setOnClickListener(view -> {
            // position is the one captured at bind time, and delBookLater later removes that same
            // index from both lists.
            delBookLater(position, dataList.get(position).getRequest_Id());
        });

    }

    /**
     * Builds the parameter map with the access key and the booking id, then lets AsyncTaskImage
     * call back with the raw response string.
     */
    private void delBookLater(int position, String requestId) {
        HashMap<String, String> param = new HashMap<>();
        param.put("Accesskey", Services.Accesskey);
        param.put("Book_Later_Id", requestId);
        Log.e("post_Req", param.toString());
        new AsyncTaskImage(context, Services.BOOK_LATER_DEL, param, true, response -> {
            try {
                Log.e("res_del_book_later", response+"_");
                // A response that fails to parse, or lacks the Status or Message key, throws; the
                // catch only prints it, so the list stays unchanged.
                JSONObject object = new JSONObject(response);
                String status = object.getString("Status");
                // The server's Message is shown whatever the status is.
                Toast.makeText(context, object.getString("Message"), Toast.LENGTH_LONG).show();
                if (status.equals("1")) {
                    // Removing the same index from both lists keeps dates aligned with trips.
                    // notifyDataSetChanged then rebinds every row, which refreshes the positions
                    // the click handlers captured.
                    dataList.remove(position);
                    dateList.remove(position);
                    notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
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

        LinearLayout layoutDate;
        TextView tvDate,tvPickAddress,tvPickTime,tvDropAddress,tvDropTime;
        TextView tvRefNo,tvTotal,tvPayType,tvRef;
        ImageView ivRef;
        LinearLayout layoutRide,layoutPrice;
        Button btnCancel;


        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutDate = itemView.findViewById(R.id.layoutDate);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvPickAddress = itemView.findViewById(R.id.tvPickAddress);
            tvPickTime = itemView.findViewById(R.id.tvPickTime);

            tvDropAddress = itemView.findViewById(R.id.tvDropAddress);
            tvDropTime = itemView.findViewById(R.id.tvDropTime);

            tvRefNo = itemView.findViewById(R.id.tvRefNo);
            tvTotal = itemView.findViewById(R.id.tvTotal);
            tvPayType = itemView.findViewById(R.id.tvPayType);
            layoutRide = itemView.findViewById(R.id.layoutRide);
            tvRef = itemView.findViewById(R.id.tvRef);
            ivRef = itemView.findViewById(R.id.ivRef);
            layoutPrice = itemView.findViewById(R.id.layoutPrice);
            btnCancel = itemView.findViewById(R.id.btnCancel);
        }
    }

}
