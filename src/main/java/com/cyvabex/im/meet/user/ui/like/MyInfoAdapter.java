/*
 * Displays one user's meet profile as a single RecyclerView list: a profile header row, an "add"
 * row that appears only on the signed-in user's own profile, that user's bottle posts in list
 * order, and a trailing row that shows a load-more spinner or an empty-state notice. The host
 * activity feeds rows in through setBuddy, addBeans, clearBeans and removeBean, and each of them
 * triggers a full redraw. The adapter holds a few flags and reads them in getItemCount and
 * getItemViewType: which bottles are loaded, whether a first page has arrived, whether more pages
 * remain, edit mode and the current selection. From inside the rows it calls back into the
 * activity to start screens, show or hide the selection, and refresh the list after a retried
 * publish succeeds.
 */
package com.cyvabex.im.meet.user.ui.like;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.LikeButton.LikeButton;
import com.cyvabex.im.base.views.LikeButton.LikeListener;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle2.MeetServerManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.constellation.Constellation;
import com.cyvabex.im.meet.user.ui.MLikeActivity;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.meet.user.ui.MUserEditActivity;
import com.cyvabex.im.meet.user.ui.view.BottleView;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Row layout depends on whether the shown buddy is the signed-in account (buddy uid equals
 * AccountManager3's uuid). On your own profile, bottles start at position 2, after the header and
 * the add row. On anyone else's profile they start at position 1. getItemCount, getItemViewType
 * and onBindViewHolder must keep this offset the same, or bottles are skipped or bound out of
 * range.
 */
public class MyInfoAdapter extends RecyclerView.Adapter {
    private static final String TAG = MyInfoAdapter.class.getName();
    /**
     * Held weakly so that rows and click listeners that outlive the screen do not keep the
     * activity alive. Every use checks get() for null first.
     */
    private WeakReference<MMyInfoActivity> activityRef;
    private LayoutInflater inflater;
    private MUserBuddy buddy;
    private List<MeetBean> beans = new ArrayList<>();
    /**
     * The bottle highlighted by a long press in edit mode. Rows compare it by bottleId rather than
     * by identity.
     */
    private MeetBean selectedBean;
    /**
     * Read by the long-press listener when the press happens, so a change takes effect without a
     * rebind.
     */
    private boolean editable = false;
    /**
     * Separates "nothing fetched yet" (the trailing row is the load-more spinner) from "fetched
     * and empty" (the no-content row is shown).
     */
    private boolean loaded = false;
    /**
     * Only decides whether the load-more row shows its progress bar. The row itself is always
     * present whenever a buddy is set.
     */
    private boolean hasMore = false;

    public MyInfoAdapter(MMyInfoActivity activity) {
        activityRef = new WeakReference<>(activity);
        inflater = LayoutInflater.from(activity);
    }

    public void setBuddy(MUserBuddy buddy) {
        this.buddy = buddy;
        notifyDataSetChanged();
    }

    /**
     * Appends one page of bottles. It marks the list as loaded even for a null or empty page, so
     * an empty first page switches the layout to the no-content row. Duplicates are not filtered
     * out.
     */
    public void addBeans(List<MeetBean> beans, boolean hasMore) {
        loaded = true;
        this.hasMore = hasMore;
        if (beans == null || beans.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        this.beans.addAll(beans);
        notifyDataSetChanged();
    }

    /**
     * Hides the spinner in the trailing row without changing loaded or the bottles.
     */
    public void stopLoadMore() {
        hasMore = false;
        notifyDataSetChanged();
    }

    /**
     * Resets to the unloaded state, so the trailing row shows as load-more until the next
     * addBeans.
     */
    public void clearBeans() {
        loaded = false;
        this.hasMore = false;
        this.beans.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every entry whose bottleId matches, not only the first one. It goes through the
     * iterator so that removing during the loop does not throw ConcurrentModificationException.
     */
    public void removeBean(MeetBean bean) {
        if (bean == null) {
            return;
        }
        Iterator<MeetBean> it = beans.iterator();
        while (it.hasNext()) {
            MeetBean next = it.next();
            if (bean.bottleId == next.bottleId) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the highlight. The activity's own selection UI is not hidden here, unlike on a second
     * long press.
     */
    public void clearSelection() {
        selectedBean = null;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, because the flag is only consulted when a long press happens.
     */
    public void setEditMode(boolean editMode) {
        this.editable = editMode;
    }

    // View types: 1001 buddy header, 1002 add, 1003 bottle, 1004 no content, 1005 load more
    @Override
    public int getItemViewType(int position) {
        // Each branch below sets a type in 1001–1005, so the starting 0 is never returned. For
        // example, on another user's profile with 2 bottles the count is 4: position 0 is 1001,
        // positions 1 and 2 are 1003, and position 3 is the last row, so it is 1005.
        int type = 0;
        if (position == 0) {
            type = 1001;
        } else if (position == 1) {
            // On your own profile position 1 is always the add row, whatever the load state.
            if (buddy != null && buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                type = 1002;
            } else if (!beans.isEmpty() || !loaded) {
                // Not loaded and no bottles means position 1 is the last row on another user's
                // profile (count 2), so it becomes the load-more row.
                if (beans.isEmpty()) {
                    type = 1005;
                } else {
                    type = 1003;
                }
            } else {
                type = 1004;
            }
        } else if (position == 2) {
            // When the list is short, the trailing row can sit at position 2. Examples: own
            // profile not yet loaded (count 3), or another user with no bottles once loaded (count
            // 3).
            if (position == getItemCount() - 1) {
                type = 1005;
            } else {
                // Own profile loaded with no bottles has count 4, so position 2 is the no-content
                // row and position 3 the load-more row.
                if (beans.isEmpty() && loaded) {
                    type = 1004;
                } else {
                    type = 1003;
                }
            }
        } else {
            if (position == getItemCount() - 1) {
                type = 1005;
            } else {
                type = 1003;
            }
        }
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each type that getItemViewType produces has a case here.
        switch (viewType) {
            case 1001:
                return new BuddyViewHolder(inflater.inflate(R.layout.m_user_info_buddy, parent, false));
            case 1002:
                return new AddViewHolder(inflater.inflate(R.layout.m_user_info_add, parent, false));
            case 1003:
                return new BottleViewHolder(inflater.inflate(R.layout.m_user_info_bottle, parent, false));
            case 1004:
                return new NoContentViewHolder(inflater.inflate(R.layout.m_user_no_content, parent, false));
            case 1005:
                return new MoreViewHolder(inflater.inflate(R.layout.m_user_info_more, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BuddyViewHolder) {
            bindBuddy((BuddyViewHolder) holder);
        } else if (holder instanceof AddViewHolder) {
            AddViewHolder addViewHolder = (AddViewHolder) holder;
            // A new listener is set on every bind, so a recycled holder never keeps a stale one.
            addViewHolder.addView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    ARouter.getInstance().build("/cyvabex_frienduim/meet_publish").withString("tag", "【MMyInfoActivity】").navigation();
                }
            });
        } else if (holder instanceof BottleViewHolder) {
            BottleViewHolder bottleViewHolder = (BottleViewHolder) holder;
            MeetBean currentBean;
            MeetBean previousBean;
            // Maps the adapter position to a bottle index using the same offset as getItemCount.
            // The previous bottle is the row drawn just above, and bindBottle uses it to decide
            // whether to repeat the year and date headers. Indexes out of range become null: a
            // null current skips binding, and a null previous means the first bottle.
            if (buddy != null && buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                int beanIndex = position - 2;
                int previousIndex = position - 3;
                currentBean = (beanIndex >= 0 && beanIndex < beans.size()) ? beans.get(beanIndex) : null;
                previousBean = (previousIndex >= 0 && previousIndex < beans.size()) ? beans.get(previousIndex) : null;
            } else {
                int beanIndex = position - 1;
                int previousIndex = position - 2;
                currentBean = (beanIndex >= 0 && beanIndex < beans.size()) ? beans.get(beanIndex) : null;
                previousBean = (previousIndex >= 0 && previousIndex < beans.size()) ? beans.get(previousIndex) : null;
            }
            bindBottle(bottleViewHolder, currentBean, previousBean);
        } else if (holder instanceof NoContentViewHolder) {
            NoContentViewHolder noContentViewHolder = (NoContentViewHolder) holder;
            // The empty state is stamped with the current year and locale-formatted date, not with
            // any bottle's time.
            Calendar calendar = Calendar.getInstance();
            long utc = System.currentTimeMillis();
            calendar.setTimeInMillis(utc);
            int year = calendar.get(Calendar.YEAR);
            noContentViewHolder.year.setText(year + "");
            String date = DateFormatUtils.formatByLocale(utc);
            noContentViewHolder.date.setText(date);
        } else if (holder instanceof MoreViewHolder) {
            MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
            if (hasMore) {
                moreViewHolder.progress.setVisibility(View.VISIBLE);
            } else {
                moreViewHolder.progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Own profile: header + add + bottles + trailing row, or exactly 4 (header, add,
        // no-content, more) once loaded with no bottles. Other users: header + bottles + trailing
        // row, or 3 (header, no-content, more). Without a buddy only the header is counted, and
        // bindBuddy leaves it unbound.
        if (buddy != null) {
            if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                if (loaded && beans.isEmpty()) {
                    return 4;
                } else {
                    return beans.size() + 2 + 1;
                }
            } else {
                if (loaded && beans.isEmpty()) {
                    return 3;
                } else {
                    return beans.size() + 2;
                }
            }
        }
        return 1;
    }

    private void bindBuddy(BuddyViewHolder holder) {
        if (buddy == null || holder == null) {
            return;
        }
        // With no avatar URL, a default picture is chosen by gender: 2 gets the female image and
        // any other value gets the male one. The avatar click handler below uses the same rule, so
        // the full-screen viewer opens what the row shows.
        if (TextUtils.isEmpty(buddy.getAvatar())) {
            if (buddy.getGender() == 2) {
                FrescoUtils.setAvatarResource(R.drawable.m_avatar_female, holder.avatar);
            } else {
                FrescoUtils.setAvatarResource(R.drawable.m_avatar_male, holder.avatar);
            }
        } else {
            FrescoUtils.loadAvatarUrl(buddy.getAvatar(), holder.avatar);
        }
        EmojiUtils.setEmojiText(buddy.getNickname(), holder.name);
        if (buddy.getGender() == 2) {
            holder.gender.setImageResource(R.drawable.meet_woman);
            holder.genderLayout.setBackgroundResource(R.drawable.meet_sex_colp_bg);
            holder.star.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_pink));
        } else {
            holder.gender.setImageResource(R.drawable.meet_man);
            holder.genderLayout.setBackgroundResource(R.drawable.meet_sex_mancolp_bg);
            holder.star.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_blue));
        }
        // The zodiac sign name comes from the birthday and is prefixed with a bullet. Its color
        // was set above by gender.
        holder.star.setText("• " + Constellation.getSignName(buddy.getBirthday()));
        // On your own profile the bio row always shows, with a faded hint when the note is empty,
        // and tapping it opens the edit screen. On another profile the row is hidden when the note
        // is empty.
        if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
            holder.bioLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(buddy.getNote())) {
                holder.bio.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.black_20_transparent));
                holder.bio.setText(R.string.bio_set_tip);
            } else {
                holder.bio.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_212121));
                EmojiUtils.setEmojiText(buddy.getNote(), holder.bio);
            }
        } else {
            if (TextUtils.isEmpty(buddy.getNote())) {
                holder.bioLayout.setVisibility(View.GONE);
            } else {
                holder.bioLayout.setVisibility(View.VISIBLE);
                holder.bio.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_212121));
                EmojiUtils.setEmojiText(buddy.getNote(), holder.bio);
            }
        }
        // Total like and listener counts are shown only on your own profile. The bottle like
        // handlers update this count locally and then refresh row 0.
        if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.like.setText(buddy.getLikeCount() + "");
            holder.listener.setText(buddy.getListenerCount() + "");
        } else {
            holder.likeLayout.setVisibility(View.GONE);
        }

        // The like counter stored in user preferences is shown only when it is positive and only
        // on your own profile.
        int likeCount = PreferenceUtils.getUserInt("key_user_m_read_like_count", 0);
        if (likeCount > 0 && buddy.getUid() == AccountManager3.getInstance().getUuid()) {
            holder.likeCount.setText(likeCount + " " + AppEnv.getAppContext().getString(R.string.how_many_likes));
            holder.myInfoLike.setVisibility(View.VISIBLE);
        } else {
            holder.myInfoLike.setVisibility(View.GONE);
        }

        // One listener instance serves both the like banner and the like-count area, and both open
        // the like list screen.
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (activityRef != null && activityRef.get() != null) {
                    Intent intent = new Intent(activityRef.get(), MLikeActivity.class);
                    activityRef.get().startActivity(intent);
                }
            }
        };
        holder.myInfoLike.setOnClickListener(listener);
        holder.likeClickLayout.setOnClickListener(listener);

        holder.avatar.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (activityRef != null && activityRef.get() != null) {
                    // buddy is read when the click happens, not when the row is bound, so the
                    // viewer follows any setBuddy made since.
                    if (TextUtils.isEmpty(buddy.getAvatar())) {
                        if (buddy.getGender() == 2) {
                            ViewImageActivity.startWithResource(activityRef.get(), holder.avatar, R.drawable.m_avatar_female);
                        } else {
                            ViewImageActivity.startWithResource(activityRef.get(), holder.avatar, R.drawable.m_avatar_male);
                        }
                    } else {
                        ViewImageActivity.startWithUrl(activityRef.get(), holder.avatar, buddy.getAvatar());
                    }
                }
            }
        });

        holder.bioLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (activityRef != null && activityRef.get() != null) {
                    // Tapping the bio opens the editor only for the signed-in user. On other
                    // profiles the click does nothing.
                    if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                        Intent intent = new Intent(activityRef.get(), MUserEditActivity.class);
                        activityRef.get().startActivity(intent);
                    }
                }
            }
        });
    }

    private void bindBottle(BottleViewHolder holder, MeetBean current, MeetBean previous) {
        if (holder == null || current == null) {
            return;
        }
        // One Calendar is reused, first for the current bottle's time and then for the previous
        // bottle's. MONTH is zero-based, so 1 is added, although only equality is compared.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(current.time);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        boolean showYear = false;
        boolean showDate = false;
        // Headers group bottles by day. Another bottle on the same day of the same year hides both
        // the year and the date. A different day in the same year shows only the date. A different
        // year shows both. The first bottle shows both.
        if (previous != null) {
            calendar.setTimeInMillis(previous.time);
            int previousYear = calendar.get(Calendar.YEAR);
            int previousMonth = calendar.get(Calendar.MONTH) + 1;
            int previousDay = calendar.get(Calendar.DAY_OF_MONTH);
            if (currentYear == previousYear) {
                if (currentMonth == previousMonth && currentDay == previousDay) {
                    showDate = false;
                } else {
                    showDate = true;
                }
            } else {
                showDate = true;
                showYear = true;
            }
        } else {
            showYear = true;
            showDate = true;
        }
        if (showYear) {
            holder.year.setVisibility(View.VISIBLE);
            holder.year.setText(currentYear + "");
        } else {
            holder.year.setVisibility(View.GONE);
        }
        if (showDate) {
            holder.date.setVisibility(View.VISIBLE);
            String date = DateFormatUtils.formatByLocale(current.time);
            holder.date.setText(date);
        } else {
            holder.date.setVisibility(View.GONE);
        }
        // status: 0 published, 1 failed, 2 retrying
        boolean alive = current.status != 0;
        holder.bottle.bind(current, alive);

        FriendiumLog.debug("retryTest  status = " + current.status);
        // A bottle that is not published shows the retry icon. If an upload is running the icon
        // spins and the failure label is hidden; otherwise it stays still next to the label. Likes
        // and counts are hidden until the bottle is published.
        if (current.status != 0) {
            boolean isUploading = MeetServerManager.INSTANCE.isPublishing();
            FriendiumLog.debug("retryTest  isUploading = " + isUploading);
            if (isUploading) {
                holder.retry.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.m_retry_rotate);
                holder.retry.startAnimation(operatingAnim);

                holder.fail.setVisibility(View.GONE);
            } else {
                holder.retry.setVisibility(View.VISIBLE);
                holder.retry.clearAnimation();

                holder.fail.setVisibility(View.VISIBLE);
            }
            holder.like.setVisibility(View.GONE);
            holder.count.setVisibility(View.GONE);
        } else {
            holder.retry.setVisibility(View.GONE);
            holder.fail.setVisibility(View.GONE);
            holder.like.setVisibility(View.VISIBLE);
            // On a published bottle the like button shows for everyone, but the per-bottle count
            // shows only to the owner.
            if (buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                holder.count.setVisibility(View.VISIBLE);
            } else {
                holder.count.setVisibility(View.GONE);
            }
        }
        // Set before the listener is attached, so setting the liked state is not answered by the
        // listener of this bind.
        holder.like.setLiked(current.liked == 1);
        holder.count.setText(current.likeCount + "");
        holder.like.setOnLikeListener(new LikeListener() {
            @Override
            public void onLiked(LikeButton likeButton) {
                // The bean, its count label and the request are updated optimistically, with no
                // rollback if likeAsync fails. On your own profile the header total is kept in
                // step and only row 0 is redrawn.
                current.liked = 1;
                current.likeCount++;
                holder.count.setText(current.likeCount + "");
                MUserPbHelper.likeAsync(current.bottleId, current.userId, true);
                if (buddy != null && buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                    buddy.setLikeCount(buddy.getLikeCount() + 1);
                    notifyItemChanged(0);
                }
            }

            @Override
            public void onUnliked(LikeButton likeButton) {
                // The exact reverse of onLiked. Nothing stops likeCount from going below zero.
                current.liked = 0;
                current.likeCount--;
                holder.count.setText(current.likeCount + "");
                MUserPbHelper.likeAsync(current.bottleId, current.userId, false);
                if (buddy != null && buddy.getUid() == AccountManager3.getInstance().getUuid()) {
                    buddy.setLikeCount(buddy.getLikeCount() - 1);
                    notifyItemChanged(0);
                }
            }
        });
        // Long press works only in edit mode. Pressing the selected bottle again clears the
        // selection and hides the activity's selection UI; pressing another bottle moves the
        // selection. Outside edit mode it returns false, so the press is not consumed.
        View.OnLongClickListener l = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (editable) {
                    if (selectedBean != null && selectedBean.bottleId == current.bottleId) {
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().hideSelected();
                        }
                        selectedBean = null;
                        notifyDataSetChanged();
                    } else {
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().showSelected(current);
                        }
                        selectedBean = current;
                        notifyDataSetChanged();
                    }
                    return true;
                }
                return false;
            }
        };
        // The listener is attached to both the row and the inner bottle view, so a long press on
        // either one selects the bottle.
        holder.itemView.setOnLongClickListener(l);
        holder.bottle.setOnLongClickListener(l);
        if (selectedBean != null && selectedBean.bottleId == current.bottleId) {
            holder.bottleLayout.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.black_5_transparent));
        } else {
            holder.bottleLayout.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
        }

        holder.retry.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Offline, only a toast is shown and the status is left as it is. Online, the
                // callback is registered before uploadAndPublish starts, so a quick result is not
                // missed. Status 2 and the spinning icon show at once, and notifyDataSetChanged
                // rebinds with the new status.
                if (HostResolver.isOnline()) {
                    registerRetryCallback(current);
                    MeetServerManager.INSTANCE.uploadAndPublish(current);
                    current.status = 2;
                    Animation operatingAnim = AnimationUtils.loadAnimation(AppEnv.getAppContext(), R.anim.m_retry_rotate);
                    holder.retry.startAnimation(operatingAnim);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.showShortToast(R.string.sticker_no_network);
                }
            }
        });
    }

    /**
     * Registered when this bean's retry starts, so the result updates this bean. what == 0 marks
     * it published; any other value marks it failed. The refresh, toast and notify are posted
     * through the app handler rather than run inside the callback.
     */
    private void registerRetryCallback(final MeetBean current) {
        MeetServerManager.INSTANCE.setPendingCallback(new MessageCallback() {
            @Override
            public void callBack(@NotNull Message message) {
                FriendiumLog.debug("retryTest  callBack = " + message.what);
                if (message.what == 0) {
                    // Status is changed on whatever thread delivers the callback. The UI work
                    // after it waits for the posted runnable.
                    current.status = 0;
                } else {
                    current.status = 1;
                }
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // On success the activity reloads its data. On failure the status, set to
                        // 1 above, lets the rebind show the failure label again.
                        if (message.what == 0) {
                            if (activityRef != null && activityRef.get() != null) {
                                activityRef.get().refresh();
                            }
                        } else {
                            ToastUtils.showShortToast(R.string.handle_failure);
                        }
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Holds references to the header's views, looked up once when the row is inflated, so that
     * bindBuddy does not search the view tree again.
     */
    private static class BuddyViewHolder extends RecyclerView.ViewHolder {
        private MLDraweeView avatar;
        private TextView name;
        private ImageView gender;
        private TextView star;
        private TextView bio;
        private TextView like;
        private TextView likeTip;
        private TextView listener;
        private TextView likeCount;
        private View bioLayout;
        private View likeLayout;
        private View genderLayout;
        private View myInfoLike;
        private View likeClickLayout;

        public BuddyViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            gender = itemView.findViewById(R.id.gender);
            star = itemView.findViewById(R.id.star);
            bio = itemView.findViewById(R.id.bio);
            like = itemView.findViewById(R.id.like);
            likeTip = itemView.findViewById(R.id.like_tip);
            listener = itemView.findViewById(R.id.listener);

            likeCount = itemView.findViewById(R.id.my_info_like_count);
            bioLayout = itemView.findViewById(R.id.bio_layout);
            likeLayout = itemView.findViewById(R.id.like_layout);
            genderLayout = itemView.findViewById(R.id.gender_layout);
            myInfoLike = itemView.findViewById(R.id.my_info_like);
            likeClickLayout = itemView.findViewById(R.id.like_click_layout);
        }
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder {
        private ImageView addView;

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            addView = itemView.findViewById(R.id.add);
        }
    }

    /**
     * Holds references to one bottle row's views. bindBottle toggles the year and date headers,
     * retry icon, failure label, like button and count individually, and tints bottleLayout when
     * the row is the selected bottle.
     */
    private static class BottleViewHolder extends RecyclerView.ViewHolder {
        private TextView year;
        private TextView date;
        private BottleView bottle;
        private ImageView retry;
        private TextView fail;
        private LikeButton like;
        private TextView count;
        private View bottleLayout;

        public BottleViewHolder(@NonNull View itemView) {
            super(itemView);
            year = itemView.findViewById(R.id.year);
            date = itemView.findViewById(R.id.date);
            bottle = itemView.findViewById(R.id.bottle);
            retry = itemView.findViewById(R.id.retry);
            fail = itemView.findViewById(R.id.fail);
            like = itemView.findViewById(R.id.like);
            count = itemView.findViewById(R.id.count);
            bottleLayout = itemView.findViewById(R.id.bottle_layout);
        }
    }

    /**
     * Holds the empty-state row's year and date labels, which are filled with the current time.
     */
    private static class NoContentViewHolder extends RecyclerView.ViewHolder {
        private TextView year;
        private TextView date;

        public NoContentViewHolder(@NonNull View itemView) {
            super(itemView);
            year = itemView.findViewById(R.id.m_no_content_year);
            date = itemView.findViewById(R.id.m_no_content_date);
        }
    }

    /**
     * Holds the trailing row's progress bar. The row itself is always present, and
     * onBindViewHolder shows the bar only while hasMore is true.
     */
    private static class MoreViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress;

        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.more_progress);
        }
    }
}
