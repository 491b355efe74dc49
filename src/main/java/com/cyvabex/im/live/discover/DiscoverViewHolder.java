/*
 * Binds one discover-feed entry to a card. The card shows the author header and bio, a title, a
 * picture or video thumbnail and a group link, plus like and share counters, with taps that open
 * the profile, image viewer, group chat or share sheet. bindData does the full binding and stores
 * the entry through setData. updateVideoState, autoLoadGif and hideGifPreview later read that
 * stored entry to refresh the video overlay or swap the still picture for an animated view. The
 * picture's "small"/"big" tag and the GIF view's URL tag are state shared with the static
 * showGifPreview, whose work may finish asynchronously.
 */
package com.cyvabex.im.live.discover;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.FileUtils2;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.UriLoadCallback;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.adapter.DiscoverAdapter;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.live.ui.square.DiscoverPresenter;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;

public class DiscoverViewHolder extends BaseViewHolder<DiscoverInfo> {
    /**
     * Process-wide set of entry ids whose GIF load already failed once and was re-posted; nothing
     * here removes ids, so each id gets at most one delayed retry while the process lives.
     */
    public static HashSet<Long> retryDiscoverIds = new HashSet<>();
    /**
     * Upper bound for the picture height, twice the screen's short side: on a 1080-pixel short
     * side, pictures stop at 2160 pixels tall.
     */
    public static int maxImageHeight = AppEnv.getScreenShortSide() * 2;
    private MLDraweeView headerImage;
    private MLDraweeView picImage;
    private GifImageView gifImage;
    private ImageView gifIcon;
    private MLDraweeView groupIcon;
    private TextView userName;
    private TextView bioText;
    private TextView descText;
    private TextView countText;
    private TextView groupNameText;
    private TextView groupMemberText;
    private TextView likeText;
    private TextView shareText;
    private View groupLayout;
    private View shareLayout;
    private View likeLayout;
    private View spaceView;
    private View headerLayout;
    private ImageView playIcon;
    private View playBg;
    private ImageView likeIcon;
    private View downLayout;
    private TextView videoSizeText;

    /**
     * Told the entry id and the new like state when the like area is tapped; may be null, which
     * the click handler checks.
     */
    private DiscoverAdapter.DiscoverActionListener likeListener;
    /**
     * Supplies the fragment that ViewImageActivity is started from; the picture and GIF click
     * handlers call it without a null check.
     */
    private DiscoverAdapter hostProvider;

    public DiscoverViewHolder(Context context, LayoutInflater inflater, ViewGroup parent, DiscoverAdapter.DiscoverActionListener likeListener, DiscoverAdapter hostProvider) {
        super(R.layout.holder_group_discover, context, inflater, parent);
        this.likeListener = likeListener;
        this.hostProvider = hostProvider;
    }

    //bio点击和头像点击
    private View.OnClickListener userInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // data is the entry stored by setData in bindData, so a tap before the first bind does
            // nothing.
            if (data == null) {
                return;
            }

            // Skips the tap when AppUtils.isSameKeyRecently reports this view id; the picture, GIF
            // and group taps use the same guard.
            if (AppUtils.isSameKeyRecently(v.getId())) {
                return;
            }
            ActivityUserInfo.start(context, data.userId);
        }
    };

    /**
     * Looks up every child view once and then colours them; applyTheme dereferences these fields,
     * so it must run after the lookups.
     */
    @Override
    public void initViews() {
        headerImage = itemView.findViewById(R.id.header);
        headerLayout = itemView.findViewById(R.id.header_layout);
        picImage = itemView.findViewById(R.id.pic_img);
        gifImage = itemView.findViewById(R.id.gif_img);
        groupIcon = itemView.findViewById(R.id.icon_group);
        userName = itemView.findViewById(R.id.user_name);
        bioText = itemView.findViewById(R.id.bio);
        descText = itemView.findViewById(R.id.desc_txt);
        countText = itemView.findViewById(R.id.count);
        groupNameText = itemView.findViewById(R.id.txt_groupname);
        groupMemberText = itemView.findViewById(R.id.group_member);
        likeText = itemView.findViewById(R.id.like_txt);
        shareText = itemView.findViewById(R.id.share_txt);
        spaceView = itemView.findViewById(R.id.space_view);
        groupLayout = itemView.findViewById(R.id.group_layout);
        shareLayout = itemView.findViewById(R.id.share_layout);
        likeLayout = itemView.findViewById(R.id.like_layout);
        playIcon = itemView.findViewById(R.id.play_icon);
        likeIcon = itemView.findViewById(R.id.like_icon);
        gifIcon = itemView.findViewById(R.id.gif_icon);
        playBg = itemView.findViewById(R.id.play_bg);
        downLayout = itemView.findViewById(R.id.down_layout);
        videoSizeText = itemView.findViewById(R.id.video_size);
        applyTheme();
    }

    /**
     * Sets title, subtitle and divider colours and the group box background for night or day mode.
     * The like counter is coloured in bindData instead, because its colour depends on the entry's
     * like state.
     */
    public void applyTheme() {
        if (ThemeUtils.isNightMode()) {
            userName.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            descText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            groupNameText.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            groupMemberText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            bioText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            countText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            shareText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            spaceView.setBackgroundColor(context.getResources().getColor(R.color.setting_divider_line_night));
            groupLayout.setBackgroundResource(R.drawable.bg_gray_night_corner8);

        } else {
            userName.setTextColor(context.getResources().getColor(R.color.color_212121));
            descText.setTextColor(context.getResources().getColor(R.color.color_212121));
            groupNameText.setTextColor(context.getResources().getColor(R.color.color_212121));
            groupMemberText.setTextColor(context.getResources().getColor(R.color.color_7f7f7f));
            bioText.setTextColor(context.getResources().getColor(R.color.color_7f7f7f));
            countText.setTextColor(context.getResources().getColor(R.color.color_50_6666));
            shareText.setTextColor(context.getResources().getColor(R.color.color_666666));
            spaceView.setBackgroundColor(context.getResources().getColor(R.color.color_f5f5f5));
            groupLayout.setBackgroundResource(R.drawable.bg_gray_corner8);
        }
    }

    /**
     * Rebinds a possibly recycled card completely: every visibility, text and listener is set on
     * each call, so a branch that skipped a view would leave the previous entry's state showing.
     */
    @Override
    public void bindData(final DiscoverInfo info, int pos) {
        setData(info, pos);

        ViewGroup.LayoutParams params = picImage.getLayoutParams();
        // Keeps the aspect ratio at full short-side width, then caps it: short side 1080 and an
        // 800×1200 image give 1620. With width 0, a positive height divides to Infinity, which
        // casts to Integer.MAX_VALUE and is then capped; 0/0 gives NaN, which casts to 0.
        params.height = (int)((float)(AppEnv.getScreenShortSide() * info.height)/(info.width*1.0F));
        if (params.height > maxImageHeight) {
            params.height = maxImageHeight;
        }
        picImage.setLayoutParams(params);

        //头像
        FrescoUtils.loadUrl(info.userIcon, headerImage);

        //昵称
        StickerTextHelper.setStickerText(userName, info.userName);

        //bio
        if (!TextUtils.isEmpty(info.userBio)) {
            bioText.setVisibility(View.VISIBLE);
            StickerTextHelper.setStickerText(bioText, info.userBio);
        } else {
            bioText.setVisibility(View.GONE);
        }

        //头像和bio的点击
        headerImage.setOnClickListener(userInfoClickListener);
        userName.setOnClickListener(userInfoClickListener);
        bioText.setOnClickListener(userInfoClickListener);

        // Resets the GIF view and clears its tag, so a pending asynchronous GIF load for an
        // earlier entry, which compares this tag to its URL, no longer takes effect.
        picImage.setVisibility(View.VISIBLE);
        gifImage.setImageDrawable(null);
        gifImage.setTag(null);
        gifImage.setVisibility(View.GONE);
        String url = StringUtils.emptyIfNull(info.msgUrl);
        //GIF
        boolean bGif = false;
        // Only image entries (msgType 1) with a GIF mime type count as GIFs; their still preview
        // URL is rewritten by AppUtils.addImageSuffix before loading.
        if (info.msgType == 1) {
            if (info.mimeType != null &&  info.mimeType.startsWith("image/gif")) {
                bGif = true;
                url = AppUtils.addImageSuffix(url, 0);
            }
        }

        // Failure placeholders are picked to match the current theme, for both the picture and the
        // group icon.
        if (ThemeUtils.isNightMode()) {
            FrescoUtils.loadUrlWithPlaceholder(url, R.drawable.bg_loadfailed_rect_night, picImage);
            FrescoUtils.loadUrlWithPlaceholder(info.groupIcon, R.drawable.bg_loadfailed_radius_night, groupIcon);
        } else {
            FrescoUtils.loadUrlWithPlaceholder(url, R.drawable.bg_loadfailed_rect, picImage);
            FrescoUtils.loadUrlWithPlaceholder(info.groupIcon, R.drawable.bg_loadfailed_radius, groupIcon);
        }


        StickerTextHelper.setStickerText(groupNameText, info.groupName);
        // Fills the member count into the localized format string.
        groupMemberText.setText(String.format(context.getResources().getString(R.string.how_many_members_have_joined_gp_chat), info.groupMems));

        // Image entries never show the video overlay, only the GIF badge when applicable; every
        // other msgType takes the video branch.
        if (info.msgType == 1) {
            playBg.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            downLayout.setVisibility(View.GONE);
            gifIcon.setVisibility(bGif ? View.VISIBLE : View.GONE);
        } else {
            gifIcon.setVisibility(View.GONE);
            // Without both dimensions no overlay is shown at all.
            if (info.width > 0 && info.height > 0) {
                // The cache name is the file MD5, or a fallback built from msgId and fileName:
                // msgId 42 with "a.mp4" gives "discover_42a.mp4", then ".mp4" is appended.
                String md5 = info.fileMd5;
                if (TextUtils.isEmpty(md5)) {
                    md5 = "discover_" + info.msgId + info.fileName;
                }
                String filePath = StoragePaths.videoCacheDir + md5 + ".mp4";
                File file = new File(filePath);

                // A cached file counts as downloaded once it is longer than 90% of fileSize: for
                // 10,000,000 bytes it needs more than 9,000,000. Otherwise the download badge
                // shows the formatted size. updateVideoState repeats this rule and must stay in
                // step with it.
                if (file.exists() && file.length() > 0.9 * info.fileSize) {
                    playBg.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    downLayout.setVisibility(View.GONE);
                } else {
                    playBg.setVisibility(View.GONE);
                    playIcon.setVisibility(View.GONE);
                    downLayout.setVisibility(View.VISIBLE);
                    videoSizeText.setText(FileUtils2.formatFileSize(info.fileSize));
                }
            } else {
                playBg.setVisibility(View.GONE);
                playIcon.setVisibility(View.GONE);
                downLayout.setVisibility(View.GONE);
            }
        }


        // bLike 0 means not liked and uses the theme's grey; any other value shows the filled icon
        // in orange.
        if (info.bLike == 0) {
            if (ThemeUtils.isNightMode()) {
                likeText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            } else {
                likeText.setTextColor(context.getResources().getColor(R.color.color_666666));
            }
            likeIcon.setImageResource(R.drawable.discover_like_svg);
        } else {
            likeIcon.setImageResource(R.drawable.discover_liked_svg);
            likeText.setTextColor(context.getResources().getColor(R.color.color_FF7600));
        }
        likeText.setText(formatCount(info.likeNum, true));

        // Writes at least 1 back into the entry, so the view count never reads 0 or negative;
        // showEmpty is false, so the number itself is always printed.
        if (info.readNum <= 0) {
            info.readNum = 1;
        }
        countText.setText(formatCount(info.readNum, false));

        if (TextUtils.isEmpty(info.msgTitle)) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            StickerTextHelper.setStickerText(descText, info.msgTitle);
        }

        // Works only when the card is hosted in MainActivity. The share is reported before the
        // isFinishing check, so a report can be sent even when no sheet appears.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (context == null || !(context instanceof MainActivity)) return;
                DiscoverPresenter.reportShare(info.msgId, 3);

                MainActivity activity = (MainActivity) context;
                if (activity.isFinishing()) return;

                // The share text is the localized message with the entry's share link filled in;
                // the link is also passed separately to the share bean.
                String share = String.format(context.getResources().getString(R.string.share_moments_toast), info.shareLink);
                ShareInfoBean shareInfo = new ShareInfoBean("",share,info.shareLink,"");
                activity.showShare(shareInfo);
            }
        });

        // Toggles the like at once, in the entry itself and in the views; the listener is only
        // notified, and nothing here reverts the change.
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean like = false;
                if (info.bLike == 0) {
                    like = true;
                }
                if (likeListener != null) {
                    // onExposureChanged is the listener method that carries the like toggle here,
                    // with the entry id and the new state.
                    likeListener.onExposureChanged(info.msgId, like);
                }

                // Stops any running animation on the icon before the new pulse starts.
                likeIcon.clearAnimation();

                if (like) {
                    info.bLike = 1;
                    // The pre-increment updates the stored count and the displayed text in one
                    // step; the decrement in the other branch mirrors it.
                    likeText.setText(formatCount(++info.likeNum, true));
                    likeIcon.setImageResource(R.drawable.discover_liked_svg);
                    likeText.setTextColor(context.getResources().getColor(R.color.color_FF7600));
                } else {
                    info.bLike = 0;
                    likeText.setText(formatCount(--info.likeNum, true));
                    if (ThemeUtils.isNightMode()) {
                        likeText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
                    } else {
                        likeText.setTextColor(context.getResources().getColor(R.color.color_666666));
                    }
                    likeIcon.setImageResource(R.drawable.discover_like_svg);
                }

                // Pulses the icon to 1.6 times its size and back on both axes over 300 ms.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1.0F, 1.6F, 1F);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1.0F, 1.6F, 1F);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(scaleX, scaleY);
                animSet.setDuration(300);
                animSet.start();
            }
        });

        // Opens the full image viewer from the host fragment, passing the tapped view with the
        // entry.
        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isSameKeyRecently(v.getId())) {
                    return;
                }
                ViewImageActivity.startFromFragmentWithDiscover(hostProvider.getFragment(), picImage, info);
            }
        });

        gifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isSameKeyRecently(v.getId())) {
                    return;
                }
                ViewImageActivity.startFromFragmentWithDiscover(hostProvider.getFragment(), gifImage, info);
            }
        });

        // Makes sure a local record for the group exists before opening its chat with the entry's
        // group id.
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppUtils.isSameKeyRecently(v.getId())) {
                    return;
                }
                ChatMessageUtils.createGroupIfAbsent(info.groupId, info.groupName, info.groupIcon, false);
                MessageChatActivity.startChat(context, 1, info.groupId);
            }
        });

        // Marks the still picture as "small", meaning no preview has been resolved yet;
        // autoLoadGif acts only while the tag is not "big".
        picImage.setTag("small");
    }


    /**
     * Recomputes only the video overlay from the stored entry, using the same 90% cache rule as
     * bindData, without rebinding the card.
     */
    public void updateVideoState() {
        if (data == null) {
            return;
        }

        if (data.msgType == 1) {
            playBg.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            downLayout.setVisibility(View.GONE);
        } else {
            if (data.width > 0 && data.height > 0) {
                String md5 = data.fileMd5;
                if (TextUtils.isEmpty(md5)) {
                    md5 = "discover_" + data.msgId + data.fileName;
                }
                String filePath = StoragePaths.videoCacheDir + md5 + ".mp4";
                File file = new File(filePath);

                if (file.exists() && file.length() > 0.9 * data.fileSize) {
                    playBg.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                    downLayout.setVisibility(View.GONE);
                } else {
                    playBg.setVisibility(View.GONE);
                    playIcon.setVisibility(View.GONE);
                    downLayout.setVisibility(View.VISIBLE);
                    videoSizeText.setText(FileUtils2.formatFileSize(data.fileSize));
                }
            } else {
                playBg.setVisibility(View.GONE);
                playIcon.setVisibility(View.GONE);
                downLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only after a bind and while the picture is not already marked "big", so a resolved
     * preview is not decoded again.
     */
    public void autoLoadGif() {
        if (data != null && (picImage.getTag() == null || !picImage.getTag().equals("big"))) {
            boolean bGif = false;
            if (data.msgType == 1) {
                if (data.mimeType != null &&  data.mimeType.startsWith("image/gif")) {
                    bGif = true;
                }
            }
            if (bGif) {
                // Skips very tall GIFs: with a 2340-pixel long side, anything above 4680 pixels
                // stays a still picture.
                if (data.height > 0 && data.height > AppEnv.getScreenLongSide() * 2.0F) {
                    return;
                }

                showGifPreview(data, picImage, gifImage, data.msgId);
            }
        }
    }

    /**
     * Returns an animated card to its still picture and resets the tag to "small", which lets
     * autoLoadGif start it again later.
     */
    public void hideGifPreview() {
        if (gifImage.getVisibility() == View.VISIBLE) {
            gifImage.setVisibility(View.GONE);
            picImage.setVisibility(View.VISIBLE);
            picImage.setTag("small");
        }
    }

    /**
     * Static so it works on any picture/GIF view pair. A cached file is decoded right away;
     * otherwise the bitmap is fetched through Fresco and decoded from the cache in the callback.
     * Single-frame files keep the still picture, and both outcomes set "big"; a decode IOException
     * sets "small", so the preview may be attempted again.
     */
    public static void showGifPreview(final DiscoverInfo info, final MLDraweeView picView, final GifImageView gifView, final long id) {
        if (info == null) {
            return;
        }

        if (picView == null || gifView == null) {
            return;
        }

        // Gives the GIF view the picture's size so the swap does not change the card's height.
        ViewGroup.LayoutParams picLayout = picView.getLayoutParams();
        if (picLayout != null) {
            ViewGroup.LayoutParams gifLayout = gifView.getLayoutParams();
            gifLayout.width = picLayout.width;
            gifLayout.height = picLayout.height;
            gifView.setLayoutParams(gifLayout);
        }
        File cachedFile = FrescoUtils.getCachedFile(info.msgUrl);
        if (cachedFile != null) {
            GifDrawableBuilder builder = new GifDrawableBuilder().from(cachedFile);
            try {
                GifDrawable gifDrawable = builder.build();
                if (gifDrawable == null || gifDrawable.getNumberOfFrames() == 1) {
                    gifView.setVisibility(View.GONE);
                    picView.setVisibility(View.VISIBLE);
                    picView.setTag("big");
                } else {
                    gifView.setImageDrawable(gifDrawable);
                    gifDrawable.start();
                    gifView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the picture's layout slot while the GIF
                    // view covers it.
                    picView.setVisibility(View.INVISIBLE);
                    picView.setTag("big");
                }
            } catch (IOException e) {
                e.printStackTrace();
                picView.setTag("small");
                FriendiumLog.warn("bindGifException ---");
            }
        } else {
            // Tags the GIF view with the URL this request belongs to; the callbacks act only while
            // the tag still matches, since bindData clears it on rebind.
            gifView.setTag(info.msgUrl);

            FrescoUtils.loadBitmap(null, info.msgUrl, new UriLoadCallback<Bitmap>() {
                @Override
                public void onSuccess(Uri uri, Bitmap result) {
                    Object tag = gifView.getTag();
                    if (tag != null && tag.equals(info.msgUrl)) {
                        // A null bitmap leaves both views and the picture tag unchanged.
                        if (result != null) {
                            File file = FrescoUtils.getCachedFile(info.msgUrl);
                            if (file != null) {
                                GifDrawableBuilder builder = new GifDrawableBuilder().from(file);
                                try {
                                    GifDrawable gifDrawable = builder.build();
                                    if (gifDrawable == null || gifDrawable.getNumberOfFrames() == 1) {
                                        picView.setVisibility(View.VISIBLE);
                                        gifView.setVisibility(View.GONE);
                                        picView.setTag("big");
                                    } else {
                                        gifView.setImageDrawable(gifDrawable);
                                        gifDrawable.start();
                                        gifView.setVisibility(View.VISIBLE);
                                        picView.setVisibility(View.INVISIBLE);
                                        picView.setTag("big");
                                    }
                                } catch (IOException e) {
                                    picView.setTag("small");
                                    e.printStackTrace();
                                    FriendiumLog.warn("bindGifException ---");
                                }
                            } else {
                                // No cached file after a successful load resets the tag to "small"
                                // so a later autoLoadGif can try again.
                                picView.setTag("small");
                                FriendiumLog.warn("loadImageBitmap gif failed");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Uri uri, Throwable throwable) {
                    // Retries once per id, 300 ms later, and only if the view still belongs to
                    // this URL both now and when the retry runs.
                    Object tag = gifView.getTag();
                    if (tag != null && tag.equals(info.msgUrl)) {
                        // each item is retried only once
                        if (!retryDiscoverIds.contains(id)) {
                            retryDiscoverIds.add(id);
                            AppEnv.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!info.msgUrl.equals(gifView.getTag())) {
                                        return;
                                    }
                                    showGifPreview(info, picView, gifView, id);
                                }
                            }, 300);
                        }
                    }
                }

                // A cancelled load changes nothing, so the picture keeps its current tag.
                @Override
                public void onCancelled(Uri uri) {

                }
            });

        }
    }


    /**
     * Formats counts for display. Below 1000 it returns the plain number, or the like_title text
     * for zero or less when showEmpty is set. From 1000 to 9999 it uses thousands with a "k"
     * suffix; from 10000 up, ten-thousands with a "w" suffix.
     */
    public static String formatCount(int num, boolean showEmpty) {
        if (num < 1000) {
            if (num > 0 || !showEmpty) {
                return String.valueOf(num);
            } else {
                return AppEnv.getAppContext().getResources().getString(R.string.like_title);
            }
        } else if (num >= 1000 && num < 10000) {
            // Locale.US fixes the decimal point as '.', which the trimming below depends on.
            // DecimalFormat rounds half-even, so 1250 gives "1.2", and 1000 gives "1.0", which is
            // trimmed to "1" and becomes "1k".
            String result = new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.US)).format((double)num / 1000);
            // Trims only when a decimal point exists, so zeros in the integer part, as in "10",
            // are kept.
            if (result.indexOf(".") > 0) {
                result = result.replaceAll("0+?$", "");//去掉多余的0
                result = result.replaceAll("[.]$", "");//如最后一位是.则去掉
            }
            return result + "k";
        } else {
            // 15000 gives "1.5w", and 120000 gives "12.0", trimmed to "12w".
            String result = new DecimalFormat("#0.0", DecimalFormatSymbols.getInstance(Locale.US)).format((double)num / 10000);
            if (result.indexOf(".") > 0) {
                result = result.replaceAll("0+?$", "");//去掉多余的0
                result = result.replaceAll("[.]$", "");//如最后一位是.则去掉
            }
            return result + "w";
        }
    }
}
