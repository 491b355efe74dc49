/*
 * Lays out selectable group tags in wrapping rows: a vertical LinearLayout holding horizontal row
 * layouts, each filled with TextViews until the content width runs out. setTags stores the list
 * and the selection, and layoutTags builds the rows either at once or on the first measure that
 * reports a positive width. A click toggles the single selection, rebuilds every row so the colors
 * follow the new state, and then reports the result to the OnSelectListener.
 */
package com.cyvabex.im.group.ui.creat;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.group.ui.creat.tag.TagBean;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：标签选择
 */
public class TagSelectView extends LinearLayout {

    private Context context;
    /**
     * Each tag gets this margin on both sides, so a tag takes up its text width plus twice this
     * value in a row.
     */
    private static final int horizontalMargin = DisplayUtils.dpToPxDefault(8);
    private static final int verticalMargin = DisplayUtils.dpToPxDefault(8);
    private List<TagBean> tags = new ArrayList<>();
    private TagBean selectedTag;
    /**
     * Content width inside the padding; it stays 0 until onMeasure sees a positive measured width.
     */
    private int width;
    /**
     * Space still free in the row being filled; reset to width whenever a new row starts.
     */
    private int leftWidth;
    /**
     * Limits the layout triggered by onMeasure to the first pass that has a positive width.
     */
    private boolean isFirst = true;

    private OnSelectListener selectListener;

    public interface OnSelectListener {
        /**
         * @param selectedTag 选中的标签，反选时为null
         * @param pos 点击的位置
         */
        void onSelect(TagBean selectedTag, int pos);
    }

    public TagSelectView(Context context) {
        super(context);
        initView(context);
    }

    public TagSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TagSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);
    }



    public void setTags(List<TagBean> data, TagBean selectedTag) {
        tags.clear();
        // The list is copied into the view's own list, so later changes to data do not reach the
        // view.
        tags.addAll(data);
        this.selectedTag = selectedTag;
        if (width > 0) {
            layoutTags();
        } else {
            // 宽度尚未测量，等 onMeasure 时再布局
            requestLayout();
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the measured width before super.onMeasure runs, then removes the left and right
        // padding to get the width available to the rows.
        width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        FriendiumLog.warn("【TagSelectView】onMeasure mWidth = " + width + " , isFirst = " + isFirst);
        if (width > 0 && isFirst) {
            isFirst = false;
            layoutTags();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    /**
     * Rebuilds every row from scratch. Example with width 300 and a margin of 10: a tag with a
     * total width of 120 fits because 300 >= 20 + 120, leaving 160. A next tag of 150 needs 170,
     * so it starts a new row; leftWidth is reset to 300 and then reduced to 130.
     */
    private void layoutTags() {
        leftWidth = width;

        if (leftWidth <= 0) {
            return;
        }

        Paint paint = new Paint();
        boolean isNewLine = false;

        // Old rows are removed first, so rebuilding on every click never duplicates tags.
        this.removeAllViews();

        LinearLayout lineContainer = new LinearLayout(context);
        lineContainer.setOrientation(HORIZONTAL);
        addView(lineContainer);

        TextView lastView = null;
        for (int i = 0; i < tags.size(); i++) {
            TagBean tagBean = tags.get(i);
            TextView tagView = createTagView(tagBean, i);
            paint.setTextSize(tagView.getTextSize());

            // The tag's left and right padding are added to the measured text, so the fit test
            // uses the full width of the tag.
            int w = tagView.getCompoundPaddingLeft() + tagView.getCompoundPaddingRight();
            float txtWidth = paint.measureText(tagBean.tagName) + w;
            FriendiumLog.warn("【TagSelectView】measureText  txt = " + tagBean.tagName + " , w = " + txtWidth + " , mLeftWidth = " + leftWidth);
            tagView.setText(tagBean.tagName);

            // 如果剩余空间足够，则放到同一行
            if (leftWidth >= (horizontalMargin * 2 + txtWidth)) {
                isNewLine = false;
                lineContainer.addView(tagView);
            } else {
                isNewLine = true;
                lineContainer = new LinearLayout(context);
                lineContainer.addView(tagView);
                addView(lineContainer);
                // 设置边距
                LayoutParams params = (LayoutParams) lineContainer.getLayoutParams();
                params.setMargins(0, verticalMargin, 0, 0);
                leftWidth = width;
            }

            if (lastView != null) {
                // When a tag moves to a new row, the last tag of the row before it keeps only its
                // left margin.
                if (isNewLine) {
                    LayoutParams params = (LayoutParams) lastView.getLayoutParams();
                    params.setMargins(horizontalMargin, 0, 0, 0);
                }
            }
            // tagView was added to a row above, so its params are LinearLayout params here and are
            // not null.
            LayoutParams params = (LayoutParams) tagView.getLayoutParams();
            params.setMargins(horizontalMargin,0, horizontalMargin, 0);
            // Charged after either branch, so a new row starts at width minus this tag. A tag
            // wider than the whole row still goes alone on a new row and makes leftWidth negative,
            // which forces the next tag onto a new row too.
            leftWidth = (int) (leftWidth - txtWidth - horizontalMargin * 2);
            lastView = tagView;
        }
    }

    private TextView createTagView(TagBean tag, int position) {
        // The selection is read once when the view is created; colors change only because each
        // click rebuilds every view.
        boolean selected = selectedTag != null && tag.typeId == selectedTag.typeId;
        TextView txtView = new TextView(context);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        int v = DisplayUtils.dpToPxDefault(5);
        int h = DisplayUtils.dpToPxDefault(10);
        txtView.setPadding(h, v, h,v);
        txtView.setSingleLine();

        txtView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendiumLog.warn("【TagSelectView】onClick data = " + tag + " , position = " + position);
                // Clicking the selected tag clears the selection, so the listener then gets null
                // along with the clicked index.
                if (selectedTag != null && selectedTag.typeId == tag.typeId) {
                    // 反选
                    selectedTag = null;
                } else {
                    selectedTag = tag;
                }
                // 重新布局
                layoutTags();
                if (selectListener != null) {
                    selectListener.onSelect(selectedTag, position);
                }
            }
        });

        // 夜间主题
        if (ThemeUtils.isNightMode()) {
            txtView.setTextColor(context.getResources().getColor(selected ? R.color.group_item_action : R.color.color_fdb476));
            txtView.setBackgroundResource(selected ? R.drawable.round_rect_tag_select_night : R.drawable.round_rect_grey_button_bg_night);
        } else {
            txtView.setTextColor(context.getResources().getColor(selected ? R.color.group_item_action  : R.color.black_50_transparent));
            txtView.setBackgroundResource(selected ? R.drawable.round_rect_blue_button_bg : R.drawable.round_rect_tag_buttom_bg);
        }
        return txtView;
    }



}
