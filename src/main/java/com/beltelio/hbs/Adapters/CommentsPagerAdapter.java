/*
 * Pages through rating comments, one page per string, each inflated from the comment layout with
 * the text in its description view. Each page view is added to the container and returned as its
 * own key. This lets isViewFromObject match by identity and lets destroyItem remove that same
 * view.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.beltelio.hbs.R;

import java.util.ArrayList;

public class CommentsPagerAdapter extends PagerAdapter {

	private ArrayList<String> arrayList;
	private LayoutInflater mLayoutInflater;

	public CommentsPagerAdapter(Context context, ArrayList<String> arrayList) {
		this.arrayList = arrayList;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
		View itemView = mLayoutInflater.inflate(R.layout.layout_comment_ratings, container, false);

		TextView tvDesc = itemView.findViewById(R.id.tvDesc);
		tvDesc.setText(arrayList.get(position));

		container.addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		// The cast needs the comment layout's root to be a LinearLayout, otherwise removal throws
		// ClassCastException.
		container.removeView((LinearLayout) object);
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		return view == object;
	}
}
