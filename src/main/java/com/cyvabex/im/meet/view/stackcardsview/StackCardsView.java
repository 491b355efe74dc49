/*
 * An adapter-backed stack of up to three cards is rebuilt by layoutCards whenever the size,
 * margins, adapter or data change. The top card is dragged by onTouchEvent, which CardListener
 * hears through onCardScrolled. A release, or swipeTopCard, hands the card to flyOff. flyOff sets
 * swiping, which blocks both dragging and observer rebuilds until its animation ends. It then
 * tells each listener the direction and rebuilds from the adapter.
 */
package com.cyvabex.im.meet.view.stackcardsview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards from an Adapter: the first items lie on top of each other, each a little lower and
 * smaller; the top card is dragged sideways and, past a third of its width (or by swipeTopCard), flies
 * off. Listeners hear the drag and the swipe; the adapter then drops the item.
 */
public class StackCardsView extends FrameLayout {

    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 2;

    /**
     * Card i in the stack is scaled by 1 - 0.05 * i and lowered by 8dp * i, so the third card (i =
     * 2) is at 90% size and 16dp down.
     */
    private static final int VISIBLE_CARDS = 3;
    private static final float SCALE_STEP = 0.05f;
    private static final int OFFSET_STEP_DP = 8;

    public interface CardListener {
        void onCardScrolled(View view, float offset, int position);

        void onCardSwiped(int direction);
    }

    /**
     * Items of the stack; notifyDataSetChanged() rebuilds it.
     */
    public abstract static class Adapter {
        /**
         * notifyDataSetChanged walks a copy of this list, so an observer may unregister during its
         * callback.
         */
        private final List<DataSetObserver> observers = new ArrayList<>();

        public abstract int getCount();

        public abstract View getView(int position, ViewGroup parent);

        public void notifyDataSetChanged() {
            for (DataSetObserver observer : new ArrayList<>(observers)) {
                observer.onChanged();
            }
        }

        void registerObserver(DataSetObserver observer) {
            observers.add(observer);
        }

        void unregisterObserver(DataSetObserver observer) {
            observers.remove(observer);
        }
    }

    private final List<CardListener> listeners = new ArrayList<>();
    private Adapter adapter;
    private int itemWidth = LayoutParams.MATCH_PARENT;
    private int itemHeight = LayoutParams.WRAP_CONTENT;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private float downX;
    private boolean swiping;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Changes arriving during a fly-off are not lost: flyOff rebuilds when its animation
            // ends.
            if (!swiping) {
                layoutCards();
            }
        }
    };

    public StackCardsView(Context context) {
        this(context, null);
    }

    public StackCardsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StackCardsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    /**
     * Both setters rebuild the stack at once with the new layout values.
     */
    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
        layoutCards();
    }

    public void setItemMargin(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        layoutCards();
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            // Detached from the old adapter so its changes no longer rebuild this view.
            adapter.unregisterObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerObserver(observer);
        }
        layoutCards();
    }

    public void addCardListener(CardListener listener) {
        // Duplicates are ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeCardListener(CardListener listener) {
        listeners.remove(listener);
    }

    /**
     * Throws the top card off to the given side, as a swipe by hand would.
     */
    public void swipeTopCard(int direction) {
        View top = getTopCard();
        // Ignored on an empty stack or while a card is already flying.
        if (top == null || swiping) {
            return;
        }
        flyOff(top, direction);
    }

    private View getTopCard() {
        // The top card is the last child, since children are drawn in order.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void layoutCards() {
        // Every rebuild drops all cards and asks the adapter for fresh views.
        removeAllViews();
        if (adapter == null) {
            return;
        }
        // For example, 5 items show 3 cards, and 0 items leave the stack empty.
        int count = Math.min(adapter.getCount(), VISIBLE_CARDS);
        float step = OFFSET_STEP_DP * getResources().getDisplayMetrics().density;
        // added bottom first, so the item at position 0 ends on top
        for (int i = count - 1; i >= 0; i--) {
            View card = adapter.getView(i, this);
            LayoutParams lp = new LayoutParams(itemWidth, itemHeight);
            lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            addView(card, lp);
            card.setTranslationY(i * step);
            card.setScaleX(1f - i * SCALE_STEP);
            card.setScaleY(1f - i * SCALE_STEP);
        }
    }

    private void flyOff(final View card, final int direction) {
        swiping = true;
        // Falls back to the card's width when this view has not been laid out yet.
        float width = getWidth() > 0 ? getWidth() : card.getWidth();
        // For example, a width of 400 sends the card to +600 or -600, fully off screen.
        float target = direction == SWIPE_RIGHT ? width * 1.5f : -width * 1.5f;
        card.animate().translationX(target).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared so a later animation on the same view does not run this again.
                card.animate().setListener(null);
                swiping = false;
                // Iterates a copy so listeners may remove themselves while being called.
                for (CardListener listener : new ArrayList<>(listeners)) {
                    listener.onCardSwiped(direction);
                }
                layoutCards();
            }
        }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The gesture is taken from the children only after a sideways move of more than 8dp
            // (24px at density 3), so small moves and taps still reach the cards.
            return Math.abs(ev.getX() - downX) > 8 * getResources().getDisplayMetrics().density;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = getTopCard();
        if (top == null || swiping) {
            // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to
            // this view.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Set here too, because a down that no child handles comes straight to
                // onTouchEvent.
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                top.setTranslationX(dx);
                // A drag equal to the card's width tilts it 10 degrees; Math.max keeps an
                // unmeasured card from causing a division by zero.
                top.setRotation(dx / Math.max(1, top.getWidth()) * 10f);
                for (CardListener listener : new ArrayList<>(listeners)) {
                    // The dragged card is always adapter item 0, so the position passed is always
                    // 0.
                    listener.onCardScrolled(top, dx, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = top.getTranslationX();
                // For example, a 300px card flies off once dragged more than 100px; the sign of
                // the drag picks the side.
                if (Math.abs(moved) > top.getWidth() / 3f) {
                    flyOff(top, moved > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
                } else {
                    // A shorter drag springs back to rest in 150ms.
                    top.animate().translationX(0).rotation(0).setDuration(150).start();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
