/*
 * Shows a paged list of users who liked the current user's voice in a RecyclerView, followed by a
 * single footer row whose progress spinner signals that more pages may come. Callers push pages
 * through addLikes and can hide the spinner with resetHasMore; both trigger a full refresh.
 * getItemCount reports one row more than the user count, so getItemViewType sends the last
 * position to the footer and every earlier one to a user row filled by bindItem. Tapping a row's
 * name area opens that user's profile screen.
 */
package com.cyvabex.im.meet.user.ui.like;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.user.bean.LikeUser;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.meet.user.ui.view.BottleView;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

import java.util.ArrayList;
import java.util.List;

public class LikeAdapter extends RecyclerView.Adapter {

    private Context context;

    private LayoutInflater inflater;

    private List<LikeUser> likes = new ArrayList<>();

    /**
     * Reflects only the size of the most recent page and controls nothing but the footer spinner.
     */
    private boolean hasMore = false;

    private static final int TYPE_ITEM = 1001;

    private static final int TYPE_MORE = 1002;

    public LikeAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null page leaves both the list and hasMore unchanged. For example, offset 0 with 20 users
     * clears the list, stores 20 and shows the spinner; a later page of 7 at any nonzero offset
     * appends to 27 and hides it, since offset is only compared with 0.
     */
    public void addLikes(int offset, List<LikeUser> data) {
        if (data == null)
            return;
        // A full page of 20 means more may follow
        hasMore = data.size() == 20;
        if (offset == 0)
            likes.clear();
        likes.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Hides the footer spinner while keeping every loaded user.
     */
    public void resetHasMore() {
        hasMore = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the "load more" footer
        if (position == getItemCount() - 1)
            return TYPE_MORE;
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only returns the two types handled below, so the switch always assigns a
        // holder.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_ITEM:
                viewHolder = new ItemViewHolder(inflater.inflate(R.layout.m_user_like_item, parent,
                        false));
                break;
            case TYPE_MORE:
                viewHolder = new MoreViewHolder(inflater.inflate(R.layout.m_user_like_more,
                        parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if (position >=0 && position < likes.size())
                bindItem(itemViewHolder, likes.get(position));
        } else if (holder instanceof MoreViewHolder) {
            ((MoreViewHolder) holder).progressBar.setVisibility(hasMore? View.VISIBLE: View.GONE);
        }
    }

    /**
     * With no users the count is 1, and the footer is the only row shown.
     */
    @Override
    public int getItemCount() {
        return likes.size() + 1;
    }

    /**
     * Looks up the row's child views once per inflated layout, so bindItem can fill them on each
     * reuse without searching again.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MLDraweeView avatar;
        public TextView name;
        public ImageView gender;
        public TextView likeText;
        public BottleView bottle;
        public TextView time;
        public View nameLayout;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            gender = itemView.findViewById(R.id.gender);
            likeText = itemView.findViewById(R.id.like_txt);
            bottle = itemView.findViewById(R.id.bottle);
            time = itemView.findViewById(R.id.time);
            nameLayout = itemView.findViewById(R.id.name_layout);
        }
    }

    private static class MoreViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;
        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.more_progress);
        }
    }

    /**
     * Every view is set on each call because holders are recycled; skipping one would leave the
     * previous user's avatar, badge or text in the row.
     */
    private void bindItem(ItemViewHolder holder, LikeUser user) {
        if (holder == null || user == null)
            return;
        // With an empty avatar, a bundled drawable is used, and an age (gender) value of 2 picks
        // the female one.
        if (TextUtils.isEmpty(user.getAvatar())) {
            if (user.getAge() == 2) {
                FrescoUtils.setResourceImage(R.drawable.m_avatar_female, holder.avatar);
            }else{
                FrescoUtils.setResourceImage(R.drawable.m_avatar_male, holder.avatar);
            }
        } else {
            FrescoUtils.loadUrl(user.getAvatar(), holder.avatar);
        }
        EmojiUtils.setEmojiText(user.getName(), holder.name);
        // The same age value of 2 selects the female badge and background, and any other value
        // shows the male ones.
        if (user.getAge() == 2) {
            holder.gender.setBackgroundResource(R.drawable.meet_sex_colp_bg);
            holder.gender.setImageResource(R.drawable.meet_woman);
        }else{
            holder.gender.setBackgroundResource(R.drawable.meet_sex_mancolp_bg);
            holder.gender.setImageResource(R.drawable.meet_man);
        }
        // A selected entry means the like was mutual, so it gets the mutual message instead of the
        // plain one.
        if (user.isSelected())
            holder.likeText.setText(R.string.liked_your_voice_you_liked_each_other);
        else
            holder.likeText.setText(R.string.how_many_liked_your_voice);
        holder.bottle.bind(user.getMeetBean(), false);
        // The date is formatted with the application context from AppEnv rather than the adapter's
        // own context.
        holder.time.setText(DateFormatUtils.formatConversationDate(AppEnv.getAppContext(), user.getTimestamp(), false));
        // A fresh listener replaces the one from the row's earlier binding, so the click opens the
        // user now shown. The debounced base class receives the click and calls onSafeClick.
        holder.nameLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The context given to the constructor must be an Activity, or this cast throws a
                // ClassCastException when the name area is tapped.
                MMyInfoActivity.start((Activity) context, user.getUid());
            }
        });
    }
}
