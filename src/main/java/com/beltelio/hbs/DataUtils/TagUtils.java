package com.beltelio.hbs.DataUtils;

/**
 * Holds one rating tag and how often it was given. Both are text and stay null until set.
 */
public class TagUtils {

    private String Tag_Name, Tag_Count;

    public String getTag_Name() {
        return Tag_Name;
    }

    public void setTag_Name(String tag_Name) {
        Tag_Name = tag_Name;
    }

    public String getTag_Count() {
        return Tag_Count;
    }

    public void setTag_Count(String tag_Count) {
        Tag_Count = tag_Count;
    }

}
