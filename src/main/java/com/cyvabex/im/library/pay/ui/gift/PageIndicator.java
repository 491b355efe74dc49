/*
 * Draws a row of dot views, one per page, giving the dot at the selected index the selected
 * drawable and the rest the unselected one. setPageCount must run first, because it creates the
 * dots that setCurrentPage later restyles; each call discards the old dots and marks the first one
 * as selected. Night mode is read on every call, so a theme change shows up the next time either
 * method runs.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PageIndicator extends LinearLayout {

    private Context context;

    private int selectedIndex = 0;
    /**
     * Keeps the dots in order alongside the layout's children, so setCurrentPage can restyle them
     * by index.
     */
    private List<View> pageViews = new ArrayList<View>();

    public PageIndicator(Context context) {
        super(context);
        this.context = context;
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setPageCount(int pageCount) {
        removeAllViews();
        pageViews.clear();
        // Resetting to 0 means a rebuilt row highlights the first dot until setCurrentPage is
        // called, even if the pager is on a later page.
        selectedIndex = 0;
        for (int i = 0; i < pageCount; i++) {
            View view = new View(context);
            // Each dot is a 6dp square with 3dp margins on both sides, so neighbouring dots sit
            // 6dp apart.
            LinearLayout.LayoutParams layoutParams = new LayoutParams(DisplayUtils.dpToPxDefault(6.0F),
                    DisplayUtils.dpToPxDefault(6.0F));
            layoutParams.leftMargin = DisplayUtils.dpToPxDefault(3.0F);
            layoutParams.rightMargin = DisplayUtils.dpToPxDefault(3.0F);
            view.setLayoutParams(layoutParams);
            // theme 5 uses the night drawables
            if (ThemeUtils.isNightMode()) {
                if (i == selectedIndex) {
                    view.setBackgroundResource(R.drawable.page_indicator_select_night);
                } else {
                    view.setBackgroundResource(R.drawable.page_indicator_un_select_night);
                }
            } else {
                if (i == selectedIndex) {
                    view.setBackgroundResource(R.drawable.page_indicator_select);
                } else {
                    view.setBackgroundResource(R.drawable.page_indicator_un_select);
                }
            }
            addView(view);
            pageViews.add(view);
        }
    }

    public void setCurrentPage(int position) {
        // A position outside the range of dots leaves every dot in the unselected style.
        selectedIndex = position;
        for (int i = 0; i < pageViews.size(); i++) {
            View view = pageViews.get(i);
            if (ThemeUtils.isNightMode()) {
                if (i == selectedIndex) {
                    view.setBackgroundResource(R.drawable.page_indicator_select_night);
                } else {
                    view.setBackgroundResource(R.drawable.page_indicator_un_select_night);
                }
            } else {
                if (i == selectedIndex) {
                    view.setBackgroundResource(R.drawable.page_indicator_select);
                } else {
                    view.setBackgroundResource(R.drawable.page_indicator_un_select);
                }
            }
        }
    }
}
