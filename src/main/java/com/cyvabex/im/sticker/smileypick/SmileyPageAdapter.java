/*
 * A pager adapter whose page objects are the SmileyPage views themselves. instantiateItem attaches
 * the page and returns it as its key, so isViewFromObject is an identity check. destroyItem moves
 * the page's cells into the adapter's own cache list before detaching it. getItemCaches hands out
 * that same list, not a copy.
 */
package com.cyvabex.im.sticker.smileypick;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a SmileyPicker. A page leaving the pager gives its cells back to the shared cache, from
 * which the next populated page takes them.
 */
public class SmileyPageAdapter extends PagerAdapter {

    /**
     * The list is kept as passed in, so its size and order decide getCount and which page sits at
     * a position.
     */
    private final List<SmileyPage> pages;
    /**
     * There is one pool per adapter; it fills as pages are destroyed.
     */
    private final List<SmileyItem> itemCaches = new ArrayList<>();

    public SmileyPageAdapter(List<SmileyPage> pages) {
        this.pages = pages;
    }

    public SmileyPage getPage(int position) {
        return pages.get(position);
    }

    public List<SmileyItem> getItemCaches() {
        return itemCaches;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This only holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SmileyPage page = pages.get(position);
        // A view can have only one parent, so a page must be detached before it is added again.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        SmileyPage page = (SmileyPage) object;
        // The cells go into the shared cache while the page is still attached; only then is it
        // removed.
        page.recycleItems(itemCaches);
        container.removeView(page);
    }
}
