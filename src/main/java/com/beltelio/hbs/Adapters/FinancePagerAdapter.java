/*
 * Splits a list of finance entries into ViewPager pages. Each page holds its own RecyclerView,
 * backed by a new FinanceAdapter over a slice of the list. The caller supplies the page count and
 * the page size. The page position selects the slice, and the last page takes whatever remains.
 * Pages are built fresh in instantiateItem and detached in destroyItem.
 */
package com.beltelio.hbs.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.beltelio.hbs.DataUtils.FinanceUtils;
import com.beltelio.hbs.R;

import java.util.ArrayList;

public class FinancePagerAdapter extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<FinanceUtils> arrayList;
    /**
     * count is the number of pages reported to the ViewPager; showCount is the number of entries
     * on each page before the last.
     */
    private int count, showCount;
    private Boolean isFinance;

    public FinancePagerAdapter(Context context, ArrayList<FinanceUtils> arrayList, int count, int showCount, Boolean isFinance) {
        this.mContext = context;
        this.arrayList = arrayList;
        this.count = count;
        this.showCount = showCount;
        this.isFinance = isFinance;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The page view itself is the key object, so an identity check matches a view to its page.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.layout_pager_finance_history, container, false);

        RecyclerView recyclerView = itemView.findViewById(R.id.rvFinance);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Example: with showCount 10, position 1 covers indices 10 to 19, because end (20) is
        // exclusive.
        int start = position * showCount;
        int end = start + showCount;

        // The last page takes all remaining entries
        if (position == count - 1) {
            end = arrayList.size();
        }
        // The slice is copied into a new list so each page's adapter sees only its own entries;
        // with 27 entries, count 3 and showCount 10, the last page copies indices 20 to 26.
        ArrayList<FinanceUtils> dummyArray = new ArrayList<>();
        Log.e("start", start + "_" + end + "_" + position);
        for (int i = start; i < end; i++) {
            dummyArray.add(arrayList.get(i));
        }
        recyclerView.setAdapter(new FinanceAdapter(mContext, dummyArray, isFinance));

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast expects the inflated page root to be a LinearLayout; the view removed is the
        // one instantiateItem returned.
        container.removeView((LinearLayout) object);
    }
}
