/*
 * Lists discount codes, one row per CodeUtils entry, showing its code, amount, description and
 * address. It reports which row's select button was tapped. The listener gets only the position,
 * so the caller resolves it against the same list it passed in, which the adapter holds by
 * reference.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.DataUtils.CodeUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class CodeAdapter extends RecyclerView.Adapter<CodeAdapter.MyViewHolder> {

	private Context context;
	private ArrayList<CodeUtils> dataList;

	private onSelectListener mListener;

	public void setListener(onSelectListener listener) {
		this.mListener = listener;
	}

	public interface onSelectListener {
		/**
		 * position is the index into the list given to the constructor.
		 */
		void OnSelectClick(int position);
	}

	public CodeAdapter(Context context, ArrayList<CodeUtils> dataList) {
		this.context = context;
		this.dataList = dataList;
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.code_item, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
		// Hides the divider on the last row only. INVISIBLE rather than GONE keeps its space, so
		// every row has the same layout. With three codes, row 2 hides it.
		holder.tvLine.setVisibility(position == dataList.size() - 1 ? View.INVISIBLE : View.VISIBLE);

		holder.tvCode.setText(dataList.get(position).getCode());
		holder.tvDiscount.setText(dataList.get(position).getDis_Amount());
		holder.tvDesc.setText(dataList.get(position).getDiscount_Description());
		holder.tvAddress.setText(dataList.get(position).getDiscount_Address());

		holder.btnSelect.setOnClickListener(v -> {
			// A tap before setListener is called does nothing.
			if (mListener != null) {
				mListener.OnSelectClick(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView tvCode, tvDiscount, tvDesc, tvAddress, tvLine;
		Button btnSelect;

		MyViewHolder(@NonNull View view) {
			super(view);
			tvCode = view.findViewById(R.id.tvCode);
			tvDiscount = view.findViewById(R.id.tvDiscount);
			tvDesc = view.findViewById(R.id.tvDesc);
			tvAddress = view.findViewById(R.id.tvAddress);
			btnSelect = view.findViewById(R.id.btnSelect);
			tvLine = view.findViewById(R.id.tvLine);
		}
	}

}
