/*
 * Builds a four-tab bottom bar whose tab order and selection depend on the stored user type, which
 * is read once in the constructor. Staff drivers get Home, Earning, Rate, Messages with index 3
 * selected. Other users get Home, Earning, Messages, Rate with the caller's index selected. A
 * click reports both the position and the staff flag, because the same index names a different tab
 * in each order.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beltelio.hbs.Helpers.SharedPrefs;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class BottomAdapterDriver extends RecyclerView.Adapter<BottomAdapterDriver.MyViewHolder> {

	private Context context;

	private ArrayList<String> names;
	private ArrayList<Integer> icons;
	/**
	 * Also decides whether unselected tabs are hidden.
	 */
	private boolean isStaff;
	private int selPos;

	/**
	 * The click lambda reads this when the tap happens, so setListener may be called after rows
	 * are bound.
	 */
	private OnBottomListener mListener;

	public void setListener(OnBottomListener listener) {
		this.mListener = listener;
	}

	public interface OnBottomListener {
		/**
		 * For a staff driver position 2 means Rate, but for other users it means Messages.
		 */
		void OnBottomClick(int selectedId, boolean isStaff);
	}

	public BottomAdapterDriver(Context context, int selPos) {
		this.context = context;
		names = new ArrayList<>();
		icons = new ArrayList<>();

		if (new SharedPrefs(context).getUserType().equals("Staff_Driver")) {
			isStaff = true;
			// The passed selPos is ignored here, so staff always start with Messages selected.
			this.selPos = 3;

			names.add(context.getString(R.string.bt_home));
			icons.add(R.drawable.ic_home_white);

			names.add(context.getString(R.string.bt_earning));
			icons.add(R.drawable.ic_money_white);

			names.add(context.getString(R.string.bt_rate));
			icons.add(R.drawable.ic_star_white);

			names.add(context.getString(R.string.bt_msg));
			icons.add(R.drawable.ic_email_white);
		} else {
			isStaff = false;
			this.selPos = selPos;

			names.add(context.getString(R.string.bt_home));
			icons.add(R.drawable.ic_home_white);

			names.add(context.getString(R.string.bt_earning));
			icons.add(R.drawable.ic_money_white);

			names.add(context.getString(R.string.bt_msg));
			icons.add(R.drawable.ic_email_white);

			names.add(context.getString(R.string.bt_rate));
			icons.add(R.drawable.ic_star_white);
		}
	}

	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.bottom_item, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

		// Visibility is set in every branch because recycled holders keep the previous bind's
		// state. With selPos 3, a staff bar shows only its fourth row.
		if (isStaff) {
			//Staff drivers only see the selected button
			if (selPos != position) {
				holder.layoutDrawer.setVisibility(View.GONE);
			} else {
				holder.layoutDrawer.setVisibility(View.VISIBLE);
			}
		} else {
			holder.layoutDrawer.setVisibility(View.VISIBLE);
		}

		holder.tvDrawer.setText(names.get(position));
		holder.ivDrawer.setImageResource(icons.get(position));

		// With selPos 1 for a non-staff user, only the Earning row gets colorPrimary.
		if (selPos == position) {
			holder.layoutDrawer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
		} else {
			holder.layoutDrawer.setBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
		}

		holder.layoutDrawer.setOnClickListener(v -> {
			if (mListener != null) {
				mListener.OnBottomClick(position, isStaff);
			}
		});
	}

	@Override
	public int getItemCount() {
		// Names and icons are filled in step, so either size gives the four rows.
		return icons.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView tvDrawer;
		ImageView ivDrawer;
		LinearLayout layoutDrawer;

		MyViewHolder(@NonNull View view) {
			super(view);
			tvDrawer = view.findViewById(R.id.tvDrawer);
			ivDrawer = view.findViewById(R.id.ivDrawer);
			layoutDrawer = view.findViewById(R.id.layoutDrawer);
		}
	}

}
