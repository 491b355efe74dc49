/*
 * Feeds the Meet home's pager of bottle cards. Each card's view tree is built in code by
 * createCardView, and a MeetCardHolder, which is handed this adapter, binds a MeetBean into it.
 * current marks the card in front and expandedIds the positions whose card is playing; setItems
 * resets both, while addItems keeps them. Like, unlike and card taps reach the CardListener given
 * at construction through the dispatch methods, and a card leaving the window has its bubble
 * animation stopped.
 */
package com.cyvabex.im.meet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.LikeButton.LikeButton;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.card.MeetCardHolder;
import com.cyvabex.im.meet.view.RippleView;
import com.cyvabex.im.meet.view.WaveViewByBezier;
import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottle cards of the Meet home, one a page. The card in front (getExtraHeight) is the one
 * whose more-menu acts; expandedIds holds the positions whose card is playing.
 */
public class MeetListAdapter extends RecyclerView.Adapter<MeetCardHolder> {

    /**
     * How the host screen learns of actions taken on a card.
     */
    public interface CardListener {
        /** oprType 1 like, 2 unlike */
        void onMeetEvent(long myUid, long userId, long bottleId, int oprType);

        void onCardClick(View anchor, long userId, long bottleId);
    }

    /**
     * Holds positions, per the class doc; setItems clears it, while addItems leaves it because
     * appending does not shift the positions of earlier cards.
     */
    public final List<Integer> expandedIds = new ArrayList<>();
    /**
     * The adapter keeps its own list; the caller's list is copied in, not kept.
     */
    private final List<MeetBean> items = new ArrayList<>();
    private final CardListener listener;
    private int current;

    public MeetListAdapter(CardListener listener) {
        this.listener = listener;
    }

    public void setItems(List<MeetBean> list) {
        // list must not be null, since addAll would throw. current returns to 0 because positions
        // of the old data mean nothing for the new.
        items.clear();
        items.addAll(list);
        current = 0;
        expandedIds.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<MeetBean> list) {
        // New cards go after the old ones: with 5 cards and 3 added, positions 5 to 7 are inserted
        // and current is unchanged.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public MeetBean getItem(int position) {
        // Returns null for any position outside the list, such as -1 or the item count.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Position of the card in front.
     */
    public int getExtraHeight() {
        // Returns current under this name; no height is computed.
        return current;
    }

    public void setCurrent(int position) {
        // No range check; the caller must pass a valid position.
        current = position;
    }

    public void dispatchMeetEvent(long myUid, long userId, long bottleId, int oprType) {
        // The listener may be null, in which case the event is dropped.
        if (listener != null) {
            listener.onMeetEvent(myUid, userId, bottleId, oprType);
        }
    }

    public void dispatchCardClick(View anchor, long userId, long bottleId) {
        if (listener != null) {
            listener.onCardClick(anchor, userId, bottleId);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public MeetCardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The parent's height is taken when the holder is made, so it is 0 if the RecyclerView has
        // not been laid out yet.
        return new MeetCardHolder(context, createCardView(context), this, parent.getHeight());
    }

    @Override
    public void onBindViewHolder(@NonNull MeetCardHolder holder, int position) {
        // The position comes from RecyclerView and lies within getItemCount, so get needs no
        // guard.
        holder.bindData(items.get(position), position);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull MeetCardHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops a card's animation once it scrolls off screen, so it does not keep running
        // detached.
        holder.stopBubbleAnimation(true, true);
    }

    /**
     * The card: coloured ground with two waves, the avatar in a ring of ripples and the play
     * progress, name and gender/constellation below, like and chat at the bottom, more at the top.
     */
    private static View createCardView(Context context) {
        FrameLayout card = new FrameLayout(context);
        // An item view needs RecyclerView.LayoutParams; matching the parent in both directions
        // makes one card fill a page.
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int match = FrameLayout.LayoutParams.MATCH_PARENT;
        int wrap = FrameLayout.LayoutParams.WRAP_CONTENT;

        // FrameLayout draws children in the order they are added, so this coloured ground is at
        // the bottom and the buttons added last are on top.
        View colorBg = new View(context);
        colorBg.setId(R.id.color_bg);
        card.addView(colorBg, new FrameLayout.LayoutParams(match, match));

        int waveHeight = context.getResources().getDimensionPixelSize(R.dimen.sin_wave_height);
        WaveViewByBezier wave = new WaveViewByBezier(context);
        wave.setId(R.id.wave_bezier);
        card.addView(wave, new FrameLayout.LayoutParams(match, waveHeight, Gravity.BOTTOM));
        WaveViewByBezier wave1 = new WaveViewByBezier(context);
        wave1.setId(R.id.wave_bezier1);
        FrameLayout.LayoutParams wave1Params = new FrameLayout.LayoutParams(match, waveHeight, Gravity.BOTTOM);
        // Lifting the second wave by a third of the wave height offsets the two: a 90 px wave
        // gives a 30 px margin.
        wave1Params.bottomMargin = waveHeight / 3;
        card.addView(wave1, wave1Params);

        View gradient = new View(context);
        gradient.setId(R.id.gradient_view);
        // Starts fully transparent and is not shown until its alpha is raised.
        gradient.setAlpha(0f);
        card.addView(gradient, new FrameLayout.LayoutParams(match, match));
        View overlay = new View(context);
        overlay.setId(R.id.overlay);
        card.addView(overlay, new FrameLayout.LayoutParams(match, match));

        View topLine = new View(context);
        topLine.setId(R.id.top_line);
        // A line one pixel high along the top edge.
        card.addView(topLine, new FrameLayout.LayoutParams(match, 1, Gravity.TOP));
        ImageView moreDot = new ImageView(context);
        moreDot.setId(R.id.more_dot_img);
        moreDot.setImageResource(R.drawable.action_more_border_png);
        // The 12 dp padding on every side enlarges the tap area around the small icon.
        int pad = DisplayUtils.dpToPxDefault(12);
        moreDot.setPadding(pad, pad, pad, pad);
        card.addView(moreDot, new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.END));

        RippleView ripple = new RippleView(context);
        ripple.setId(R.id.rippleView);
        card.addView(ripple, new FrameLayout.LayoutParams(match, match));

        LinearLayout center = new LinearLayout(context);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout avatarFrame = new FrameLayout(context);
        // The ring is 104 dp and the avatar 88 dp, both centred, leaving (104 - 88) / 2 = 8 dp of
        // ring visible on each side.
        int ringSize = DisplayUtils.dpToPxDefault(104);
        RoundProgressBar progress = new RoundProgressBar(context);
        progress.setId(R.id.roundProgress);
        avatarFrame.addView(progress, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
        MLDraweeView avatar = new MLDraweeView(context);
        avatar.setId(R.id.user_icon);
        int avatarSize = DisplayUtils.dpToPxDefault(88);
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
        ImageView audioIcon = new ImageView(context);
        audioIcon.setId(R.id.audio_icon);
        avatarFrame.addView(audioIcon, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
        // The frame is sized to the ring so the avatar and audio icon centre inside it.
        center.addView(avatarFrame, new LinearLayout.LayoutParams(ringSize, ringSize));
        TextView name = new TextView(context);
        name.setId(R.id.desc_txt);
        name.setTextColor(Color.WHITE);
        name.setTextSize(18);
        center.addView(name, new LinearLayout.LayoutParams(wrap, wrap));
        TextView sexColl = new TextView(context);
        sexColl.setId(R.id.sex_coll_txt);
        sexColl.setTextSize(12);
        center.addView(sexColl, new LinearLayout.LayoutParams(wrap, wrap));
        TextView likeTip = new TextView(context);
        likeTip.setId(R.id.like_tip_text);
        likeTip.setText(R.string.like_title);
        likeTip.setTextColor(Color.WHITE);
        // The like tip starts hidden.
        likeTip.setVisibility(View.GONE);
        center.addView(likeTip, new LinearLayout.LayoutParams(wrap, wrap));
        card.addView(center, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));

        // Both bottom buttons are 56 dp square, set 24 dp in from their bottom corner.
        int buttonSize = DisplayUtils.dpToPxDefault(56);
        int margin = DisplayUtils.dpToPxDefault(24);
        LikeButton like = new LikeButton(context);
        like.setId(R.id.favorites_img);
        FrameLayout.LayoutParams likeParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.START);
        likeParams.setMargins(margin, 0, 0, margin);
        card.addView(like, likeParams);
        ImageView msg = new ImageView(context);
        msg.setId(R.id.msg_img);
        msg.setImageResource(R.drawable.action_chat_png);
        FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.END);
        msgParams.setMargins(0, 0, margin, margin);
        card.addView(msg, msgParams);
        return card;
    }
}
