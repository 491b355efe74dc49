/*
 * Builds the image that follows the finger while a row of a DragSortListView is dragged. It
 * snapshots the row's on-screen view into a bitmap and shows that bitmap in one reusable ImageView
 * with a theme-dependent background. onCreateFloatView creates the bitmap and onDestroyFloatView
 * recycles it, so the two must be called in that order for each drag.
 */
package com.cyvabex.im.sticker.ui.DragList;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvabex.im.R;
import com.cyvabex.im.util.ThemeUtils;

public class FloatViewManager implements DragSortListView.FloatViewManager {

    private Bitmap cachedBitmap;
    private ImageView floatView;
    private ListView listView;
    /**
     * Dark color in night mode, white otherwise; setBackgroundColor overrides it.
     */
    private int backgroundColor = ThemeUtils.isNightMode() ? Color.parseColor("#101D24") : Color.WHITE;

    public FloatViewManager(ListView listView) {
        this.listView = listView;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    public View onCreateFloatView(int position) {
        // Converts an adapter position to a child index by adding the header count and subtracting
        // the first visible position: for example, position 7 with one header and first visible 5
        // gives child 3.
        View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView
                .getFirstVisiblePosition());

        // A row scrolled off screen has no child view, so no float view is made.
        if (v == null) {
            return null;
        }

        View line = v.findViewById(R.id.line);
        if(line != null){
            line.setVisibility(View.GONE);
        }

        // Clears the pressed highlight so it is not captured in the snapshot.
        v.setPressed(false);

        // Copy the drawing cache so the bitmap stays valid after the cache is disabled
        v.setDrawingCacheEnabled(true);
        cachedBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        // One ImageView is created lazily and reused for every later drag.
        if (floatView == null) {
            floatView = new ImageView(listView.getContext());
        }

        if(ThemeUtils.isNightMode())
            floatView.setBackgroundResource(R.drawable.sticker_flow_bg_night);
        else
            floatView.setBackgroundResource(R.drawable.sticker_flow_bg);

        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(cachedBitmap);
        floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

        return floatView;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {

    }

    @Override
    public void onDestroyFloatView(View floatView) {
        ((ImageView) floatView).setImageDrawable(null);
        // The image is detached first so the view never draws a recycled bitmap.
        cachedBitmap.recycle();
        cachedBitmap = null;

    }
}
