package com.cyvabex.im.sticker.ui.DragList;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Float view manager and touch listener of a DragSortListView: a touch on a row's drag handle
 * starts a drag, a tap on its remove view asks the list to remove the row.
 */
public class DragController extends FloatViewManager implements View.OnTouchListener {

    /** Drag starts as soon as the handle is touched. */
    public static final int ON_DOWN = 0;
    /** The row is removed by a tap on the remove view. */
    public static final int CLICK_REMOVE = 0;

    private final DragSortListView listView;
    private int dragHandleId;
    private int clickRemoveId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;
    private int removePosition = -1;
    private final Rect hitRect = new Rect();

    public DragController(DragSortListView listView) {
        super(listView);
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    /** The adapter position of the row whose view with the given id is under (x, y), or -1. */
    private int viewIdHitPosition(MotionEvent ev, int id) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int touchPos = listView.pointToPosition(x, y);
        int headers = listView.getHeaderViewsCount();
        int footers = listView.getFooterViewsCount();
        int count = listView.getCount();
        if (id == 0 || touchPos == DragSortListView.INVALID_POSITION || touchPos < headers
                || touchPos >= count - footers) {
            return -1;
        }
        View row = listView.getChildAt(touchPos - listView.getFirstVisiblePosition());
        View target = row == null ? null : row.findViewById(id);
        if (target == null || target.getVisibility() != View.VISIBLE) {
            return -1;
        }
        target.getHitRect(hitRect);
        // The hit rect is relative to the target's parent: walk up to the row.
        for (View p = (View) target.getParent(); p != null && p != row; p = (View) p.getParent()) {
            hitRect.offset(p.getLeft(), p.getTop());
        }
        hitRect.offset(row.getLeft(), row.getTop());
        return hitRect.contains(x, y) ? touchPos - headers : -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!listView.isDragEnabled() || listView.isDragging()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removePosition = -1;
                if (removeEnabled && removeMode == CLICK_REMOVE) {
                    removePosition = viewIdHitPosition(ev, clickRemoveId);
                    if (removePosition >= 0) {
                        return true;
                    }
                }
                if (sortEnabled && dragInitMode == ON_DOWN) {
                    int pos = viewIdHitPosition(ev, dragHandleId);
                    if (pos >= 0) {
                        View row = listView.getChildAt(pos + listView.getHeaderViewsCount()
                                - listView.getFirstVisiblePosition());
                        return listView.startDrag(pos, (int) ev.getY() - row.getTop());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (removePosition >= 0) {
                    int pos = removePosition;
                    removePosition = -1;
                    if (viewIdHitPosition(ev, clickRemoveId) == pos) {
                        listView.removeItem(pos);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removePosition = -1;
                break;
            default:
                break;
        }
        return removePosition >= 0;
    }
}
