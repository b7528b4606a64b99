/*
 * Shows cancel reasons as checkboxes that act as a single choice. The checked state lives in a
 * Boolean list that is shared with the caller and runs parallel to the reason list. Checking a box
 * clears every flag and sets its own, and unchecking clears all of them. A fresh adapter over the
 * same lists is then put on the RecyclerView, so every row redraws from the flags.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class CancelAdapter extends RecyclerView.Adapter<CancelAdapter.MyViewHolder> {

	private Context context;
	private ArrayList<String> dataList;
	/**
	 * Must be at least as long as dataList, since each row reads and writes its own index.
	 */
	private ArrayList<Boolean> selectList;
	private RecyclerView rvCancel;

	public CancelAdapter(Context context, ArrayList<String> dataList, ArrayList<Boolean> selectList, RecyclerView rvCancel) {
		this.context = context;
		this.dataList = dataList;
		this.selectList = selectList;
		this.rvCancel = rvCancel;
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.cancel_item, parent, false);
		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
		holder.rbCancel.setText(dataList.get(position));
		// A reused row still holds its previous row's listener, which must not see this check.
		holder.rbCancel.setOnCheckedChangeListener(null);
		holder.rbCancel.setChecked(selectList.get(position));

		holder.rbCancel.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				for (int i = 0; i < dataList.size(); i++) {
					selectList.set(i, false);
				}
				// For example, with three reasons and row 1 checked, the flags become false, true,
				// false.
				selectList.set(position, true);
			} else {
				for (int i = 0; i < dataList.size(); i++) {
					selectList.set(i, false);
				}
			}
			CancelAdapter cancelAdapter = new CancelAdapter(context, dataList, selectList, rvCancel);
			rvCancel.setAdapter(cancelAdapter);
		});
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		CheckBox rbCancel;

		MyViewHolder(@NonNull View view) {
			super(view);
			rbCancel = view.findViewById(R.id.rbCancel);
		}
	}

}
