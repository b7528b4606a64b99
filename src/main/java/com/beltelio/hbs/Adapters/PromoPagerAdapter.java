/*
 * Builds one ViewPager page per promotion, showing its title, description and an image loaded with
 * Glide. Pages are inflated on demand in instantiateItem, added to the container and returned as
 * their own key, which isViewFromObject matches by identity. destroyItem removes them again.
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
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.beltelio.hbs.DataUtils.PromoUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class PromoPagerAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<PromoUtils> arrayList;

    public PromoPagerAdapter(Context context, ArrayList<PromoUtils> arrayList) {
        this.arrayList = arrayList;
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The page count follows the list size, so an empty list gives a pager with no pages, and
        // changes to the list reach the pager only after notifyDataSetChanged.
        return arrayList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.layout_pager_promo, container, false);
        TextView tvTitle = itemView.findViewById(R.id.tvTitle);
        TextView tvDesc = itemView.findViewById(R.id.tvDesc);
        ImageView ivPromo = itemView.findViewById(R.id.ivPromo);

        tvDesc.setText(arrayList.get(position).getDescription());
        tvTitle.setText(arrayList.get(position).getTitle());
        // The app logo serves as a thumbnail until the promotion image finishes loading.
        Glide.with(mContext).load(arrayList.get(position).getPromo_Image()).thumbnail(
                Glide.with(mContext).load(R.drawable.logo)).into(ivPromo);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast expects the page root from layout_pager_promo to be a LinearLayout.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
