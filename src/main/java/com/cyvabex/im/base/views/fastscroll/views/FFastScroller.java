/*
 * A view drawn on a Canvas that lets the user drag a small thumb to jump through an FRecyclerView,
 * and shows a rounded popup with the section title of the target item. Touch events turn the
 * finger's vertical position into a progress between 0 and 1. getCurrentLetter maps that progress
 * to an adapter position through SectionIndexer2, scrolls the list there, and rebuilds the title
 * layout when the title changes. onDraw places the thumb from progress, blends the thumb colour
 * and popup scale by popupAlpha, and keeps invalidating itself while popupAlpha fades toward 1
 * during a drag or toward 0 afterwards. FRecyclerView measures and positions this view, and pushes
 * progress back through setProgress while the list is scrolled by hand.
 */
package com.cyvabex.im.base.views.fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

/**
 * 自绘快速滑动控件
 */
public class FFastScroller extends View {

    /**
     * Layout of the title for the item under progress; it is set to null when that item has no
     * title, which makes onDraw fade the popup out.
     */
    private StaticLayout currentLayout;
    /**
     * Previous layout, kept after currentLayout becomes null so the popup can still fade out with
     * its last text.
     */
    private StaticLayout lastLayout;
    private String currentLetter;
    /**
     * Popup scale and colour-blend factor from 0 to 1, stepped in onDraw by the elapsed frame
     * time.
     */
    private float popupAlpha;

    /**
     * Left edge of the 5dp-wide thumb. When AppEnv.isChinese is false it is 117dp, so in the
     * 132dp-wide view the thumb ends 10dp from the right edge (117 + 5 = 122).
     */
    private int thumbX;
    /**
     * Offset of the title inside the popup; computed once per new title in getCurrentLetter and
     * applied after the popup translate in onDraw.
     */
    private float textX;
    private float textY;

    // 滑块的位置
    private final RectF thumbRect = new RectF();
    // 背景Paint
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 文字字体Paint
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Popup outline, rebuilt in onDraw only when a corner radius changes and otherwise reused
     * between frames.
     */
    private final Path thumbPath = new Path();

    /**
     * Eight radii as x,y pairs for the top-left, top-right, bottom-right and bottom-left corners.
     * All start at 44dp, and onDraw rewrites only the two corners on the thumb's side.
     */
    private float[] cornerRadii = new float[8];
    /**
     * Red, green and blue of the idle and active colours, stored as pairs (even index idle, odd
     * index active) so onDraw can blend each channel.
     */
    private int[] thumbColors = new int[6];
    /**
     * Time of the previous fade step. It is reset on touch down and up so the first step measures
     * from the touch rather than from an older frame.
     */
    private long lastFrameTime;
    /**
     * Gate for layout(): FRecyclerView turns it on only around its own layout call, so layout
     * passes started by the parent ViewGroup are ignored.
     */
    private boolean selfOnLayout;

    // 只有点在滑块上方才能开始拖动，记录一个offset
    private float touchOffset;
    /**
     * Thumb position from 0 (top) to 1 (bottom). A drag or setProgress writes it, and onDraw and
     * getCurrentLetter read it.
     */
    private float progress;
    /**
     * Last clamped finger Y. Each move adds only the difference from it to progress, so the thumb
     * moves relative to where it was grabbed.
     */
    private float lastTouchY;

    // 正在拖动
    private boolean dragging;
    // RecyclerView
    private FRecyclerView recyclerView;
    /**
     * Passed to scrollToPositionWithOffset; zero lines the target item up with the start of the
     * list.
     */
    private int scrollOffset = 0;

    /**
     * Sizes are fixed here: 45dp title text and 44dp corner radii. The radii are half of the 88dp
     * popup, so every corner starts fully rounded.
     */
    public FFastScroller(Context context, FRecyclerView recyclerView) {
        super(context);
        this.recyclerView = recyclerView;
        this.textPaint.setTextSize(DisplayUtils.dpToPxDefault(45));
        for (int i = 0; i < 8; i++) {
            cornerRadii[i] = DisplayUtils.dpToPxDefault(44);
        }
        thumbX = AppEnv.isChinese ? DisplayUtils.dpToPxDefault(10) : DisplayUtils.dpToPxDefault(117);
        initColors();
    }

    /**
     * Stores the colour channels for later blending, sets the idle thumb colour, and makes the
     * popup text white.
     */
    private void initColors() {
        int normalColor = Color.parseColor("#DEDEDF");
        int activeColor = Color.parseColor("#49A4D9");
        thumbPaint.setColor(normalColor);
        textPaint.setColor(0xffffffff);

        thumbColors[0] = Color.red(normalColor);
        thumbColors[1] = Color.red(activeColor);
        thumbColors[2] = Color.green(normalColor);
        thumbColors[3] = Color.green(activeColor);
        thumbColors[4] = Color.blue(normalColor);
        thumbColors[5] = Color.blue(activeColor);
        invalidate();
    }

    public void setSelfOnLayout(boolean value) {
        selfOnLayout = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a list there is nothing to scroll, so the event goes to the default View
        // handling.
        if (recyclerView == null) {
            return super.onTouchEvent(event);
        }

        float newTouchY;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // This is the touch X; it shadows the thumbX field and is used only for the side
                // test below.
                float thumbX = event.getX();
                lastTouchY = event.getY();
                // 计算progress，从顶端向下滑动，初始值从滑块高度的一半开始计算
                progress = (lastTouchY - DisplayUtils.dpToPxDefault(30)) / (getMeasuredHeight() - DisplayUtils.dpToPxDefault(54));
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 1) {
                    progress = 1;
                }
                // 计算滑块top
                float actualTop = (float) Math.ceil((recyclerView.getMeasuredHeight() - DisplayUtils.dpToPxDefault(54)) * progress) + DisplayUtils.dpToPxDefault(12);
                // 判断点击的横坐标是否在滑块一侧
                // 中文和英文，滑块的位置，中文靠左，英文靠右
                if ((AppEnv.isChinese && thumbX > DisplayUtils.dpToPxDefault(25)) || (!AppEnv.isChinese && thumbX < DisplayUtils.dpToPxDefault(107))) {
                    return false;
                }

                //计算offset，点击位置距离top的距离
                touchOffset = lastTouchY - actualTop;
                // Starting a drag also scrolls the list at once through getCurrentLetter. The
                // ACTION_CANCEL then makes the list drop any gesture it began from the same touch.
                dragging = true;
                lastFrameTime = System.currentTimeMillis();

                getCurrentLetter();
                invalidate();
                cancelRecyclerTouch();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves without an accepted drag are consumed and have no effect.
                if (!dragging) {
                    return true;
                }
                newTouchY = event.getY();
                // The finger range is shifted by touchOffset, so the thumb top (finger minus
                // touchOffset) stays between 12dp and the height minus 42dp, the same range onDraw
                // uses.
                float topMin = touchOffset + DisplayUtils.dpToPxDefault(12);
                float topMax = touchOffset + getMeasuredHeight() - DisplayUtils.dpToPxDefault(42);
                if (newTouchY < topMin) {
                    newTouchY = topMin;
                } else if (newTouchY > topMax) {
                    newTouchY = topMax;
                }
                float delta = newTouchY - lastTouchY;
                lastTouchY = newTouchY;
                // Relative update. In a 654dp-tall view, a 60dp drag changes progress by 60 / 600
                // = 0.1.
                progress += delta / (getMeasuredHeight() - DisplayUtils.dpToPxDefault(54));
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 1) {
                    progress = 1;
                }
                getCurrentLetter();
                invalidate();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the drag keeps progress and the title; onDraw then fades popupAlpha back
                // to 0.
                dragging = false;
                lastFrameTime = System.currentTimeMillis();
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Despite its name, this also scrolls the list. It maps progress to a position, clamps it to
     * the adapter range, jumps there, and rebuilds the title layout when the title changes. It
     * does nothing unless the list uses a vertical LinearLayoutManager and an adapter implementing
     * SectionIndexer2.
     */
    private void getCurrentLetter() {
        if (recyclerView == null) {
            return;
        }
        // 根据当前语言环境和索引位置设置滑块和弹窗的位置，仅仅适用于纵向LinearLayoutManager
        LinearLayoutManager linearLayoutManager;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager) || (linearLayoutManager = (LinearLayoutManager) layoutManager).getOrientation() != LinearLayoutManager.VERTICAL) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (!(adapter instanceof FRecyclerView.SectionIndexer2)) {
            return;
        }
        FRecyclerView.SectionIndexer2 indexer = (FRecyclerView.SectionIndexer2) adapter;
        int position = indexer.getPositionForProgress(progress);
        if (position < 0) {
            position = 0;
        }
        if (position >= adapter.getItemCount()) {
            position = adapter.getItemCount() - 1;
        }
        // 滑动到指定位置
        linearLayoutManager.scrollToPositionWithOffset(position, scrollOffset);
        String letter = indexer.getSectionTitle(position);
        // A null title keeps the old layout in lastLayout for the fade-out. A null currentLayout
        // makes onDraw fade the popup out even during a drag.
        if (letter == null) {
            if (currentLayout != null) {
                lastLayout = currentLayout;
            }
            currentLayout = null;
        } else if (!letter.equals(currentLetter)) {
            // The 1000px layout width leaves room for short titles on one line. Centring below
            // uses the first line's measured width, not the layout width.
            currentLayout = new StaticLayout(letter, textPaint, 1000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            lastLayout = null;
            // 文字在88dp的弹窗内居中
            if (currentLayout.getLineCount() > 0) {
                float width = currentLayout.getLineWidth(0);
                float left = currentLayout.getLineLeft(0);
                if (AppEnv.isChinese) {
                    // 中文场合
                    textX = DisplayUtils.dpToPxDefault(10) + (DisplayUtils.dpToPxDefault(88) - currentLayout.getLineWidth(0)) / 2 - currentLayout.getLineLeft(0);
                } else {
                    // 英文场合
                    textX = (DisplayUtils.dpToPxDefault(88) - currentLayout.getLineWidth(0)) / 2 - currentLayout.getLineLeft(0);
                }
                // Centres the layout vertically in the 88dp popup height.
                textY = (DisplayUtils.dpToPxDefault(88) - currentLayout.getHeight()) / 2;
            }
        }
    }

    /**
     * Width is always 132dp. Height comes from the spec, which FRecyclerView sets to the list
     * height minus its vertical padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int actualSize = DisplayUtils.dpToPxDefault(132);
        setMeasuredDimension(actualSize, MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Blends each channel by popupAlpha: 0 gives the idle colour, 1 the active colour, and 0.5
        // the midpoint. The argb call also resets the paint alpha to 255 every frame.
        thumbPaint.setColor(Color.argb(255, thumbColors[0] + (int) ((thumbColors[1] - thumbColors[0]) * popupAlpha), thumbColors[2] + (int) ((thumbColors[3] - thumbColors[2]) * popupAlpha), thumbColors[4] + (int) ((thumbColors[5] - thumbColors[4]) * popupAlpha)));
        // Track top from 0 to the height minus 54dp. The thumb is drawn 12dp to 42dp below it.
        int top = (int) Math.ceil((getMeasuredHeight() - DisplayUtils.dpToPxDefault(54)) * progress);
        // 滑块宽5高30
        thumbRect.set(thumbX, top + DisplayUtils.dpToPxDefault(12), thumbX + DisplayUtils.dpToPxDefault(5), top + DisplayUtils.dpToPxDefault(42));
        // 绘制滑块
        canvas.drawRoundRect(thumbRect, DisplayUtils.dpToPxDefault(2), DisplayUtils.dpToPxDefault(2), thumbPaint);

        if (dragging || popupAlpha != 0) {
            // The same paint fills the popup, so the background fades with popupAlpha.
            thumbPaint.setAlpha((int) (popupAlpha * 255));
            //计算滑块中点距离top的距离
            int offset = top + DisplayUtils.dpToPxDefault(30);
            float offsetForOutsideBound = 0;
            // 设置弹窗的top为滑块中间减去宽度的一半
            top = top - DisplayUtils.dpToPxDefault(46);
            if (top <= DisplayUtils.dpToPxDefault(12)) {
                // 防止弹窗出界，其中12dp是绘制滑块时的top偏移
                offsetForOutsideBound = DisplayUtils.dpToPxDefault(12) - top;
                top = DisplayUtils.dpToPxDefault(12);
            }
            // 弹窗左边距距离view 10dp
            canvas.translate(DisplayUtils.dpToPxDefault(10), top);

            //弹窗高度88dp，圆角半径在4dp到44dp之间变化
            float size = DisplayUtils.dpToPxDefault(88);
            float topRadius;
            float bottomRadius;
            // 计算弹窗一侧的上下圆角半径
            if (offsetForOutsideBound <= DisplayUtils.dpToPxDefault(29)) {
                topRadius = DisplayUtils.dpToPxDefault(44);
                bottomRadius = DisplayUtils.dpToPxDefault(4) + offsetForOutsideBound / DisplayUtils.dpToPxDefault(29) * DisplayUtils.dpToPxDefault(40);
            } else {
                offsetForOutsideBound -= DisplayUtils.dpToPxDefault(29);
                topRadius = DisplayUtils.dpToPxDefault(4) + (1 - offsetForOutsideBound / DisplayUtils.dpToPxDefault(29)) * DisplayUtils.dpToPxDefault(40);
                bottomRadius = DisplayUtils.dpToPxDefault(44);

            }
            // The path is rebuilt only when a thumb-side radius differs; the opposite corners keep
            // the 44dp set in the constructor.
            if ((AppEnv.isChinese && (cornerRadii[0] != topRadius || cornerRadii[6] != bottomRadius)) || (!AppEnv.isChinese && (cornerRadii[2] != topRadius || cornerRadii[4] != bottomRadius))) {
                if (AppEnv.isChinese) {
                    cornerRadii[1] = cornerRadii[0] = topRadius;
                    cornerRadii[7] = cornerRadii[6] = bottomRadius;
                } else {
                    cornerRadii[3] = cornerRadii[2] = topRadius;
                    cornerRadii[5] = cornerRadii[4] = bottomRadius;
                }
                thumbPath.reset();
                if (AppEnv.isChinese) {
                    // In the translated canvas, the popup spans 10dp to 98dp (isChinese, to the
                    // right of the left thumb) or 0 to 88dp (otherwise, to the left of the right
                    // thumb). thumbRect is reused here because the next frame sets it again.
                    thumbRect.set(DisplayUtils.dpToPxDefault(10), 0, DisplayUtils.dpToPxDefault(98), size);
                } else {
                    thumbRect.set(0, 0, DisplayUtils.dpToPxDefault(88), size);
                }
                thumbPath.addRoundRect(thumbRect, cornerRadii, Path.Direction.CW);
                thumbPath.close();
            }

            // Falls back to the old layout while the popup fades out after the title was cleared.
            StaticLayout stringLayout = currentLayout != null ? currentLayout : lastLayout;
            if (stringLayout != null) {
                canvas.save();
                // Scales the background and text together by popupAlpha around (thumbX, offset −
                // top) in the translated canvas, so the popup grows in and shrinks out from that
                // point.
                canvas.scale(popupAlpha, popupAlpha, thumbX, offset - top);
                //绘制弹窗背景及圆角
                canvas.drawPath(thumbPath, thumbPaint);
                //绘制弹窗字母
                canvas.translate(textX, textY);
                stringLayout.draw(canvas);
                canvas.restore();
            }
        }

        // 刷新UI
        if (dragging && currentLayout != null && popupAlpha < 1 || (!dragging || currentLayout == null) && popupAlpha > 0) {
            long newTime = System.currentTimeMillis();
            long dt = newTime - lastFrameTime;
            //不处于范围 {0,17} 是防止极端情况
            if (dt < 0 || dt > 17) {
                dt = 17;
            }
            lastFrameTime = newTime;
            // Each invalidate schedules the next frame, and the loop stops once popupAlpha reaches
            // 0 or 1.
            invalidate();
            //  120毫秒，100%的透明度变化，弹窗达到透明状态需要花费的时间
            if (dragging && currentLayout != null) {
                popupAlpha += dt / 120.0f;
                if (popupAlpha > 1) {
                    popupAlpha = 1;
                }
            } else {
                popupAlpha -= dt / 120.0f;
                if (popupAlpha < 0) {
                    popupAlpha = 0;
                }
            }
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // Layout requests that do not come from FRecyclerView.onLayout keep the current position.
        if (!selfOnLayout) {
            return;
        }
        super.layout(l, t, r, b);
    }

    /**
     * 设置滚动条位置
     */
    public void setProgress(float p) {
        // Called by the list while it is scrolled by hand; unlike a drag, this only redraws and
        // does not scroll the list.
        FriendiumLog.warn("【FFastScroller】setProgress = " + p + " , isRtl = " + AppEnv.isChinese);
        progress = p;
        invalidate();
    }

    private void cancelRecyclerTouch() {
        // 取消RecyclerView的touch事件
        if (recyclerView == null) {
            return;
        }
        // A cancel event at (0,0) with a zero meta state. It only needs the action to end the
        // list's current gesture.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
        recyclerView.dispatchTouchEvent(event);
    }
}
