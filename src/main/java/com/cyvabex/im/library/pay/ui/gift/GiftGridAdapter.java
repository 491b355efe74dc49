/*
 * Binds one page of gifts to grid cells: the constructor copies the given list into the adapter's
 * own list, and getView builds each cell from the gift at that position. Each cell loads the
 * gift's cover image through Fresco with a placeholder and shows the gift's name and formatted
 * price. The theme is checked for every cell, so cells built after a night-mode switch get the
 * matching placeholder and text colours.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftGridAdapter extends BaseAdapter {

    /**
     * Holds the adapter's own copy of the gifts, so later changes to the list passed in do not
     * alter what this adapter shows. It stays empty when null is passed.
     */
    private List<Gift> gifts = new ArrayList<Gift>();

    private Context context;
    private Gift selectedGift;

    public GiftGridAdapter(Context _context, List<Gift> _gifts, Gift _gift) {
        context = _context;
        if (_gifts != null) {
            gifts.addAll(_gifts);
        }
        selectedGift = _gift;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the gift as Object; the pager's click listener casts it back to Gift.
        return gifts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is also used as the id, so ids are unique only within this page.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new cell is inflated on every call; the recycled view passed in is not reused.
        View convertView = View.inflate(context, R.layout.gift_picker_grid_item, null);
        MLDraweeView imageView = convertView.findViewById(R.id.gift_grid_img);
        TextView name = convertView.findViewById(R.id.gift_grid_name);
        TextView diamond = convertView.findViewById(R.id.gift_grid_diamond);
        View root = convertView.findViewById(R.id.gift_grid_root);

        Gift gift = gifts.get(i);

        ImageOptions options = new ImageOptions();
        options.url = gift.getCoverUrl();
        if (ThemeUtils.isNightMode()) {
            // Type 0 gets the small placeholder in both themes. Every other type gets the middle
            // placeholder, which has a separate black variant in night mode.
            if (gift.getType() == 0) {
                options.placeholderResId = R.drawable.gift_picker_small_default;
            } else {
                options.placeholderResId = R.drawable.gift_picker_middle_default_black;
            }
        } else {
            if (gift.getType() == 0) {
                options.placeholderResId = R.drawable.gift_picker_small_default;
            } else {
                options.placeholderResId = R.drawable.gift_picker_middle_default;
            }
        }
        FrescoUtils.displayRequest(options, imageView);
        name.setText(GiftUtils.getGiftName(gift));
        diamond.setText(StringUtils.formatNumber(gift.getPrice()));

        if (ThemeUtils.isNightMode()) {
            name.setTextColor(Color.WHITE);
            diamond.setTextColor(context.getResources().getColor(R.color.white_60_transparent));
        } else {
            name.setTextColor(context.getResources().getColor(R.color.color_212121));
            diamond.setTextColor(context.getResources().getColor(R.color.black_60_transparent));
        }

        return convertView;
    }
}
