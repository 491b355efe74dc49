/*
 * The Meet home screen loads pages of voice bottles through BottlePresenter and shows them as
 * full-width cards in a horizontal list that snaps one card at a time. The presenter answers
 * through the BottleCallbacks methods, chiefly onListLoaded. When a scroll settles, showCard moves
 * playback to the snapped card and asks for the next page near the end of the list. The loading
 * and hasMore flags are shared by onClickNext, showCard and onListLoaded, so only one fetch runs
 * at a time. Likes and reports from the cards go to the presenter, and EventBus events refresh the
 * message badge and the avatar.
 */
package com.cyvabex.im.meet.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.meet.activity.MeetConverListActivity;
import com.cyvabex.im.meet.adapter.MeetListAdapter;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle.BottlePresenter;
import com.cyvabex.im.meet.bottle.callback.BottleCallbacks;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.card.MeetCardHolder;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import com.cyvabex.im.meet.view.RadarView;
import com.cyvabex.im.meet.view.TextCarouselView;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Meet home: the radar searches for voice bottles of other anonymous users and shows them as
 * cards, one a page; the card in front plays its voice. From here: the anonymous inbox, my
 * anonymous home, and (without a profile) creating one.
 */
@Route(path = "/cyvabex_frienduim/meet_index")
public class MeetActivity extends BaseActivity implements BottleCallbacks.Callback, MeetListAdapter.CardListener {

    private static final int PAGE_SIZE = 20;
    private static final int REPORT_REASON = 1;

    /**
     * These views are null-checked before use wherever the code touches them (avatar, radar,
     * badges), so screens without them still work.
     */
    public View mLayoutTitle;
    public View mBtnExit;
    public View mSkyParticleView;
    public TextCarouselView mTxtTips;
    public RadarView mRadarView;
    public View mViewAvatarBg;
    public MLDraweeView mImgAvatar;
    public ImageView mImgWave;
    public TextView mTxtWave;
    public View mImgRadar;
    public TextView mTxtMsgUnread;
    public TextView mTxtLikeUnread;
    public View mImgNotify;
    public View mImgUserHome;

    private RecyclerView mCardList;
    private LinearLayoutManager layoutManager;
    private PagerSnapHelper snapHelper;
    private MeetListAdapter cardAdapter;
    private BottlePresenter presenter;
    /**
     * Set before each fetchList call and cleared in onListLoaded, success or not, so a failed page
     * can be asked for again.
     */
    private boolean loading;
    /**
     * Becomes false once a page comes back with fewer than PAGE_SIZE bottles, which stops the
     * paging in showCard until onClickNext resets it.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, which pairs with the two @Subscribe
        // methods below.
        EventBus.getDefault().register(this);
        // no anonymous profile yet: create one first, then record a bottle
        if (!MeetUserManager.getInstance().hasSelfBuddy()) {
            MUserCreateActivity.start(this, true);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_meet);
    }

    @Override
    protected void initData() {
        presenter = new BottlePresenter(this);
        cardAdapter = new MeetListAdapter(this);
        mCardList = findViewById(R.id.meet_card_list);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mCardList.setLayoutManager(layoutManager);
        mCardList.setAdapter(cardAdapter);
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(mCardList);
        // Kept hidden until onListLoaded receives a non-empty first page.
        mCardList.setVisibility(View.GONE);
        presenter.fetchNewMsgLimit();
    }

    @Override
    protected void initListeners() {
        // This uses mCardList, layoutManager and snapHelper, so initData must run first.
        mCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Once scrolling stops, the view the PagerSnapHelper snapped to decides which
                    // card is in front.
                    View front = snapHelper.findSnapView(layoutManager);
                    if (front != null) {
                        showCard(layoutManager.getPosition(front));
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMyAvatar();
        updateUnread();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the voice when the screen is no longer visible.
        AudioPlayer.instance.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The presenter is null if initData never ran.
        if (presenter != null) {
            presenter.dispose();
        }
    }

    private void updateMyAvatar() {
        if (mImgAvatar == null) {
            return;
        }
        MUserBuddy me = MeetUserManager.getInstance().getCachedBuddy(AccountManager3.getInstance().getUuid());
        if (me != null && !TextUtils.isEmpty(me.getAvatar())) {
            FrescoUtils.loadUrl(me.getAvatar(), mImgAvatar);
        } else {
            // Used with no cached profile or an empty avatar URL: gender 2 gets the female
            // placeholder, and anything else, including a missing profile, gets the male one.
            mImgAvatar.setImageResource(me != null && me.getGender() == 2 ? R.drawable.m_avatar_female : R.drawable.m_avatar_male);
        }
    }

    private void updateUnread() {
        int unread = 0;
        for (Integer count : MeetChatManager.getInstance().unreadCounts.values()) {
            // Sums the unread counts of every anonymous chat, counting a null entry as 0.
            unread += count == null ? 0 : count;
        }
        showCount(mTxtMsgUnread, unread);
        showCount(mTxtLikeUnread, PreferenceUtils.getUserInt("key_user_m_read_like_count", 0));
    }

    private static void showCount(TextView view, int count) {
        if (view == null) {
            return;
        }
        // For example, 150 shows "99+"; 0 or a negative count hides the badge.
        view.setText(count > 99 ? "99+" : String.valueOf(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The card at position comes to the front: the previous one stops, this one plays.
     */
    private void showCard(int position) {
        // getExtraHeight() serves as the position of the card now in front; if it equals position
        // and expandedIds holds it, nothing is done.
        int current = cardAdapter.getExtraHeight();
        if (position == current && cardAdapter.expandedIds.contains(position)) {
            return;
        }
        MeetCardHolder previous = (MeetCardHolder) mCardList.findViewHolderForAdapterPosition(current);
        if (previous != null && position != current) {
            previous.stopBubbleAnimation(true, false);
        }
        cardAdapter.setCurrent(position);
        MeetCardHolder holder = (MeetCardHolder) mCardList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.startBubbleCloud();
        }
        // Prefetch: with 20 cards loaded, reaching position 18 asks for the page at offset 20.
        if (hasMore && !loading && position >= cardAdapter.getItemCount() - 2) {
            loading = true;
            presenter.fetchList(cardAdapter.getItemCount(), PAGE_SIZE, 0, false);
        }
    }

    public void onClickExit() {
        finish();
    }

    /**
     * Searches: the radar sweeps while the first page of bottles loads.
     */
    public void onClickNext() {
        if (loading) {
            return;
        }
        // Forces a fresh search: the first page is fetched again from offset 0 and hasMore is
        // re-armed.
        loading = true;
        hasMore = true;
        if (mRadarView != null) {
            mRadarView.setVisibility(View.VISIBLE);
        }
        presenter.fetchList(0, PAGE_SIZE, 0, true);
    }

    public void onClickNotify() {
        MeetConverListActivity.start(this);
    }

    public void onClickUserHome() {
        if (MeetUserManager.getInstance().hasSelfBuddy()) {
            MMyInfoActivity.start(this, AccountManager3.getInstance().getUuid());
        } else {
            MUserCreateActivity.start(this, false);
        }
    }

    @Override
    public void onListLoaded(boolean success, List<MeetBean> list, boolean isFirstPage) {
        loading = false;
        if (!success) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        FriendiumLog.debug("[MeetActivity] bottles loaded: " + list.size() + " first:" + isFirstPage);
        // A full page of 20 means more may follow; 19 or fewer ends the paging.
        hasMore = list.size() >= PAGE_SIZE;
        if (isFirstPage) {
            cardAdapter.setItems(list);
            boolean empty = list.isEmpty();
            mCardList.setVisibility(empty ? View.GONE : View.VISIBLE);
            if (mRadarView != null) {
                // An empty first page leaves the radar showing instead of the cards.
                mRadarView.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
            if (!empty) {
                mCardList.scrollToPosition(0);
                // Posted so it runs after the list has laid out the new items, when the holder at
                // position 0 can be found and start playing.
                mCardList.post(new Runnable() {
                    @Override
                    public void run() {
                        showCard(0);
                    }
                });
            }
        } else {
            // Later pages only append, so the front card and its playback are kept.
            cardAdapter.addItems(list);
        }
    }

    @Override
    public void onLiked(boolean isOkay, int code, long userId, long bottleId, int oprType) {
        // the card shows the new state at once; a failed request puts the old one back
        int liked = (oprType == 1) == isOkay ? 1 : 0;
        // Every loaded copy of that user's bottle is updated; only cards whose holders are bound
        // get a visible refresh.
        for (int i = 0; i < cardAdapter.getItemCount(); i++) {
            MeetBean bean = cardAdapter.getItem(i);
            if (bean.userId == userId && bean.bottleId == bottleId) {
                bean.liked = liked;
                MeetCardHolder holder = (MeetCardHolder) mCardList.findViewHolderForAdapterPosition(i);
                if (holder != null) {
                    holder.updateLikeIfMatch(userId, bottleId, liked);
                }
            }
        }
        if (!isOkay) {
            ToastUtils.showShortToast(R.string.handle_failure);
        }
    }

    @Override
    public void onReported(boolean isOkay, int code) {
        ToastUtils.showShortToast(isOkay ? R.string.report_successfully : R.string.handle_failure);
    }

    @Override
    public void onMsgLimit(int msgLimit) {
    }

    @Override
    public void onMeetEvent(long myUid, long userId, long bottleId, int oprType) {
        // The card's like or unlike goes to the server here; the result comes back in onLiked.
        presenter.giveLike(myUid, userId, bottleId, oprType);
    }

    @Override
    public void onCardClick(View anchor, final long userId, final long bottleId) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(Menu.NONE, R.id.m_user_info_report, Menu.NONE, R.string.report);
        // The menu has one item, so any click reports the bottle with reason REPORT_REASON;
        // onReported shows the outcome.
        menu.setOnMenuItemClickListener(item -> {
            presenter.reportBottle(AccountManager3.getInstance().getUuid(), userId, bottleId, REPORT_REASON);
            return true;
        });
        menu.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TypeEvent event) {
        // The event's type is shown as the unread message count.
        showCount(mTxtMsgUnread, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MeetEvent event) {
        // Any MeetEvent reloads the avatar, so a newly created profile shows at once.
        updateMyAvatar();
    }
}
