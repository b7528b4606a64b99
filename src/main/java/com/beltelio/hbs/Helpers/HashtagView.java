package com.beltelio.hbs.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud of text tags. RateActivity fills it and keeps it hidden, showing the tags in its list instead,
 * so the view holds the tags and the select mode and draws nothing.
 */
public class HashtagView extends View {

    public interface TagsSelectListener {
        void onItemSelected(Object item, boolean selected);
    }

    private final ArrayList<String> tags = new ArrayList<>();
    private boolean selectMode;

    public HashtagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<String> data) {
        tags.clear();
        tags.addAll(data);
    }

    public void setInSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /** No listener can be added, so none is there to remove. */
    public void removeOnTagSelectListener(TagsSelectListener listener) {
    }
}
