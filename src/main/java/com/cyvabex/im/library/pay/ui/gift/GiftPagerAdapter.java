/*
 * Splits a sorted gift list into ViewPager pages of eight, each page a GridView backed by its own
 * GiftGridAdapter. setGifts replaces the data, and because getItemPosition reports every page as
 * gone, the pager rebuilds all pages from the new list. A tap on a cell records the gift and
 * passes it, with the tapped view, to the picker. The picker is held weakly and is skipped once it
 * has been collected.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.cyvabex.im.R;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GiftPagerAdapter extends PagerAdapter {

    private Context context;
    private WeakReference<GiftPickerView> pickerRef;
    private CopyOnWriteArrayList<Gift> gifts = new CopyOnWriteArrayList<>();
    /**
     * Holds the last tapped gift; it is handed to every page created afterwards, so rebuilt pages
     * receive the current selection.
     */
    private Gift selectedGift;

    public GiftPagerAdapter(Context _context, GiftPickerView _giftPickerView) {
        context = _context;
        pickerRef = new WeakReference<GiftPickerView>(_giftPickerView);
    }

    public void setGifts(List<Gift> _gifts) {
        if (_gifts != null) {
            // Sorts the caller's list in place by Gift's natural ordering before copying it. A
            // null list leaves the current gifts and pages untouched.
            Collections.sort(_gifts);
            gifts.clear();
            gifts.addAll(_gifts);
            notifyDataSetChanged();
        }
    }

    // eight gifts per page
    @Override
    public int getCount() {
        // Rounds up: 17 gifts give (17 + 7) / 8 = 3 pages, and an empty list gives 0.
        return (gifts.size() + 7) / 8;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View contentView = View.inflate(context, R.layout.gift_picker_item, null);
        GridView gridView = contentView.findViewById(R.id.gift_picker_item_grid);
        // For 17 gifts, page 2 takes subList(16, 17); the grid adapter then copies this view into
        // its own list.
        List<Gift> giftsInPage = gifts.subList(position * 8, Math.min((position + 1) * 8, gifts.size()));
        GiftGridAdapter gridAdapter = new GiftGridAdapter(context, giftsInPage, selectedGift);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedGift = (Gift)gridAdapter.getItem(i);
                if (pickerRef == null || pickerRef.get() == null) {
                    return;
                }
                pickerRef.get().selectGift(selectedGift, view);

            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming only move events stops the grid from handling drags itself, while taps
                // still reach the item click listener.
                return MotionEvent.ACTION_MOVE == motionEvent.getAction();
            }
        });
        gridView.setSelector(R.drawable.transparent_background);
        container.addView(contentView);
        return contentView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
