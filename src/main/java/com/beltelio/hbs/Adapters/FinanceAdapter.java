/*
 * Renders finance history entries as rows showing amount, date, description, reference id and a
 * coloured sign. When built with isFinance true, a tapped row can open TripDetailActivity.
 * FinancePagerAdapter creates one instance per page, each over that page's slice of entries.
 * Tapping passes the entry's finance, ride and share-meter ids to the detail screen as intent
 * extras.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.FinanceUtils;
import com.beltelio.hbs.R;
import com.beltelio.hbs.TripDetailActivity;

import java.util.ArrayList;

public class FinanceAdapter extends RecyclerView.Adapter<FinanceAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<FinanceUtils> dataList;
    /**
     * A boxed Boolean that the click handler unboxes, so a null value would throw when a row is
     * tapped.
     */
    private Boolean isFinance;

    FinanceAdapter(Context context, ArrayList<FinanceUtils> dataList, Boolean isFinance) {
        this.context = context;
        this.dataList = dataList;
        this.isFinance = isFinance;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_finance_history, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int i) {
        myViewHolder.tvAmount.setText(dataList.get(i).getAmount());
        myViewHolder.tvDate.setText(dataList.get(i).getDate());
        myViewHolder.tvDesc.setText(dataList.get(i).getDescriptions());
        // The reference column shows the finance id.
        myViewHolder.tvRef.setText(dataList.get(i).getFinance_Id());

        // The sign string picks the colour: exactly "+" gives colorPrimary, and any other value,
        // such as "-", gives red; a null sign would throw at equals.
        String sign = dataList.get(i).getAmount_Sign();
        myViewHolder.tvSign.setText(sign);
        myViewHolder.tvSign.setTextColor(context.getResources().getColor(sign.equals("+") ? R.color.colorPrimary : R.color.red));

        myViewHolder.layoutFinance.setOnClickListener(view -> {
            // When isFinance is false, rows are display-only and a tap does nothing.
            if (isFinance) {
                // A ride id of "0" means no ride is linked; any other value opens the detail
                // screen with all three ids as extras.
                if (!dataList.get(i).getRide_Id().equals("0")) {
                    Intent intent = new Intent(context, TripDetailActivity.class);
                    intent.putExtra("Finance_Id", dataList.get(i).getFinance_Id());
                    intent.putExtra("Ride_Id", dataList.get(i).getRide_Id());
                    intent.putExtra("Share_Meter_Id", dataList.get(i).getShare_Meter_Id());
                    context.startActivity(intent);
                }
                // Checked independently of the ride id, so an entry whose share-meter id is not
                // "0" also opens the detail screen, and an entry with both ids set passes both
                // checks.
                if (!dataList.get(i).getShare_Meter_Id().equals("0")) {
                    Intent intent = new Intent(context, TripDetailActivity.class);
                    intent.putExtra("Finance_Id", dataList.get(i).getFinance_Id());
                    intent.putExtra("Ride_Id", dataList.get(i).getRide_Id());
                    intent.putExtra("Share_Meter_Id", dataList.get(i).getShare_Meter_Id());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvRef;
        TextView tvDate;
        TextView tvDesc;
        TextView tvAmount;
        TextView tvSign;
        LinearLayout layoutFinance;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRef = itemView.findViewById(R.id.tvRef);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvSign = itemView.findViewById(R.id.tvSign);
            layoutFinance = itemView.findViewById(R.id.layoutFinance);
        }
    }
}
