/*
 * Builds a tile of up to four avatar cells sized from the screen width. setPics clears the old
 * children, picks a layout by item count, and each layout routine adds cells through addPicView,
 * either into this view or into nested LinearLayouts. A cell is a name tile when the item has no
 * avatar and no placeholder is set; otherwise it is an image loaded through FrescoUtils.
 * addPicView reads the item list and the placeholder id, so setPlaceholder must be called before
 * setPics for the placeholder to apply.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.call.bean.AvatarNamePair;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多布局view(最多显示4个)
 */
public class PicsView extends LinearLayout {
    private static final String TAG = PicsView.class.getName();

    /**
     * Held by reference, not copied, so a later setPic clears and refills the same list that was
     * passed to setPics.
     */
    List<AvatarNamePair> items;
    /**
     * Zero means no placeholder; addPicView then shows a name tile for any item whose avatar is
     * empty.
     */
    private int placeholderResId;
    private String defaultText = "";

    Point singleSize;
    Point doubleSize;
    Point gridSize;

    public PicsView(Context context) {
        super(context);
        initSizes();
    }

    public PicsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initSizes();
    }

    public PicsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    /**
     * Sizes come only from the real screen width. On a 1080-pixel-wide screen, single is
     * 1080x1080, double is 540x1080 and each grid cell is 540x540.
     */
    private void initSizes() {
        Point screenSize = DisplayUtils.getRealScreenSize(getContext());
        singleSize = new Point();
        singleSize.x = screenSize.x;
        singleSize.y = screenSize.x;

        doubleSize = new Point();
        doubleSize.x = screenSize.x / 2;
        doubleSize.y = screenSize.x;

        gridSize = new Point();
        gridSize.x = screenSize.x / 2;
        gridSize.y = screenSize.x / 2;
    }

    /**
     * Rebuilds from scratch on each call. Null or empty input leaves no children, and more than
     * four items go to layoutGrid, which reads only the first four.
     */
    public PicsView setPics(List<AvatarNamePair> items) {
        this.items = items;
        removeAllViews();
        if (this.items == null || this.items.size() == 0) {
            return this;
        }

        FriendiumLog.info(TAG + " childViews:" + getChildCount());

        if (this.items.size() == 1) {
            layoutSingle();
        } else if (this.items.size() == 2) {
            layoutTwo();
        } else if (this.items.size() == 3) {
            layoutThree();
        } else {
            layoutGrid();
        }
        return this;
    }

    /**
     * Swaps the current list's contents for this one item and rebuilds, which gives the single
     * full-size cell.
     */
    public PicsView setPic(AvatarNamePair item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        items.add(item);
        setPics(items);
        return this;
    }

    /**
     * Only stored; cells already on screen are not rebuilt, so it takes effect on the next setPics
     * or setPic.
     */
    public PicsView setPlaceholder(int placeholderResId) {
        this.placeholderResId = placeholderResId;
        return this;
    }

    private void layoutSingle() {
        addPicView(items.get(0), singleSize.x, singleSize.y, this);
    }

    /**
     * Both cells have MATCH_PARENT width and weight 1, so they split the row equally. On a
     * 1080-wide screen each cell is 540x1080.
     */
    private void layoutTwo() {
        setOrientation(HORIZONTAL);
        addPicView(items.get(0), LayoutParams.MATCH_PARENT, doubleSize.y, this);
        addPicView(items.get(1), LayoutParams.MATCH_PARENT, doubleSize.y, this);
    }

    /**
     * The left cell spans the full height, and the right column stacks two cells of gridSize
     * height to reach the same total.
     */
    private void layoutThree() {
        setOrientation(HORIZONTAL);
        addPicView(items.get(0), LayoutParams.MATCH_PARENT, doubleSize.y, this);

        LinearLayout parent = new LinearLayout(getContext());
        parent.setOrientation(VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, doubleSize.y);
        params.weight = 1;
        addView(parent, params);

        addPicView(items.get(1), LayoutParams.MATCH_PARENT, gridSize.y, parent);
        addPicView(items.get(2), LayoutParams.MATCH_PARENT, gridSize.y, parent);
    }

    /**
     * Two rows of gridSize height, each shared equally by weight between two cells.
     */
    private void layoutGrid() {
        setOrientation(VERTICAL);

        LinearLayout parent0 = new LinearLayout(getContext());
        parent0.setOrientation(HORIZONTAL);
        addView(parent0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridSize.y));

        addPicView(items.get(0), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, parent0);
        addPicView(items.get(1), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, parent0);

        LinearLayout parent1 = new LinearLayout(getContext());
        parent1.setOrientation(HORIZONTAL);
        addView(parent1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridSize.y));

        addPicView(items.get(3), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, parent1);
        addPicView(items.get(2), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, parent1);
    }

    /**
     * Each cell gets weight 1 so that siblings in the same LinearLayout share the space equally; w
     * and h become its layout size.
     */
    private void addPicView(AvatarNamePair item, int w, int h, LinearLayout parent) {
        // 没有头像且没有占位图时显示名字
        if (TextUtils.isEmpty(item.getAvatar()) && placeholderResId == 0) {
            FontTextView innerView = new FontTextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
            params.weight = 1;
            parent.addView(innerView, params);
            innerView.setBackgroundColor(getContext().getResources().getColor(R.color.avatar_text_bg));
            innerView.setGravity(Gravity.CENTER);
            // A blank name leaves the tile with only its background colour. A one-item layout
            // shows the whole trimmed name, while multi-cell layouts show only its first
            // character.
            if (!TextUtils.isEmpty(item.getDisplayName().trim())) {
                innerView.setTextSize(DisplayUtils.dpToPxDefault(30.0F));
                innerView.setTextColor(Color.WHITE);
                if (items.size() == 1) {
                    innerView.setText(item.getDisplayName().trim());
                } else {
                    innerView.setText(item.getDisplayName().trim().substring(0, 1));
                }
            }
        } else {
            MLDraweeView innerView = new MLDraweeView(getContext());
            innerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
            params.weight = 1;
            parent.addView(innerView, params);
            // When a placeholder is set, this branch runs even for an empty avatar, so the
            // placeholder fills the cell.
            if (placeholderResId == 0) {
                FrescoUtils.loadUrl(item.getAvatar(), innerView);
            } else {
                FrescoUtils.loadUrlWithPlaceholder(item.getAvatar(), placeholderResId, innerView);
            }
        }

    }
}
