/*
 * Feeds a spinner from a list of titles and colours each title by a parallel status list: status
 * "1" gives colorPrimaryDark and anything else gives black. The closed spinner and its dropdown
 * rows use the same view. The two lists must be the same length and in the same order, because one
 * position indexes both.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class ShareDropAdapter extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> arrayList;
    private ArrayList<String> statusList;

    public ShareDropAdapter(Context context, ArrayList<String> arrayList, ArrayList<String> statusList) {
        super(context, R.layout.sp_item_1, R.id.tvTitle, arrayList);

        this.context = context;
        this.arrayList = arrayList;
        this.statusList = statusList;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new row on every call and ignores convertView, so no view is reused between
     * positions.
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.sp_item_1, parent, false);

        TextView tvTitle = mySpinner.findViewById(R.id.tvTitle);
        tvTitle.setText(arrayList.get(position));

        // Only the exact string "1" highlights a title, so "0" or "01" both give black.
        if (statusList.get(position).equals("1"))
            tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        else
            tvTitle.setTextColor(context.getResources().getColor(R.color.black));

        return mySpinner;
    }


}
