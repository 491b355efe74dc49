package com.cyvabex.im.sticker.ui.DragList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place (drop listener) or removed (remove listener).
 * The dragged row is drawn as a float view made by the FloatViewManager.
 */
public class DragSortListView extends ListView {

    /** Makes, moves and frees the view that follows the finger during a drag. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point position, Point touch);

        void onDestroyFloatView(View floatView);
    }

    /** Drop listener: the row at from was dropped at to (adapter positions). */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Remove listener: the row at which is to be removed (adapter position). */
    public interface RemoveListener {
        void remove(int which);
    }

    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;

    private View floatView;
    private int srcPos = -1;
    private int floatY;
    private int touchOffsetY;
    private final Point floatLoc = new Point();
    private final Point touchLoc = new Point();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the row at the adapter position; deltaY is the touch distance from the row's
     * top edge.
     */
    public boolean startDrag(int position, int deltaY) {
        if (!dragEnabled || floatView != null || floatViewManager == null) {
            return false;
        }
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View v = floatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        v.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        floatView = v;
        srcPos = position;
        touchOffsetY = deltaY;
        floatY = row.getTop();
        row.setVisibility(View.INVISIBLE);
        requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    /** Asks the remove listener to remove the row at the adapter position. */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    /** Moves the checked state of the rows after a drop from one position to another. */
    public void moveCheckState(int from, int to) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null || from == to) {
            return;
        }
        int header = getHeaderViewsCount();
        boolean fromChecked = checked.get(from + header);
        int step = from < to ? 1 : -1;
        for (int p = from; p != to; p += step) {
            setItemChecked(p + header, checked.get(p + step + header));
        }
        setItemChecked(to + header, fromChecked);
    }

    /** Drops the checked state of a removed row and shifts the rows below it up. */
    public void removeCheckState(int position) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null) {
            return;
        }
        int header = getHeaderViewsCount();
        int last = getCount() - getFooterViewsCount();
        for (int p = position + header; p < last; p++) {
            setItemChecked(p, p + 1 < last && checked.get(p + 1));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (floatView != null) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                floatY = y - touchOffsetY;
                floatLoc.set(0, floatY);
                touchLoc.set((int) ev.getX(), y);
                floatViewManager.onDragFloatView(floatView, floatLoc, touchLoc);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(y, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(y, false);
                break;
            default:
                break;
        }
        return true;
    }

    private void stopDrag(int y, boolean drop) {
        View row = getChildAt(srcPos + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
        View v = floatView;
        floatView = null;
        floatViewManager.onDestroyFloatView(v);
        int from = srcPos;
        srcPos = -1;
        if (drop && dropListener != null) {
            int to = pointToPosition(getWidth() / 2, y);
            if (to == INVALID_POSITION) {
                to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
            }
            int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
            to = Math.max(0, Math.min(count - 1, to - getHeaderViewsCount()));
            dropListener.drop(from, to);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(0, floatY);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
