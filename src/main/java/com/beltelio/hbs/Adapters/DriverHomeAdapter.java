/*
 * Feeds a spinner of strings, drawing both the closed view and the drop-down rows with the same
 * method. Each call inflates a new row and puts the string at that position into its btnType view,
 * so convertView is never reused.
 */
package com.beltelio.hbs.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class DriverHomeAdapter extends ArrayAdapter<String> {

	private Context context;
	private ArrayList<String> imageArray;

	public DriverHomeAdapter(Context context, ArrayList<String> imageArray) {
		// The layout and text id given to super matter only for methods not overridden here, since
		// both row views come from getCustomView.
		super(context, R.layout.sp_home_item, R.id.tvVehicle, imageArray);
		this.context = context;
		this.imageArray = imageArray;
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("ViewHolder") View row = inflater.inflate(R.layout.sp_home_item, parent, false);

		TextView tvType = row.findViewById(R.id.btnType);
		tvType.setText(imageArray.get(position));

		return row;
	}

}
