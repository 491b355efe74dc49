/*
 * Static helpers that fill the views of one chat bubble from a ChatMessage and its typed extra.
 * They cover audio, location, contact card, user card, file, video, image, GIF, sticker and text
 * messages, plus quoted-message previews and the bubble background. The media binders attach the
 * upload or download task registered for the chat id to the passed progress bar, and their
 * callbacks check a tag on the bar or view against the message id or URL before touching it,
 * because the view may show another message by then. Downloaded or converted media go to paths
 * built from StoragePaths plus the chat id, and whether a file exists at those paths decides if a
 * tap plays, opens or downloads. Pixel sizes are computed once when the class loads, and some
 * state, such as the sticker width cache and the GIF retry set, is shared by every call.
 */
package com.cyvabex.im.chat.holder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.activity.InviteContactActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.audio.AudioPlayHandler;
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.info.TransferListener;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.util.ChatUtil;
import com.cyvabex.im.chat.util.FileUtils2;
import com.cyvabex.im.chat.util.StoreLinkUtils;
import com.cyvabex.im.chat.util.TextLinkifier;
import com.cyvabex.im.chat.views.MLURLSpan;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.contact.ui.ActivityAddFriend;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.download.DownloadListener2;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.UriLoadCallback;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.library.upload.UploadUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.CalendarUtils;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.FileOpener;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.ImageCompressor;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.ZawgyiDetector2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Holds no instance state; every member is static, so the sizes and caches below are shared by all
 * callers.
 */
public class MessageBubbleBinder {


    /** Set where a device needs the newline placeholder in text bubbles; nothing sets it yet. */
    static boolean needsNewLine;

    /**
     * Ten width tiers from 120dp to 165dp in 5dp steps, converted to pixels once when the class
     * loads; getTierSize maps a level onto them.
     */
    public static int tierSize1;
    public static int tierSize2;
    public static int tierSize3;
    public static int tierSize4;
    public static int tierSize5;
    public static int tierSize6;
    public static int tierSize7;
    public static int tierSize8;
    public static int tierSize9;
    public static int tierSize10;

    /**
     * Widths used by getTierSize for levels 11 to 58 (185dp) and for level 59 and above (205dp).
     */
    public static int tierSizeMid;
    public static int tierSizeMax;


    /**
     * bindStickerMessage uses stickerSide (130dp) as the length of a sticker's longer edge.
     */
    public static int stickerSide;
    public static int stickerMaxSize;
    public static int thumbSmallSize;
    /**
     * Lower bound for the width of a sticker bubble's layout, applied together with the measured
     * time-label width.
     */
    public static int minBubbleWidth;
    /**
     * Zero means not yet measured; bindStickerMessage fills it once from the first time label it
     * measures and reuses it for every later sticker.
     */
    public static int cachedStickyWidth = 0;

    /**
     * Appended by bindLocationMessage after the trimmed second line of a long address.
     */
    public static final String ellipsisText;

    /**
     * Free space the location text must leave at the end of its last shown line: the 52dp value
     * when the caller flags the message as short, the 82dp value otherwise.
     */
    public static int locationTextWidthFull;
    public static int locationTextWidthShort;
    /**
     * Used as the assumed width of one character when a pixel shortfall in the location text is
     * turned into a count of characters to cut.
     */
    public static int textPaddingSmall;
    /**
     * Width at which the location text is laid out to find its line breaks, whatever the
     * TextView's own width is.
     */
    public static int maxLocationTextWidth;

    /**
     * Message ids whose GIF load has already failed once; bindGifImage schedules its delayed retry
     * only for ids not yet in this set.
     */
    public static HashSet<Long> failedGifIds = new HashSet<>();
    public static ArrayList<Long> messageIds = new ArrayList<>();

    static {
        // Every size is converted from dp with DisplayUtils.dpToPxDefault when the class loads, so
        // each one reflects the density known at that moment.
        tierSize1 = DisplayUtils.dpToPxDefault(120.0F);
        tierSize2 = DisplayUtils.dpToPxDefault(125.0F);
        tierSize3 = DisplayUtils.dpToPxDefault(130.0F);
        tierSize4 = DisplayUtils.dpToPxDefault(135.0F);
        tierSize5 = DisplayUtils.dpToPxDefault(140.0F);
        tierSize6 = DisplayUtils.dpToPxDefault(145.0F);
        tierSize7 = DisplayUtils.dpToPxDefault(150.0F);
        tierSize8 = DisplayUtils.dpToPxDefault(155.0F);
        tierSize9 = DisplayUtils.dpToPxDefault(160.0F);
        tierSize10 = DisplayUtils.dpToPxDefault(165.0F);
        tierSizeMid = DisplayUtils.dpToPxDefault(185.0F);
        tierSizeMax = DisplayUtils.dpToPxDefault(205.0F);
        stickerSide = DisplayUtils.dpToPxDefault(130.0F);
        // This reads the app context's resources, so AppEnv must already hold its context when
        // this class is first used.
        stickerMaxSize = (int) AppEnv.getAppContext().getResources().getDimension(R.dimen.sticker_defult_max);
        thumbSmallSize = DisplayUtils.dpToPxDefault(85.0F);
        minBubbleWidth = DisplayUtils.dpToPxDefault(40.0F);
        ellipsisText = new String(Character.toChars(0x2026));
        locationTextWidthFull = DisplayUtils.dpToPxDefault(52.0F);
        locationTextWidthShort = DisplayUtils.dpToPxDefault(82.0F);
        textPaddingSmall = DisplayUtils.dpToPxDefault(16.0F);
        maxLocationTextWidth = DisplayUtils.dpToPxDefault(268.0F);
    }


    /**
     * Maps a level to a pixel width: levels at or below 1 give tierSize1, 2 to 10 give the
     * matching tier, 11 to 58 give tierSizeMid and anything from 59 up gives tierSizeMax; for
     * example level 0 yields the 120dp width, level 7 the 150dp width and level 60 the 205dp
     * width.
     */
    public static int getTierSize(int level) {
        if (level <= 1) {
            return tierSize1;
        } else if (level == 2) {
            return tierSize2;
        } else if (level == 3) {
            return tierSize3;
        } else if (level == 4) {
            return tierSize4;
        } else if (level == 5) {
            return tierSize5;
        } else if (level == 6) {
            return tierSize6;
        } else if (level == 7) {
            return tierSize7;
        } else if (level == 8) {
            return tierSize8;
        } else if (level == 9) {
            return tierSize9;
        } else if (level == 10) {
            return tierSize10;
        } else if (level >= 11 && level < 59) {
            return tierSizeMid;
        } else {
            return tierSizeMax;
        }

    }


    /**
     * Binds an audio bubble: duration text, unread dot, download progress and the play button.
     * While binding it may start a conversion or download so that a playable copy exists at
     * audioDir/<chatId>.opus. A tap plays the message's own opus file or that saved copy, marks
     * the message listened and persists it, or starts the download when neither file exists.
     * showDot enables both the unread dot and the queueing of the audio messages that follow pos.
     */
    public static void bindAudioMessage(final boolean showDot, final int pos, final Context context,
                                        final ChatMessage msg,
                                        final AudioMsg audioMsg, final TextView duration,
                                        final ImageView audioPlayer, final ImageView mUnreadIcon
            , final RoundProgressBar progressBar, final SeekBar seekBar
            , final MessageChatAdapter adapter, final View.OnClickListener onClickListener) {

        duration.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(audioMsg.duration, true), 0));
        int status = msg.getAudioListened();
        // The dot is hidden once the message is marked listened (value 1) or when the caller turns
        // dots off.
        mUnreadIcon.setVisibility(status == 1 || !showDot ? View.GONE : View.VISIBLE);
        // The bar is tagged with the chat id as a String, the same form that the file binder's
        // download callbacks compare against.
        progressBar.setTag("" + msg.getChatId());
        // A download already registered for this chat id, from an earlier bind or tap, is looked
        // up so that the recycled view can rejoin it.
        DownloadTask task = AppEnv.getCacheManager().getListener(String.valueOf(msg.getChatId()));

        // Created on every bind and shared by the rejoined task, by the task created below and by
        // any download started from a tap.
        final DownloadListener2 downloadListener = new DownloadListener2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(String path) {

            }

            // onFinish deletes the opus file at the save path, so a later bind or tap finds no
            // file there and downloads again instead of playing it.
            @Override
            public void onFinish() {
                String savePath = StoragePaths.audioDir + msg.getChatId() + ".opus";
                File file = new File(savePath);
                if (file.exists()) {
                    file.delete();
                }
            }

            @Override
            public void onProgress(final int progress) {

            }


        };
        // A running task (progress under 100) gets this bar and listener attached, so its progress
        // reaches the view that now shows this message; otherwise the bar is reset to hidden and
        // zero.
        if (task != null && task.progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(task.progress);
            task.setListener(downloadListener);
            task.setProgressBar(progressBar);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        String savePath = StoragePaths.audioDir + msg.getChatId() + ".opus";
        // Created before the branches below so that the type 3 conversion and the type 23 download
        // both report to this bar; it only receives events when one of them starts.
        final DownloadTask loadingtask = AppEnv.getCacheManager().createBarListener(progressBar, downloadListener, "" + msg.getChatId());

        // For type 3, whenever no download is running for this id and no opus copy exists yet,
        // the stored file is deleted and a fresh conversion download starts.
        if (msg.getMessageType() == 3) {
            boolean isLoading = AppEnv.getCacheManager().isActive("" + msg.getChatId());
            if (!isLoading && !new File(savePath).exists()) {
                FriendiumLog.verbose("[bindAudioHolder] is spx ... delete localpath");
                MediaFileUtils.deleteFile(audioMsg.localPath);
                FriendiumLog.verbose("[bindAudioHolder] is spx ... delete savePath");
                MediaFileUtils.deleteFile(savePath);

                progressBar.setVisibility(View.VISIBLE);
                FriendiumLog.verbose("[bindAudioHolder] is spx ... start to trans spx to opus...");
                // The conversion is keyed by the chat id, the same key isActive checks, so a
                // rebind while it runs starts nothing new.
                AppEnv.getCacheManager().convertSpxToOpus(msg, String.valueOf(msg.getChatId()), audioMsg.url, savePath, loadingtask);
            }
        } else if (msg.getMessageType() == 23) {
            boolean isLoading = AppEnv.getCacheManager().isActive("" + msg.getChatId());
            // first ends up true exactly when the saved copy exists, and in that case no download
            // starts.
            boolean first = false;
            if (!isLoading && !new File(!TextUtils.isEmpty(audioMsg.localPath) ? audioMsg.localPath : "").exists()) {
                if (!new File(savePath).exists()) {
                    FriendiumLog.verbose("[bindAudioHolder] is opus...savePath not exits");
                    first = false;
                } else {
                    first = true;
                }
                if (!first) {
                    progressBar.setVisibility(View.VISIBLE);
                    FriendiumLog.verbose("[bindAudioHolder] is opus...start to download opus...");
                    AppEnv.getCacheManager().downloadFile(String.valueOf(msg.getChatId()), audioMsg.url, savePath, loadingtask);
                }
            }

        } else {
            // Other message types never show download progress.
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        seekBar.setTag(msg.getChatId());

        // Resolved only for the message AudioPlayHelper reports as its playing id, and only while
        // it plays or holds saved progress; the message's own localPath wins if that file exists,
        // then the saved copy if it exists, else null.
        String currentLocalPath = (msg.getChatId() == AudioPlayHelper.getInstance().getPlayingId() &&
                (AudioPlayHelper.getInstance().isPlaying() ||
                        AudioPlayHelper.getInstance().hasSavedProgress())) ?
                (!TextUtils.isEmpty(audioMsg.localPath) && new File(audioMsg.localPath).exists()) ?
                        audioMsg.localPath
                        :
                        ((!new File(savePath).exists()) ?
                                null
                                : savePath)
                :
                null;

        // A non-null path means this bubble is the active playback, so the player icon, seek bar
        // and duration are restored from the helper instead of being reset, and the dot is hidden.
        if (currentLocalPath != null) {
            mUnreadIcon.setVisibility(View.GONE);
            AudioPlayHelper.getInstance().restoreView(currentLocalPath, audioPlayer, seekBar, duration);
        } else {
            audioPlayer.setImageResource(R.drawable.audio_player);
            seekBar.setProgress(0);
            // Besides the listened flag, AudioPlayHandler's record of played chat ids can also
            // hide a dot that is still visible.
            if (mUnreadIcon.getVisibility() == View.VISIBLE) {

                if (AudioPlayHandler.getInstance().hasPlayed(msg.getChatId())) {
                    mUnreadIcon.setVisibility(View.GONE);
                }
            }
        }

        audioPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In multi-select mode the tap selects the bubble through the adapter's listener
                // instead of playing anything.
                if (adapter.multiSelectMode && onClickListener != null) {
                    onClickListener.onClick(v);
                    return;
                }

                // Permission code 2 is checked against the app context; a missing grant requests
                // it and ends the tap, so the user must tap again after granting.
                if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 2)) {
                    PermissionHelper.requestPermission(context, 2);
                    return;
                }

                // Playback and download both need external storage, so removed, unmounted or
                // shared storage stops the tap with a toast.
                if (StorageUtils.isExternalStorageRemoved() || StorageUtils.isStorageUnmounted() || StorageUtils.isStorageShared()) {
                    ToastUtils.showShortToast(R.string.sdcard_unmounted_download_disabled);
                    return;
                }
                String localPath = audioMsg.localPath;

                // Only an opus localPath is playable here; any other extension is treated as
                // absent and the tap falls through to the saved copy or a download.
                if (!TextUtils.isEmpty(localPath) && !localPath.endsWith(".opus")) {
                    localPath = "";
                }

                String savePath = StoragePaths.audioDir + msg.getChatId() + ".opus";
                // The message's own file is preferred over the saved copy; both play paths set the
                // listened flag from 0 to 1 once and persist the message, to ChatStore for scene
                // type 0 and to ChatDataStore for any other scene type.
                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                    AudioPlayHelper.getInstance().startPlay(msg.getChatId(), audioMsg, localPath, audioPlayer, seekBar, duration);
                    mUnreadIcon.setVisibility(View.GONE);
                    if (msg.getAudioListened() == 0) {
                        msg.setAudioListened(1);
                        if(msg.getSceneType() == 0){
                            ChatStore.getInstance().updateMessage(msg);
                        }else{
                            ChatDataStore.getInstance().updateMessage(msg);
                        }
                    }
                } else if (new File(savePath).exists()) {
                    AudioPlayHelper.getInstance().startPlay(msg.getChatId(), audioMsg, savePath, audioPlayer, seekBar, duration);
                    mUnreadIcon.setVisibility(View.GONE);

                    if (msg.getAudioListened() == 0) {
                        msg.setAudioListened(1);
                        if(msg.getSceneType() == 0){
                            ChatStore.getInstance().updateMessage(msg);
                        }else{
                            ChatDataStore.getInstance().updateMessage(msg);
                        }
                    }
                } else {
                    // With no playable file a download starts, unless one is already active for
                    // this chat id, so repeated taps do not start duplicates.
                    boolean isLoading = AppEnv.getCacheManager().isActive("" + msg.getChatId());
                    if (!isLoading) {
                        progressBar.setVisibility(View.VISIBLE);
                        DownloadTask task = AppEnv.getCacheManager().createBarListener(progressBar, downloadListener, "" + msg.getChatId());
                        AppEnv.getCacheManager().downloadFile(String.valueOf(msg.getChatId()), audioMsg.url, savePath, task);


                    }

                }


                // With dots enabled, the handler's queue is cleared and refilled from the
                // adapter's items and this position on every tap, including taps that only start a
                // download.
                if (showDot) {
                    AudioPlayHandler.getInstance().clear();
                    AudioPlayHandler.getInstance().addFollowingAudio(adapter.getItems(), pos);
                }

            }
        });


    }

    /**
     * Lays the text out with the TextView's paint and line spacing at a chosen width without
     * touching the view, so callers can read line counts and line ends before deciding what to
     * show; includepad is false.
     */
    public static Layout buildStaticLayout(SpannableStringBuilder spanString, int wantedWidth, TextView tv) {
        return new StaticLayout(
                spanString, tv.getPaint(), wantedWidth,
                Layout.Alignment.ALIGN_NORMAL,
                tv.getLineSpacingMultiplier(),
                tv.getLineSpacingExtra(), false);
    }


    /**
     * Shows the address text trimmed to at most two lines so that the time label fits, then loads
     * the map image from the message's cached local file or downloads a static map for it. The
     * downloaded path is written back into the extra and the message is persisted, so later binds
     * load the map locally.
     */
    public static void bindLocationMessage(final ChatMessage msg, ExtLocationMsg locationMsg
            , final TextView messageTextView, final MLDraweeView mapView
            , boolean messageIsShort) {
        // A missing extra or an empty body clears the text; a missing extra also skips the map
        // loading below.
        if (locationMsg == null || TextUtils.isEmpty(msg.getBody())) {
            messageTextView.setText("");
        } else {
            SpannableStringBuilder spanString = new SpannableStringBuilder(msg.getBody());
            // The measuring layout uses maxLocationTextWidth, not the TextView's current width.
            Layout staticLayout = buildStaticLayout(spanString, maxLocationTextWidth, messageTextView);
            final int lineCount = staticLayout.getLineCount();
            final int wantedWidthPx = messageIsShort ? locationTextWidthFull : locationTextWidthShort;
            // The checked line is the only line of a one-line text or the second line of a longer
            // one; anything past the second line is dropped in the trimming branch.
            final int targetLine = lineCount == 1 ? 0 : 1;
            int lineEndIndex = staticLayout.getLineEnd(targetLine);
            int lineRight = (int) staticLayout.getLineRight(targetLine);
            // remainPx is the free space to the right of that line within maxLocationTextWidth.
            int remainPx = maxLocationTextWidth - lineRight;

            // With enough room the full text is shown unchanged.
            if (remainPx >= wantedWidthPx) {
                messageTextView.setText(spanString);
            } else if (lineCount == 1) {
                spanString.append("\n");
                messageTextView.setText(spanString);
            } else {
                // Cut enough characters from the second line to fit the ellipsis and the time label
                int gapPx = wantedWidthPx - remainPx;
                // Ceiling division of the shortfall by textPaddingSmall, used as one character's
                // width; for example with textPaddingSmall at 32px and a 40px shortfall, 40/32 is
                // 1 plus 1 for the remainder 8, so gapPx is 2 and appendChars is 3, the extra one
                // making room for the ellipsis.
                gapPx = gapPx / textPaddingSmall + (gapPx % textPaddingSmall > 0 ? 1 : 0);
                int appendChars = gapPx + 1;
                // Keeps the text up to the second line's end minus appendChars, which also removes
                // any third and later lines.
                CharSequence originalText = spanString.subSequence(0, lineEndIndex - appendChars);
                spanString = new SpannableStringBuilder(originalText);
                spanString.append(ellipsisText);
                messageTextView.setText(spanString);
            }
        }


        // Map loading needs storage, so with storage unmounted or no extra only the text is bound.
        if (StorageUtils.isStorageUnmounted() || locationMsg == null) {
            return;
        }


        boolean shouldLoadingLocal = !TextUtils.isEmpty(locationMsg.localPath) && new File(locationMsg.localPath).exists();
        final ExtLocationMsg locationMsgFinal = locationMsg;

        if (shouldLoadingLocal) {
            ImageOptions options = new ImageOptions();
            options.localPath = locationMsg.localPath;
            options.failureResId = R.drawable.img_load_failed;
            options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY;
            FrescoUtils.displayRequest(options, mapView);
        } else {
            // The failure image stays in place while the static map downloads.
            mapView.setImageResource(R.drawable.img_load_failed);
            final String url = ChatMessageUtils.getStaticMapUrl(locationMsg);
            // Downloaded maps go to ImageCompressor.getMediaDir(7) under a name taken from the
            // current time in milliseconds; no download starts when that directory is missing.
            File cacheRootFolder = ImageCompressor.getMediaDir(7);
            if (cacheRootFolder != null && cacheRootFolder.exists()) {
                // The map view is tagged with the URL so that the completion handler can tell
                // whether the view still belongs to this message.
                mapView.setTag(url);
                AppEnv.getCacheManager().downloadFile(String.valueOf(msg.getChatId()), url, cacheRootFolder.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg", new DownloadTask() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onComplete(String localPath) {
                        // A non-null path is stored in the extra and in the message JSON and
                        // persisted to ChatStore or ChatDataStore by scene type, and only then is
                        // the view update posted to the main handler.
                        if (localPath != null) {
                            locationMsgFinal.localPath = localPath;
                            msg.setExtWithExtra(locationMsgFinal.toJson(), locationMsgFinal);
                            if(msg.getSceneType() == 0){
                                ChatStore.getInstance().updateMessage(msg);
                            }else{
                                ChatDataStore.getInstance().updateMessage(msg);
                            }
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Skipped when the view has been rebound to another URL in the
                                    // meantime, so a late download cannot overwrite another
                                    // message's map.
                                    if (mapView.getTag() != null && mapView.getTag().equals(url)) {
                                        ImageOptions options = new ImageOptions();
                                        options.localPath = locationMsgFinal.localPath;
                                        options.failureResId = R.drawable.img_load_failed;
                                        options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY;
                                        FrescoUtils.displayRequest(options, mapView);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgress(long totalLength, long currentLength) {

                    }

                });
            }
        }

    }


    /**
     * Binds a shared phone-contact card: the formatted first phone number, the display name, a
     * text-keyed avatar, and two actions, opening the invite screen for the card and sending an
     * invite SMS to its first phone number. Name and avatar fall back step by step when parts of
     * the card are empty.
     */
    public static void bindContactCard(final Context context,
                                       final ChatMessage chatMessage,
                                       final ExtContactCard extContactCard,
                                       final MLDraweeView mUserAvatar,
                                       final TextView mNickName,
                                       final TextView mPhoneNumber,
                                       final ViewGroup bottomLayout,
                                       final FrameLayout overlayLayout,
                                       final DialogHelper.ContactListener savingCardListener,
                                       final MessageChatAdapter adapter,
                                       final View.OnClickListener onClickListener,
                                       final TextView mBottomLeftTV,
                                       final View mBottomLineLeft,
                                       final View mBottomLineRight) {


        // The number is formatted with an empty region code, wrapped by BidiUtils and forced to
        // LTR, so its digits keep their order inside RTL layouts.
        mPhoneNumber.setText(BidiUtils.wrapBidi(AppUtils.formatPhoneNumber("", extContactCard.getFirstPhone()), 0));
        mPhoneNumber.setTextDirection(View.TEXT_DIRECTION_LTR);


        // Null first or last names become empty before joining; the full name then falls back to
        // the card's name field, then to an empty string.
        final String name = AppUtils.joinNames(extContactCard.firstName == null ? "" : extContactCard.firstName, extContactCard.lastName == null ? "" : extContactCard.lastName);

        final String fullname = name.length() == 0 ? (extContactCard.name == null ? "" : extContactCard.name) : name;

        // With no name the avatar is loaded with the "#" key; otherwise with the pinyin key from
        // getContactCardName, both at the 50dp and 17dp sizes with white and light grey colors.
        if (fullname.length() == 0) {
            mNickName.setText("");
            FrescoUtils.loadImageWithSize("#", DisplayUtils.dpToPxDefault(50.0F)
                    , DisplayUtils.dpToPxDefault(17.0F), mUserAvatar,
                    Color.parseColor("#ffffff"), Color.parseColor("#c6c6c6"));
        } else {
            mNickName.setText(fullname);
            String tag = getContactCardName(extContactCard);
            FrescoUtils.loadImageWithSize(tag, DisplayUtils.dpToPxDefault(50.0F)
                    , DisplayUtils.dpToPxDefault(17.0F), mUserAvatar,
                    Color.parseColor("#ffffff"), Color.parseColor("#c6c6c6"));
        }

        View.OnClickListener contactCardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped, and nothing happens while the overlay layout is
                // visible.
                if (AppUtils.isRapidClick()) {
                    return;
                }

                if (overlayLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                if (adapter.multiSelectMode && onClickListener != null) {
                    onClickListener.onClick(v);
                    return;
                }

                // Any exception from dismissing the menu or launching the invite screen is caught
                // and printed instead of propagating out of the click.
                try {

                    adapter.dismissMenu();
                    InviteContactActivity.launch(context, extContactCard);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mUserAvatar.setOnClickListener(contactCardListener);
        bottomLayout.setOnClickListener(contactCardListener);

        // The invite action and both divider lines are always made visible for this card type.
        mBottomLeftTV.setVisibility(View.VISIBLE);
        mBottomLineLeft.setVisibility(View.VISIBLE);
        mBottomLineRight.setVisibility(View.VISIBLE);
        mBottomLeftTV.setText(R.string.invite);
        mBottomLeftTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppUtils.isRapidClick()) {
                    return;
                }

                if (adapter.multiSelectMode && onClickListener != null) {
                    onClickListener.onClick(v);
                    return;
                }

                try {
                    adapter.dismissMenu();
                    AppUtils.sendInviteSms(context, extContactCard.getFirstPhone());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }


    /**
     * Builds the avatar key: when first and last names are both empty it is the pinyin of the name
     * field, or empty if that is empty too; otherwise AppUtils.getPinyinJoined of first and last
     * names.
     */
    public static String getContactCardName(ExtContactCard extContactCard) {
        String name;
        if (TextUtils.isEmpty(extContactCard.firstName) && TextUtils.isEmpty(extContactCard.lastName)) {
            if (!TextUtils.isEmpty(extContactCard.name)) {
                name = PinyinUtils.toPinyin(extContactCard.name);
            } else {
                name = "";
            }
        } else {
            name = AppUtils.getPinyinJoined(extContactCard.firstName, extContactCard.lastName);
        }
        return name;
    }

    /**
     * Same fallback as getContactCardName, applied to the fields of a user card.
     */
    public static String getUserCardName(ExtUserCardMsg extraUserCardMsg) {
        String name;
        if (TextUtils.isEmpty(extraUserCardMsg.firstName) && TextUtils.isEmpty(extraUserCardMsg.lastName)) {
            if (!TextUtils.isEmpty(extraUserCardMsg.name)) {
                name = PinyinUtils.toPinyin(extraUserCardMsg.name);
            } else {
                name = "";
            }
        } else {
            name = AppUtils.getPinyinJoined(extraUserCardMsg.firstName, extraUserCardMsg.lastName);
        }
        return name;
    }


    /**
     * Binds an in-app user card: phone, name, avatar, a tap that opens the user's profile, and,
     * for any user other than the signed-in one, an action button that opens a chat with a friend
     * or starts adding the user as a friend.
     */
    public static void bindUserCard(final Context context,
                                    final ChatMessage chatMessage,
                                    final ExtUserCardMsg extraUserCardMsg,
                                    final MLDraweeView mUserAvatar
            , final TextView mNickName, final ViewGroup bottomLayout
            , final FrameLayout overlayLayout, final TextView mPhoneNumber
            , final DialogHelper.ContactListener savingCardListener
            , final MessageChatAdapter adapter, final View.OnClickListener onClickListener
            , final TextView actionButton, final View leftLine, final View iconSpace) {

        // A phone that does not start with its region code counts as overseas and is shown without
        // BidiUtils wrapping; for example region code "12" with phone "12345" counts as local and
        // is wrapped.
        boolean isOverseas = !TextUtils.isEmpty(extraUserCardMsg.regionCode)
                && !TextUtils.isEmpty(extraUserCardMsg.phone)
                && !extraUserCardMsg.phone.startsWith(extraUserCardMsg.regionCode);
        if (isOverseas) {

            String phone = AppUtils.formatPhoneNumber(extraUserCardMsg.regionCode, extraUserCardMsg.phone);

            mPhoneNumber.setText(phone);
        } else {
            String phone = AppUtils.formatPhoneNumber(extraUserCardMsg.regionCode, extraUserCardMsg.phone);
            mPhoneNumber.setText(BidiUtils.wrapBidi(phone, 0));
        }

        mPhoneNumber.setTextDirection(View.TEXT_DIRECTION_LTR);

        // First and last names are joined; when that is empty the card's name field is used, or an
        // empty string when it is null.
        String name = AppUtils.joinNames(extraUserCardMsg.firstName, extraUserCardMsg.lastName);

        if (TextUtils.isEmpty(name)) {
            name = StringUtils.emptyIfNull(extraUserCardMsg.name);
        }
        StickerTextHelper.setStickerText(mNickName, name);

        String avatarUrl = extraUserCardMsg.icon;
        // An empty icon URL loads "" so that only the default avatar placeholder shows; otherwise
        // the URL gets suffix variant 0 before loading.
        if (TextUtils.isEmpty(avatarUrl)) {
            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, mUserAvatar);
        } else {
            avatarUrl = AppUtils.addImageSuffix(avatarUrl, 0);
            FrescoUtils.loadUrlWithPlaceholder(avatarUrl, R.drawable.all_avatar_user_default, mUserAvatar);
        }


        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the overlay is visible and go to selection in
                // multi-select mode; unlike the contact card there is no rapid-click guard here.
                if (overlayLayout.getVisibility() == View.VISIBLE) {
                    return;
                }


                if (adapter.multiSelectMode && onClickListener != null) {
                    onClickListener.onClick(v);
                    return;
                }

                try {
                    adapter.dismissMenu();
                    ActivityUserInfo.start(context, extraUserCardMsg.uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        bottomLayout.setOnClickListener(onClick);
        mUserAvatar.setOnClickListener(onClick);

        // The action button, the divider line and the icon spacer appear only on cards of other users.
        boolean isChatableFriend = extraUserCardMsg.uid != AccountManager3.getInstance().getUuid();

        actionButton.setVisibility(isChatableFriend ? View.VISIBLE : View.GONE);
        leftLine.setVisibility(isChatableFriend ? View.VISIBLE : View.GONE);
        iconSpace.setVisibility(isChatableFriend ? View.VISIBLE : View.GONE);

        if (isChatableFriend) {
            // Friendship is read from the user cache at bind time and captured for the click, so
            // the label and the click action agree until the next bind even if the cache changes.
            final UserCache cache = UserCacheManager.getCached(extraUserCardMsg.uid);
            if (cache != null && cache.isFriend()) {
                actionButton.setText(R.string.chat_upper_case_btn);
            } else {
                actionButton.setText(R.string.contact_bottom_common_add_friends);
            }

            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (adapter.multiSelectMode && onClickListener != null) {
                        onClickListener.onClick(v);
                        return;
                    }


                    if (cache != null && cache.isFriend()) {

                        // If this chat already is the one-to-one conversation (type 0) with that
                        // user and the adapter is not in meet mode, the adapter returns to the
                        // chat; otherwise a new chat screen starts.
                        if (chatMessage.getTargetId() == cache.getUuid() && chatMessage.getConversationType() == 0 &&
                                !adapter.isMeetMode) {
                            adapter.backToChat(true);
                        } else {
                            MessageChatActivity.startChat(context, 0, extraUserCardMsg.uid);
                        }

                    } else {
                        ActivityAddFriend.startWithCard(context, extraUserCardMsg);
                    }
                }
            });
        }
    }



    /**
     * Binds a file bubble: name, type icon, size, a progress bar tied to the running upload or
     * download, and the save badge. Messages with sender id 0 follow the upload path through
     * UploadManager.callbacks; others follow the download path through the cache manager, caching
     * into fileDir as <chatId>.<extension>. A tap pauses or resumes an upload, or opens, cancels
     * or starts a download.
     */
    public static void bindFileMessage(final Context context, final ChatMessage msg,
                                       final ImageView fileIcon,
                                       final ImageView saveBtn,
                                       final TextView mFileName,
                                       final TextView mFileSize, final ViewGroup bottomLayout,
                                       final FrameLayout overlayLayout,
                                       final boolean isLeftSide,
                                       final RoundProgressBar progress
            , final MessageChatAdapter adapter, final View.OnClickListener onClickListener) {
        // The extra must be a ResourceMsg; otherwise nothing is bound, not even the click
        // listener, and the views keep their previous state.
        ExtMessage extraResourceMsg = msg.getExtra();

        if (extraResourceMsg != null && extraResourceMsg instanceof ResourceMsg) {
            final ResourceMsg resourceMsg = (ResourceMsg) extraResourceMsg;
            final String fileName = resourceMsg.fileName;

            mFileName.setText(fileName);

            // Only the first resource id returned is used, as the file-type icon.
            int[] fileRes = ChatMessageUtils.getFileIconResources(fileName);

            final int resId = fileRes[0];

            fileIcon.setImageResource(resId);


            mFileSize.setText(FileUtils2.formatFileSize(resourceMsg.size));

            TransferListener listener;
            DownloadListener2 downloadListener;

            if (msg.getSenderId() == 0) {
                // The upload task for this chat id, kept in UploadManager.callbacks across binds.
                final TransferTask task = UploadManager.callbacks.get(String.valueOf(msg.getChatId()));
                // Upload callbacks write only to a bar whose tag is this chat id as a Long, which
                // the bar gets a few lines below; a recycled bar now tagged for another message is
                // left alone.
                listener = new TransferListener() {
                    @Override
                    public void onProgress(long totalLength, long currentLength, float taskProgress) {
                        if (task != null && task.progressBar != null && task.progressBar.get() != null) {
                            Object objTag = task.progressBar.get().getTag();
                            if (objTag != null && objTag instanceof Long && ((Long) objTag).longValue() == msg.getChatId()) {
                                if (task.progressBar.get().getVisibility() != View.VISIBLE) {
                                    task.progressBar.get().setVisibility(View.VISIBLE);
                                }
                                task.progressBar.get().setProgress(task.progress);
                            }
                        }
                    }

                    @Override
                    public void onFinished(String source) {
                        if (task != null && task.progressBar != null && task.progressBar.get() != null) {
                            Object objTag = task.progressBar.get().getTag();
                            if (objTag != null && objTag instanceof Long && ((Long) objTag).longValue() == msg.getChatId()) {
                                task.progressBar.get().setProgress(0);
                                task.progressBar.get().setVisibility(View.GONE);
                                // When the upload finishes the icon goes back from the pause icon
                                // to the file-type icon.
                                fileIcon.setImageResource(resId);
                            }
                        }
                    }

                    @Override
                    public void onStart() {

                    }
                };

                // The icon shows pause while the upload runs and the file-type icon while it is
                // paused.
                if (task != null) {
                    progress.setTag(msg.getChatId());
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(task.progress);
                    task.setProgressBar(progress);
                    if (UploadManager.isRunning(String.valueOf(msg.getChatId()))) {
                        fileIcon.setImageResource(R.drawable.small_pause_svg);
                    } else {
                        fileIcon.setImageResource(resId);
                    }
                    task.setListener(listener);
                } else {
                    // The tag is cleared so that no stale upload callback matches this bar.
                    progress.setVisibility(View.GONE);
                    progress.setTag(null);
                }
                // The save badge never shows on the upload path.
                saveBtn.setVisibility(View.GONE);
                downloadListener = null;
            } else {
                // A download registered for this chat id, possibly started during an earlier bind
                // or tap.
                final DownloadTask task = AppEnv.getCacheManager().getListener(String.valueOf(msg.getChatId()));

                downloadListener = new DownloadListener2() {
                    @Override
                    public void onComplete(String localPath) {
                        fileIcon.setImageResource(resId);
                    }

                    // onFinish shows a download-failed toast, or a network toast when offline,
                    // resets this bar if it is still tagged for this message, unregisters the task
                    // and deletes the cache file, so the next tap starts a fresh download.
                    @Override
                    public void onFinish() {
                        if (NetworkStateUtil.isNetworkAvailable()) {
                            String text = AppEnv.getAppContext().getResources().getString(R.string.download_file_failed);
                            ToastUtils.showShortText(text);
                        } else {
                            ToastUtils.showShortToast(R.string.network_unavailable);
                        }
                        if (task != null && task.progressBar != null && task.progressBar.get() != null) {
                            Object objTag = task.progressBar.get().getTag();
                            if (objTag != null && objTag.equals("" + msg.getChatId())) {
                                task.progressBar.get().setProgress(0);
                                task.progressBar.get().setVisibility(View.GONE);
                            }
                        }

                        AppEnv.getCacheManager().removeTask(String.valueOf(msg.getChatId()));
                        String cachePath = StoragePaths.fileDir + msg.getChatId() + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                        File cacheFile = new File(cachePath);
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(final int progess) {


                    }

                };

                // Download bars carry the chat id as a String tag; the Long tag of the upload path
                // would not match the equals check in onFinish.
                progress.setTag("" + msg.getChatId());

                // With a registered task its progress and the listener move to this bar; the save
                // badge stays hidden either way, and the icon shows pause only while the task is
                // active.
                if (task != null) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(task.progress);
                    task.setListener(downloadListener);
                    task.setProgressBar(progress);


                    String tag = "" + msg.getChatId();
                    if (AppEnv.getCacheManager().isActive(tag)) {
                        FriendiumLog.info("bindFileHolder ,onClick , 下载中");
                        fileIcon.setImageResource(R.drawable.small_pause_svg);
                        saveBtn.setVisibility(View.GONE);
                    } else {
                        saveBtn.setVisibility(View.GONE);
                    }


                } else {
                    progress.setVisibility(View.GONE);
                    progress.setProgress(0);

                    // Without a task the save badge shows only when neither the message's
                    // localPath file nor the cache file at fileDir/<chatId>.<extension> exists.
                    File file = null;
                    if (!TextUtils.isEmpty(resourceMsg.localPath)) {
                        file = new File(resourceMsg.localPath);
                    }

                    boolean show = true;
                    if (file != null && file.exists() && file.isFile()) {
                        show = false;
                    } else {
                        String cachePath = StoragePaths.fileDir + msg.getChatId() + "." + ChatMessageUtils.getFileExtension(resourceMsg);
                        file = new File(cachePath);
                        if (file.exists()) {
                            show = false;
                        } else {
                            show = true;
                        }
                    }

                    saveBtn.setVisibility(show ? View.VISIBLE : View.GONE);
                }
                listener = null;
            }

            // Copied into finals for the click handler; exactly one of the two is non-null,
            // matching the branch taken above.
            final TransferListener finalListener = listener;
            final DownloadListener2 finalDownloadListener = downloadListener;
            final View.OnClickListener fileClick = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (AppUtils.isRapidClick()) {
                        return;
                    }

                    if (overlayLayout.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    // Any tap hides the save badge first, even a tap that then only selects the
                    // bubble.
                    if (saveBtn.getVisibility() == View.VISIBLE) {
                        saveBtn.setVisibility(View.GONE);
                    }

                    if (adapter.multiSelectMode && onClickListener != null) {
                        onClickListener.onClick(v);
                        return;
                    }
                    // Both paths are rebuilt on each tap, so a download that finished after the
                    // bind is opened directly.
                    String localPath = resourceMsg.localPath;
                    String cachePath = StoragePaths.fileDir + msg.getChatId() + "." + ChatMessageUtils.getFileExtension(resourceMsg);

                    File localFile = null;
                    File cacheFile = new File(cachePath);


                    String tag = "" + msg.getChatId();

                    if (!TextUtils.isEmpty(localPath)) {
                        localFile = new File(localPath);
                    }

                    if (msg.getSenderId() == 0) {

                        //如果消息正在上传，则点击停止上传操作
                        if (UploadManager.isRunning(tag)) {
                            FriendiumLog.debug("bindFileHolder ,onClick , isUploading");
                            UploadManager.pauseUpload(tag);
                            fileIcon.setImageResource(resId);
                        } else {

                            // Resuming reuses the task from callbacks or creates one, ties it to
                            // this bar and listener, fills in a missing message or extra, stores
                            // it back, saves an upload record and restarts the upload from
                            // localPath.
                            TransferTask transferTask = UploadManager.callbacks.get(String.valueOf(msg.getChatId()));
                            if (transferTask == null) {
                                transferTask = UploadManager.createFileCallback(resourceMsg, msg);
                            }
                            transferTask.setProgressBar(progress);
                            transferTask.setListener(finalListener);


                            if (transferTask.message == null || transferTask.extraHelper == null) {
                                transferTask.setMessage(msg);
                                transferTask.setExtraHelper(resourceMsg);
                            }
                            fileIcon.setImageResource(R.drawable.small_pause_svg);
                            FriendiumLog.debug("bindFileHolder ,onClick , 重新开始上传 progress=" + transferTask.progress);
                            //继续上传
                            UploadManager.callbacks.put(String.valueOf(msg.getChatId()), transferTask);
                            UploadUtils.saveMessageUploadRecord(msg);
                            UploadManager.uploadFile(msg.getChatId(), resourceMsg.localPath, transferTask);


                            // Rebinding refreshes the icon, bar and tag from the task just stored.
                            bindFileMessage(context, msg, fileIcon, saveBtn, mFileName, mFileSize, bottomLayout, overlayLayout, isLeftSide, progress, adapter, onClickListener);


                        }
                    } else {

                        //先判断本地localPath是否存在,不存在再判断cachePath是否存在
                        if (localFile != null && localFile.exists() && localFile.isFile()) {


                            FriendiumLog.debug("bindFileHolder ,onClick , localPath1 exists");

                            // Paths ending in apk need permission code 8 before opening; a missing
                            // grant requests it and ends the tap.
                            if (localPath.endsWith("apk")) {
                                if (!PermissionHelper.hasPermission(context, 8)) {
                                    PermissionHelper.requestPermission(context, 8);
                                    return;
                                }
                            }
                            FileOpener.openFile(localPath);
                        } else if (cacheFile.exists() && cacheFile.isFile() && cacheFile.length() >= resourceMsg.size) {

                            // The cached copy opens only when it holds at least resourceMsg.size
                            // bytes, so the empty file created before a download, or a partly
                            // written one, is not opened.
                            FriendiumLog.debug("bindFileHolder ,onClick , localPath2 exists");

                            if (cachePath.endsWith("apk")) {
                                if (!PermissionHelper.hasPermission(context, 8)) {
                                    PermissionHelper.requestPermission(context, 8);
                                    return;
                                }
                            }
                            FileOpener.openFile(cachePath);
                        }

                        //停止下载
                        else if (AppEnv.getCacheManager().isActive(tag)) {
                            // A tap on a running download cancels it and restores the file-type
                            // icon.
                            FriendiumLog.debug("bindFileHolder ,onClick , 下载中");
                            AppEnv.getCacheManager().cancelTask(tag);
                            fileIcon.setImageResource(resId);
                        }

                        else {
                            FriendiumLog.debug("bindFileHolder ,onClick , 开始下载");
                            // The parent folder and an empty cache file are created before the
                            // download starts; a failure to create the file is only printed.
                            MediaFileUtils.ensureParentDir(cachePath);
                            try {
                                if (!cacheFile.exists()) {
                                    cacheFile.createNewFile();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            progress.setVisibility(View.VISIBLE);
                            fileIcon.setImageResource(R.drawable.small_pause_svg);
                            saveBtn.setVisibility(View.GONE);
                            // A fresh task ties this bar and the download listener to the chat id
                            // key.
                            DownloadTask task = AppEnv.getCacheManager().createBarListener(progress, finalDownloadListener, "" + msg.getChatId());
                            AppEnv.getCacheManager().downloadFile(tag, resourceMsg.url, cachePath, task);
                        }

                    }
                }
            };

            // Only the bottom layout takes taps; the icon and the save badge get no click listener
            // here.
            bottomLayout.setOnClickListener(fileClick);
        }
    }



    /**
     * Binds a video bubble: box orientation, duration, size and cover image, then upload progress
     * for sender id 0 or cached-file state for other senders, and a tap that pauses or resumes the
     * upload or opens the media viewer.
     */
    public static void bindVideoMessage(final Context context, final ChatMessage message, final
    TextView mFileName, final TextView mFileSize
            , final MLDraweeView mThumbImage, final ViewGroup mBottomLayout
            , final ViewGroup mVideoLayer, final ImageView mPlayIcon
            , final boolean isLeftSide, final RoundProgressBar progress
            , final MessageChatAdapter adapter, final View.OnClickListener onClickListener) {
        ExtMessage extraMessage = message.getExtra();

        // An extra that is not a VideoMsg leaves every view and listener as it was.
        if (extraMessage != null && extraMessage instanceof VideoMsg) {
            final VideoMsg resourceMsg = (VideoMsg) extraMessage;
            // Portrait videos (height greater than width, both non-zero) swap AppEnv.avatarWidth
            // and avatarHeight; unknown sizes get the landscape box.
            if (resourceMsg.width != 0 && resourceMsg.height != 0 && resourceMsg.height > resourceMsg.width) {
                mBottomLayout.getLayoutParams().width = AppEnv.avatarHeight;
                mBottomLayout.getLayoutParams().height = AppEnv.avatarWidth;
            } else {
                mBottomLayout.getLayoutParams().width = AppEnv.avatarWidth;
                mBottomLayout.getLayoutParams().height = AppEnv.avatarHeight;
            }

            // With storage unmounted the cover is cleared, while the duration and size text keep
            // whatever they showed before.
            if (!StorageUtils.isStorageUnmounted()) {
                if (resourceMsg.duration > 0) {
                    mFileName.setText(CalendarUtils.formatDuration(resourceMsg.duration));
                } else {
                    mFileName.setText("");
                }
                mFileSize.setText(FileUtils2.formatFileSize(resourceMsg.size));
                // A local cover file wins over the cover URL; both paths request a square of
                // avatarWidth on each side.
                if (!TextUtils.isEmpty(resourceMsg.coverLocalPath) && new File(resourceMsg.coverLocalPath).exists()) {
                    ImageOptions options = new ImageOptions();
                    options.localPath = resourceMsg.coverLocalPath;
                    options.resizeWidth = AppEnv.avatarWidth;
                    options.resizeHeight = AppEnv.avatarWidth;
                    FrescoUtils.displayRequest(options, mThumbImage);
                    mThumbImage.setTag("big");
                } else {
                    ImageOptions options = new ImageOptions();
                    if (!TextUtils.isEmpty(resourceMsg.coverUrl)) {
                        options.failureResId = R.drawable.img_load_failed;
                        // Suffix variant 0 is used for left-side bubbles and 1 otherwise, and the
                        // tag follows: "small" on the left, "big" on the right.
                        options.url = AppUtils.addImageSuffix(resourceMsg.coverUrl, isLeftSide ? 0 : 1);
                        options.resizeWidth = AppEnv.avatarWidth;
                        options.resizeHeight = AppEnv.avatarWidth;
                        if (!isLeftSide) {
                            mThumbImage.setTag("big");
                        } else {
                            mThumbImage.setTag("small");
                        }

                        options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY;
                        FrescoUtils.displayRequest(options, mThumbImage);


                    } else {
                        // With no cover at all the failure image shows, stretched to the view.
                        mThumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        FrescoUtils.setResourceImage(R.drawable.img_load_failed, mThumbImage);
                        mThumbImage.setTag("big");
                    }
                }
            } else {
                mThumbImage.setImageDrawable(null);
                mThumbImage.setTag(null);
            }


            // Sender id 0 marks the upload side, the same test the file and image binders use;
            // these videos hide the layer and always show the play icon, whose image reflects
            // upload state.
            if (message.getSenderId() == 0) {

                mVideoLayer.setVisibility(View.GONE);
                mPlayIcon.setVisibility(View.VISIBLE);


                final TransferTask task = UploadManager.callbacks.get(String.valueOf(message.getChatId()));

                if (task != null) {

                    String tag = "" + message.getChatId();
                    if (UploadManager.isRunning(tag)) {
                        mPlayIcon.setImageResource(R.drawable.small_pause_svg);
                    } else {
                        mPlayIcon.setImageResource(R.drawable.file_icon_upload_svg);
                    }

                    progress.setTag(message.getChatId());
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(task.progress);

                    // A task restored without its message or loader gets both from this bind.
                    if (task.message == null || task.loader == null) {
                        task.setMessage(message);
                        task.setLoader(resourceMsg);
                    }
                    task.setProgressBar(progress);

                    // As in the image and file binders, progress is written only to a bar whose
                    // Long tag still equals this chat id.
                    task.setListener(new TransferListener() {
                        @Override
                        public void onProgress(long totalLength, long currentLength, float taskProgress) {


                            if (task.progressBar != null && task.progressBar.get() != null) {
                                Object objTag = task.progressBar.get().getTag();
                                if (objTag != null) {
                                    if (objTag instanceof Long) {
                                        Long tag = (Long) objTag;
                                        if (tag.longValue() == message.getChatId()) {
                                            if (task.progressBar.get().getVisibility() != View.VISIBLE) {
                                                task.progressBar.get().setVisibility(View.VISIBLE);
                                            }
                                            task.progressBar.get().setProgress(task.progress);
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinished(String source) {
                            // The bar is cleared only when the task was not cancelled and has progress
                            // above 98.
                            if (!task.cancelled && task.progress > 98) {
                                if (task.progressBar != null && task.progressBar.get() != null) {
                                    Object objTag = task.progressBar.get().getTag();
                                    if (objTag != null) {
                                        if (objTag instanceof Long) {
                                            Long tag = (Long) objTag;
                                            if (tag.longValue() == message.getChatId()) {
                                                task.progressBar.get().setProgress(0);
                                                task.progressBar.get().setVisibility(View.GONE);
                                                mPlayIcon.setImageResource(R.drawable.small_play_svg);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    });
                } else {
                    progress.setVisibility(View.GONE);
                    mPlayIcon.setImageResource(R.drawable.small_play_svg);
                    progress.setTag(null);

                }


            } else {
                // Received videos show the play icon when the video exists at localPath or at
                // videoCacheDir/<chatId>.mp4; otherwise the layer is shown in place of the icon.
                mPlayIcon.setImageResource(R.drawable.small_play_svg);
                if (!TextUtils.isEmpty(resourceMsg.localPath) && new File(resourceMsg.localPath).exists()) {
                    mVideoLayer.setVisibility(View.GONE);
                    mPlayIcon.setVisibility(View.VISIBLE);
                } else {
                    String videoPath = StoragePaths.videoCacheDir + message.getChatId() + ".mp4";
                    if (new File(videoPath).exists()) {
                        mVideoLayer.setVisibility(View.GONE);
                        mPlayIcon.setVisibility(View.VISIBLE);
                    } else {
                        mVideoLayer.setVisibility(View.VISIBLE);
                        mPlayIcon.setVisibility(View.GONE);
                    }
                }

                // The progress bar is hidden and untagged for received videos.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                    progress.setTag(null);
                }


            }
            final View.OnClickListener videoClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isRapidClick()) {
                        return;
                    }

                    // In multi-select mode the tap selects the bubble instead of acting on the
                    // video.
                    if (adapter.multiSelectMode) {
                        onClickListener.onClick(v);
                    } else {
                        // Nothing happens without a current fragment, since both the viewer and
                        // the resume path run only inside this check.
                        if (adapter.getCurrentFragment() != null) {
                            String tag = "" + message.getChatId();

                            if (message.getSenderId() == 0) {

                                // For sender id 0 a tap pauses a running upload and shows the
                                // upload icon, or resumes a paused one.
                                if (UploadManager.isRunning(tag)) {
                                    UploadManager.pauseUpload(tag);
                                    mPlayIcon.setImageResource(R.drawable.file_icon_upload_svg);
                                } else {
                                    // Resuming fetches or creates the video task, sets cancelled
                                    // on it, builds an ImageMsg for the cover from the video's
                                    // file name, cover path and cover URL, stamps the chat id as
                                    // cacheTime on both extras, and uploads cover and video
                                    // together.
                                    TransferTask transferTask = UploadManager.getCallback(String.valueOf(message.getChatId()));
                                    if (transferTask == null) {
                                        transferTask = UploadManager.createVideoCallback(resourceMsg, message);
                                    }
                                    transferTask.cancelled = true;


                                    ImageMsg imageMsg = new ImageMsg();
                                    imageMsg.mimeType = "image/jpeg";
                                    imageMsg.fileName = resourceMsg.fileName;
                                    imageMsg.localPath = resourceMsg.coverLocalPath;
                                    imageMsg.cacheTime = message.getChatId();
                                    imageMsg.url = resourceMsg.coverUrl;

                                    resourceMsg.cacheTime = message.getChatId();

                                    mPlayIcon.setImageResource(R.drawable.small_pause_svg);


                                    //继续上传
                                    UploadManager.callbacks.put(String.valueOf(message.getChatId()), transferTask);
                                    UploadUtils.saveMessageUploadRecord(message);
                                    UploadManager.uploadVideo(imageMsg, resourceMsg, message, transferTask);

                                    // Rebinding attaches the progress listener to the task just
                                    // stored and updates the icon and bar.
                                    bindVideoMessage(context, message, mFileName, mFileSize, mThumbImage, mBottomLayout
                                            , mVideoLayer, mPlayIcon, isLeftSide, progress, adapter, onClickListener);


                                }


                            } else {

                                // The keyboard is hidden before the viewer opens.
                                if (adapter.isKeyboardShown()) {
                                    adapter.hideKeyboard();
                                }


                                // The viewer receives the adapter's image points and the message's
                                // conversation type, target, sequence and chat id.
                                ViewImageActivity.startFromFragment(adapter.getCurrentFragment(), adapter.getImageViewPoints(), message.getConversationType(), message.getTargetId(), message.getSequence(), message.getChatId(), false, adapter.isMeetMode);

                            }
                        }
                    }
                }
            };
            mThumbImage.setOnClickListener(videoClick);

            if (progress != null) {
                progress.setOnClickListener(videoClick);
            }

        }
    }



    /**
     * Binds an image bubble: sizes the view from the image's aspect ratio, shows upload progress
     * for sender id 0, loads the local original or a remote variant, and opens the viewer on a tap
     * of the image or GIF view. An OutOfMemoryError while binding is caught and printed, which can
     * leave the view partly bound.
     */
    public static void bindImageMessage(final Context context, final ChatMessage chatMessage,
                                        final MLDraweeView mPhotoView
            , final GifImageView gifImageView
            , final boolean needOriginWhenTap
            , final RoundProgressBar progress
            , final MessageChatAdapter adapter, final View.OnClickListener onClickListener
            ) {

        ExtMessage imageMsgObj = chatMessage.getExtra();
        if (imageMsgObj != null) {
            if (imageMsgObj instanceof ImageMsg) {
                final ImageMsg imageMsg = (ImageMsg) imageMsgObj;
                try {
                    // Size the bubble from the image's aspect ratio
                    ViewGroup.LayoutParams layoutParams = mPhotoView.getLayoutParams();
                    // GIF status comes from the mime type prefix, the same test isGifMessage uses.
                    boolean isGif = imageMsg.mimeType != null && imageMsg.mimeType.startsWith("image/gif");
                    String originUrl = imageMsg.localPath;
                    // wdRate is width over height, or 0 when either is missing, which keeps the
                    // square bubbleGoldenHeight box; for example 800x600 gives 1.333, which
                    // computeSizes handles in its fourth band.
                    float wdRate = imageMsg.width > 0 && imageMsg.height > 0 ? 1f * imageMsg.width / imageMsg.height : 0;
                    int viewWidth = AppEnv.bubbleGoldenHeight, viewHeight = AppEnv.bubbleGoldenHeight;
                    if (wdRate > 0) {
                        int[] wdAndHd = computeSizes(imageMsg.width, imageMsg.height, wdRate);
                        viewWidth = wdAndHd[0];
                        viewHeight = wdAndHd[1];
                        layoutParams.width = viewWidth;
                        layoutParams.height = viewHeight;
                    } else {
                        layoutParams.width = viewWidth;
                        layoutParams.height = viewHeight;
                    }


                    mPhotoView.setLayoutParams(layoutParams);


                    if (chatMessage.getSenderId() == 0) {
                        // For sender id 0 the bar ends up visible either way: at the task's
                        // progress raised to at least 1, or at 1 with no tag when no task is
                        // registered.
                        progress.setVisibility(View.GONE);
                        final TransferTask task = UploadManager.callbacks.get(String.valueOf(chatMessage.getChatId()));

                        if (task != null) {
                            progress.setTag(chatMessage.getChatId());
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(task.progress < 1 ? 1 : task.progress);
                            task.setProgressBar(progress);

                            // The callbacks update or hide the bar only while its Long tag still
                            // equals this chat id.
                            task.setListener(new TransferListener() {
                                @Override
                                public void onProgress(long totalLength, long currentLength, float taskProgress) {

                                    if (task.progressBar != null && task.progressBar.get() != null) {
                                        Object objTag = task.progressBar.get().getTag();
                                        if (objTag != null) {
                                            if (objTag instanceof Long) {
                                                Long tag = (Long) objTag;
                                                if (tag.longValue() == chatMessage.getChatId()) {
                                                    if (task.progressBar.get().getVisibility() != View.VISIBLE) {
                                                        task.progressBar.get().setVisibility(View.VISIBLE);
                                                    }
                                                    task.progressBar.get().setProgress(task.progress);
                                                }
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onFinished(String source) {
                                    if (task.progressBar != null && task.progressBar.get() != null) {
                                        Object objTag = task.progressBar.get().getTag();
                                        if (objTag != null) {
                                            if (objTag instanceof Long) {
                                                Long tag = (Long) objTag;
                                                if (tag.longValue() == chatMessage.getChatId()) {
                                                    task.progressBar.get().setProgress(0);
                                                    task.progressBar.get().setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress(1);
                            progress.setTag(null);
                        }
                    } else {


                        // Received images never show the bar.
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                            progress.setTag(null);
                        }
                    }

                    // A local original is loaded at the view size with center crop and animation
                    // off; GIFs are tagged "small" and other images "big".
                    boolean shouldLoadOriginFromFolder = !TextUtils.isEmpty(originUrl) && new File(originUrl).exists();
                    if (shouldLoadOriginFromFolder) {
                        ImageOptions options = new ImageOptions();
                        options.localPath = originUrl;
                        options.failureResId = R.drawable.img_load_failed;
                        options.animated = false;
                        options.resizeWidth = viewWidth;
                        options.resizeHeight = viewHeight;
                        options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP;
                        FrescoUtils.displayRequest(options, mPhotoView);
                        if (isGif) {
                            mPhotoView.setTag("small");
                        } else {
                            mPhotoView.setTag("big");
                        }


                    } else {
                        if (!TextUtils.isEmpty(imageMsg.url)) {

                            ImageOptions options = new ImageOptions();
                            //长图处理
                            boolean isLongPic = false;
                            // A long image is detected only when the original is not requested and
                            // a side exceeds 4096: scaled so its short side is 720, the long side
                            // must reach 4000; for example 1000x9000 gives 9000*720/1000 = 6480,
                            // so it counts as long.
                            if (!needOriginWhenTap && (imageMsg.width > 4096 || imageMsg.height > 4096)) {
                                FriendiumLog.warn("---长图 url=" + imageMsg.url + ",width=" + imageMsg.width + ",height=" + imageMsg.height);
                                if (imageMsg.width > imageMsg.height) {
                                    if (imageMsg.height > 0 && imageMsg.width * 720 / imageMsg.height >= 4000) {
                                        isLongPic = true;
                                    }
                                } else {
                                    if (imageMsg.width > 0 && imageMsg.height * 720 / imageMsg.width >= 4000) {
                                        isLongPic = true;
                                    }
                                }
                            }
                            // Variant 0 is requested for originals, GIFs and long images and
                            // variant 1 otherwise, and the tag records which: "small" for variant
                            // 0, "big" for variant 1.
                            options.url = AppUtils.addImageSuffix(imageMsg.url, needOriginWhenTap || isGif || isLongPic ? 0 : 1);
                            options.failureResId = R.drawable.img_load_failed;
                            options.resizeWidth = viewWidth;
                            options.resizeHeight = viewHeight;
                            options.animated = false;
                            if (needOriginWhenTap || isGif || isLongPic) {
                                mPhotoView.setTag("small");
                            } else {
                                mPhotoView.setTag("big");
                            }
                            options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY;
                            FrescoUtils.displayRequest(options, mPhotoView);
                        } else {

                            // With no URL the failure image shows and the tag is cleared.
                            ImageOptions options = new ImageOptions();
                            options.failureResId = R.drawable.img_load_failed;
                            options.url = "";
                            options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY;
                            FrescoUtils.displayRequest(options, mPhotoView);
                            mPhotoView.setTag(null);
                        }
                    }


                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

            } else {
                // An extra of another type clears the image and the tag, while a null extra clears
                // only the image; the tap listener is installed in every case.
                mPhotoView.setImageBitmap(null);
                mPhotoView.setTag(null);
            }
        } else {

            mPhotoView.setImageBitmap(null);
        }

        View.OnClickListener photoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isRapidClick()) {
                    return;
                }

                if(adapter.multiSelectMode && onClickListener != null){
                    onClickListener.onClick(v);
                    return;
                }


                if (adapter.isKeyboardShown()) {
                    adapter.hideKeyboard();
                }


                // The context is cast to Activity, so callers must pass an Activity context.
                ViewImageActivity.startFromActivity((Activity) context, adapter.getImageViewPoints(), chatMessage.getConversationType(), chatMessage.getTargetId(), chatMessage.getSequence(), chatMessage.getChatId(), false, adapter.isMeetMode);


            }
        };
        mPhotoView.setOnClickListener(photoClick);
        gifImageView.setOnClickListener(photoClick);

    }


    /**
     * Maps an aspect ratio (width over height) to a bubble size in six bands using the AppEnv
     * bubble bounds. Ratios below 0.35 and above 3 get a fixed short side of bubbleMinHeight; 0.35
     * to 0.618 and 1.618 to 3 use a golden-ratio box; ratios between keep the image's own ratio.
     * The image's own pixel size is clamped into each band's range, so small images are enlarged
     * and large ones shrunk.
     */
    public static int[] computeSizes(int imageWidth, int imageHeight, float rate) {
        int viewWidth;
        int viewHeight;
        if (rate < 0.35) {
            viewWidth = AppEnv.bubbleMinHeight;
            viewHeight = Math.max(Math.min(imageHeight, AppEnv.bubbleWidth), AppEnv.bubbleGoldenWidth);
        } else if (rate <= 0.618) {
            viewWidth = Math.min(Math.max(imageWidth, AppEnv.bubbleMinHeight), AppEnv.bubbleGoldenWidth);
            // For example a clamped width of 200 gives a height of 200/0.618, truncated to 323.
            viewHeight = (int) (viewWidth / 0.618);
        } else if (rate <= 1.0f) {
            viewHeight = Math.min(Math.max(imageHeight, AppEnv.bubbleMinHeight), AppEnv.bubbleWidth);
            // Near-square portraits keep their ratio: a clamped height of 300 with rate 0.75 gives
            // a width of 225.
            viewWidth = (int) (viewHeight * rate);
        } else if (rate <= 1.618) {
            viewWidth = Math.min(Math.max(imageWidth, AppEnv.bubbleMinHeight), AppEnv.bubbleWidth);
            viewHeight = (int) (viewWidth / rate);
        } else if (rate <= 3.0f) {
            viewHeight = Math.min(Math.max(imageHeight, AppEnv.bubbleMinHeight), AppEnv.bubbleGoldenWidth);
            // For example a clamped height of 150 gives a width of 150/0.618, truncated to 242.
            viewWidth = (int) (viewHeight / 0.618);
        } else {
            viewHeight = AppEnv.bubbleMinHeight;
            viewWidth = Math.max(Math.min(imageWidth, AppEnv.bubbleWidth), AppEnv.bubbleGoldenWidth);
        }

        return new int[]{viewWidth, viewHeight};
    }



    /**
     * Sizes and loads a sticker: the longer side is stickerSide, the GIF view copies the size, the
     * surrounding layout is widened to fit the time label, and the image loads from the local GIF
     * path when present or from the sticker URL with its thumbnail. Missing local paths are
     * derived through AnimeUtils and written back into the extra.
     */
    public static void bindStickerMessage(final ChatMessage chatMessage, final MLDraweeView
            stickyImage, final
    GifImageView stickyImageGif,
                                          final ViewGroup
                                                  stickyImageLayout, final TextView mContent, final boolean
                                                  showSmallPic, final int type
    ) {
        final ExtMessage extraMsg = chatMessage.getExtra();
        // Any other extra leaves the views as they were.
        if (extraMsg != null && extraMsg instanceof ExtStickeyMsg) {

            final ExtStickeyMsg extraStickySticker = (ExtStickeyMsg) extraMsg;
            int size;
            ViewGroup.LayoutParams params = stickyImage.getLayoutParams();

            // Measured once, from the first sticker's time text at the content view's text size
            // plus 8dp, and reused for every later sticker whatever its own time text is.
            if (cachedStickyWidth == 0) {
                String timeText = DateFormatUtils.formatTime(chatMessage.getTimestamp());
                Paint paint = mContent.getPaint();
                paint.setTextSize(mContent.getTextSize());
                cachedStickyWidth = (int) paint.measureText(timeText) + DisplayUtils.dpToPxDefault(8.0F);

            }


            if (extraStickySticker.width > 0 && extraStickySticker.height > 0) {
                int wd = extraStickySticker.width;
                int hd = extraStickySticker.height;
                // For example a 200x100 sticker gets width stickerSide and height
                // stickerSide*100/200, half of it; unknown sizes give a square.
                if (wd > hd) {
                    //固定宽，计算高
                    params.width = size = stickerSide;
                    params.height = (int) ((float) (size * hd) / wd);
                } else {
                    //固定高，计算宽
                    params.height = size = stickerSide;
                    params.width = (int) ((float) (size * wd) / hd);
                }
            } else {
                params.height = params.width = size = stickerSide;
            }

            // The GIF view always gets the same size as the sticker image.
            stickyImageGif.getLayoutParams().width = params.width;
            stickyImageGif.getLayoutParams().height = params.height;


            if (stickyImageLayout != null) {
                // The layout is at least minBubbleWidth and at least the cached time width, so a
                // narrow sticker still leaves room for its label.
                int layoutWidth = Math.max(minBubbleWidth, cachedStickyWidth);
                if (params.width < layoutWidth) {
                    stickyImageLayout.getLayoutParams().width = layoutWidth;
                } else {
                    stickyImageLayout.getLayoutParams().width = params.width;
                }
            }

            // Derived paths are stored on the extra object itself, so later binds of the same
            // extra skip this step.
            if (TextUtils.isEmpty(extraStickySticker.bigLocalPath)) {
                // Type 0 stickers pass stickerId/1000 to AnimeUtils; other types pass 0.
                if (extraStickySticker.type == 0) {
                    extraStickySticker.bigLocalPath = AnimeUtils.getStickerGifPath(extraStickySticker.stickerId / 1000L, extraStickySticker);
                } else {
                    extraStickySticker.bigLocalPath = AnimeUtils.getStickerGifPath(0L, extraStickySticker);
                }
            }


            if (TextUtils.isEmpty(extraStickySticker.iconLocalPath)) {
                if (extraStickySticker.type == 0) {
                    extraStickySticker.iconLocalPath = AnimeUtils.getStickerPngPath(extraStickySticker.stickerId / 1000L, extraStickySticker);
                } else {
                    // For types other than 0 the icon path is also the GIF path.
                    extraStickySticker.iconLocalPath = AnimeUtils.getStickerGifPath(0L, extraStickySticker);
                }
            }

            // The big local file wins when it exists; it is animated, with a rounded-corner
            // overlay and fit-center scaling.
            boolean shouldLoadingLocal = extraStickySticker.bigLocalPath != null && new File(extraStickySticker.bigLocalPath).exists();
            if (shouldLoadingLocal) {

                ImageOptions options = new ImageOptions();
                options.localPath = extraStickySticker.bigLocalPath;
                options.animated = true;
                options.failureResId = R.drawable.none;
                stickyImage.getHierarchy().setOverlayImage(stickyImage.getResources().getDrawable(R.drawable.sticker_corner_round_bg));
                options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER;
                FrescoUtils.displayRequest(options, stickyImage);

                stickyImage.setTag("big");
            } else {
                // Remote stickers animate when the URL ends in .gif or the type is 1; the
                // thumbnail URL goes in as remoteUrl.
                boolean isGif = (extraStickySticker.stickerUrl != null && extraStickySticker.stickerUrl.endsWith(".gif")) || extraStickySticker.type == 1;
                String url = extraStickySticker.stickerUrl;

                ImageOptions options = new ImageOptions();

                options.url = url;
                options.failureResId = R.drawable.none;
                stickyImage.getHierarchy().setOverlayImage(stickyImage.getResources().getDrawable(R.drawable.sticker_corner_round_bg));
                options.actualScaleType = com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER;
                options.animated = isGif;
                options.remoteUrl = extraStickySticker.thumbnailUrl;
                stickyImage.setTag("big");
                FrescoUtils.displayRequest(options, stickyImage);
            }
        }
    }


    /**
     * Placeholder appended after the invisible text when no time is shown; bindTextMessage uses a
     * longer one when it is.
     */
    private static final String ellipsisConstant = "  0:0-";


    /**
     * Fills a text bubble: detects right-to-left text once per message, builds the emoji-replaced
     * span, sets an invisible twin view to the text plus a placeholder so the bubble reserves
     * space for the time label, sets layout and text direction, and then linkifies the span into
     * the visible view. An empty body clears both views.
     */
    public static void bindTextMessage(boolean showTime, final ViewGroup viewGroup, final Context
            context, final ChatMessage msg,
                                       final TextView fromContent, final TextView mTimeView
            , final ArrayList<String> uris, final LinkClickCallback callback) {
        String str = msg.getBody();

        if (!TextUtils.isEmpty(str)) {
            // On this manufacturer, when needsNewLine is set (nothing sets it yet), the placeholder is always a
            // newline.
            boolean shouldAddEllipsis = AppEnv.deviceModel.contains("HUAWEI") && needsNewLine;
            // Direction is decided from the first printable character and cached on the message,
            // so the check runs once per message; a space result counts as left-to-right.
            if (!msg.rtlChecked) {
                char firstChar = ZawgyiDetector2.firstPrintableChar(str);
                msg.isRtl = ' ' != firstChar && ZawgyiDetector2.isArabicChar(firstChar);
                msg.rtlChecked = true;
            }
            // The 12/24-hour setting is read on every bind, so a change applies at the next bind.
            boolean is24HourFormat = DateFormatUtils.is24HourFormat();
            StringBuilder ellipsisPrefix = new StringBuilder();
            // The placeholder grows by two characters for 12-hour time and by two more for text
            // over 40 characters, widening the reserved space.
            ellipsisPrefix.append(showTime ? "  0:00A-" : ellipsisConstant);

            if (!is24HourFormat) {
                ellipsisPrefix.append("AA");
            }

            if (str.length() > 40) {
                ellipsisPrefix.append("AA");
            }

            // Emojis are replaced using the content view's font metrics and text size.
            SpannableStringBuilder contentSpan = new SpannableStringBuilder(EmojiUtils.replaceEmojis(str, fromContent.getPaint().getFontMetricsInt(), (int) fromContent.getTextSize(), false));

            // Invisible copy of the text plus a placeholder that reserves room for the time label
            SpannableStringBuilder timeStr = new SpannableStringBuilder().append(contentSpan);
            if (shouldAddEllipsis) {
                timeStr.append("\n");
            } else {
                // RTL text and text over 500 characters get a newline instead, which puts the time
                // on its own line rather than after the last line.
                timeStr.append(msg.isRtl || str.length() > 500 ? "\n" : ellipsisPrefix);
            }

            mTimeView.setText(timeStr);
            // INVISIBLE keeps the twin's size in the layout while it is not drawn.
            mTimeView.setVisibility(View.INVISIBLE);

            // viewGroup may be null; when present its layout direction follows the text direction.
            if (viewGroup != null) {
                viewGroup.setLayoutDirection(msg.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            }

            fromContent.setTextDirection(msg.isRtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
            // The span built above is passed in, so linkifyText skips its own sticker filtering of
            // the raw text.
            linkifyText(context, str, contentSpan, fromContent, msg, uris, callback);
        } else {
            fromContent.setText("");
            mTimeView.setText("");
        }
    }

    /**
     * Adds link spans to the text, highlights mentions for type 11, then gives each MLURLSpan a
     * tap action chosen by scheme and collects phone, mail and web targets into validLinks without
     * duplicates. Every tap action does nothing while ChatUtil.multiSelectMode is set. The span is
     * finally set on the view with LinkMovementMethod so that its spans receive taps.
     */
    public static void linkifyText(final Context context,
                                   String text,
                                   Spannable spanString,
                                   TextView contentTextView,
                                   final ChatMessage message,
                                   final ArrayList<String> validLinks,
                                   final LinkClickCallback callback) {
        // A null span is rebuilt from the raw text through StickerTextHelper's filter with mode 2.
        if (spanString == null) {
            String originText = StickerTextHelper.getInstance().filterText(text, 2).toString();
            spanString = new SpannableStringBuilder(originText);
        }

        TextLinkifier.linkify(spanString, 7, null, message.getMessageType() == 11);
        // For type 11 the extra is cast to AtMsg; atType 2 highlights all members, any other type
        // only the listed users.
        if (message.getMessageType() == 11) {
            AtMsg atMsg = (AtMsg) message.getExtra();
            if (atMsg != null) {
                boolean atAll = atMsg.atType == 2;
                if (!atAll) {
                    TextLinkifier.highlightMentions(spanString, atMsg.atUsers);
                } else {
                    TextLinkifier.highlightAllMembers(spanString);
                }
            }
        }

        //设置点击事件
        ClickableSpan[] spans = spanString.getSpans(0, spanString.length(), ClickableSpan.class);
        for (int i = 0; i < spans.length; i++) {
            if (spans[i] instanceof MLURLSpan) {
                final MLURLSpan span = (MLURLSpan) spans[i];
                // encodedPart is the part after the scheme, such as the number in a tel: link.
                final Uri uri = Uri.parse(span.getURL());
                final String encodedPart = uri.getEncodedSchemeSpecificPart();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    // Branch order matters: tel comes first, then the whole-text check, which
                    // sends every non-phone link in a message containing certain short-link hosts,
                    // the current storage path or a banned word to the callback instead of opening
                    // it.
                    if (scheme.equalsIgnoreCase("tel")) {
                        if (!validLinks.contains(encodedPart)) {
                            validLinks.add(encodedPart);
                        }
                        span.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While ChatUtil.multiSelectMode is set, link taps do nothing.
                                if (ChatUtil.multiSelectMode) {
                                    return;
                                }
                                // Opens the dialer prefilled with the number; a missing dialer
                                // activity is only logged.
                                if (null != uri && null != validLinks && !validLinks.isEmpty()) {
                                    Uri callAddr = Uri.parse("tel:" + encodedPart);
                                    Intent intent = new Intent(Intent.ACTION_DIAL, callAddr);
                                    try {
                                        context.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        FriendiumLog.warn("Activity to handle Email link not found");
                                    }
                                }
                            }
                        });
                    } else if (text.contains("msg.gl/") || text.contains("frd.im/") || (StoragePaths.currentPath != null && text.contains(StoragePaths.currentPath)) || ChatMessageUtils.containsBannedWord(text)) {
                        span.setClickListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                if (ChatUtil.multiSelectMode) {
                                    return;
                                }

                                // The tap needs a callback and a non-null URL; otherwise it does
                                // nothing.
                                if (callback != null && span.getURL() != null) {
                                    String url = span.getURL();
                                    // Web URLs are reduced by GroupUtil.extractLinkName before
                                    // reaching the callback, and every result is trimmed.
                                    if (url.startsWith("https:") || url.startsWith("Https:") || url.startsWith("http") || url.startsWith("Http"))
                                        url = GroupUtil.extractLinkName(url);

                                    callback.onLinkClick(url.trim());
                                }

                            }
                        });
                    } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("rtsp")) {
                        // Web links are recorded by their full URI, phone and mail links by the
                        // scheme-specific part.
                        if (!validLinks.contains(uri.toString())) {
                            validLinks.add(uri.toString());
                        }
                        span.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (ChatUtil.multiSelectMode) {
                                    return;
                                }
                                if (null != uri) {
                                    String url = span.getURL();
                                    // Store links with an id query parameter go to StoreLinkUtils;
                                    // without an id, and for any other URL, the in-app web view
                                    // opens.
                                    if (url != null && url.contains("play.google.com/store")) {
                                        String id = StoreLinkUtils.getQueryParam(url, "id");
                                        if (TextUtils.isEmpty(id)) {
                                            MLWebViewActivity.openUrl(url, context);
                                        } else {
                                            StoreLinkUtils.openStoreLink(context, id, url);
                                        }
                                    } else {
                                        MLWebViewActivity.openUrl(url, context);
                                    }
                                }
                            }
                        });
                    } else if (scheme.equalsIgnoreCase("mailto")) {
                        if (!validLinks.contains(encodedPart)) {
                            validLinks.add(encodedPart);
                        }
                        span.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ChatUtil.multiSelectMode) {
                                    return;
                                }
                                if (null != uri && null != validLinks && !validLinks.isEmpty()) {
                                    Uri mailAddr = Uri.parse("mailto:" + encodedPart);
                                    Intent email = new Intent(Intent.ACTION_VIEW, mailAddr);
                                    // The app's package name goes along as the browser application
                                    // id extra on the mailto intent.
                                    email.putExtra("com.android.browser.application_id", AppEnv.getAppContext().getPackageName());
                                    try {
                                        context.startActivity(email);
                                    } catch (ActivityNotFoundException e) {
                                        FriendiumLog.warn("Activity to handle Email link not found");
                                    }
                                }
                            }
                        });
                    } else {
                        // Other schemes are only recorded and get no tap action.
                        if (!validLinks.contains(encodedPart)) {
                            validLinks.add(encodedPart);
                        }
                    }
                }
            }
        }
        contentTextView.setText(spanString);
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Binds a quoted-message preview whose sender name comes from the caches, shown as "@" plus
     * that name.
     */
    public static void bindReferenceView(final int messageType, final long mypeerId, final MessageDto extraMessage,
                                         TextView referDesc,
                                         TextView referTitle,
                                         MLDraweeView referImage,
                                         ImageView videoIcon,
                                         TextView durationTextView) {
        bindReferenceContent(
            null,
            messageType,
            mypeerId,
            extraMessage,
            referDesc,
            referTitle,
            referImage,
            videoIcon,
            durationTextView);
    }

    /**
     * Fills a quoted-message preview by quoted type: audio, cards, location and files show a label
     * with an icon, types 1 and 11 show the quoted text, and types 2, 5 and 61 show the image,
     * with play icon and duration only for type 5. Types not listed only update the name and
     * duration visibility and leave the other views as they were.
     */
    public static void bindReferenceContent(String senderNameOverride,
                                            int messageType,
                                            long mypeerId,
                                            final MessageDto extraMessage,
                                            TextView nicknameTextView,
                                            TextView referTitle,
                                            MLDraweeView referImage,
                                            ImageView videoIcon,
                                            TextView durationTextView) {

        // A non-null override is shown as given; otherwise "@" is put before the looked-up name,
        // which can be empty and then leaves just "@".
        String senderName =
            senderNameOverride != null
            ? senderNameOverride
            : "@" + getSenderName(messageType, mypeerId, extraMessage);

        nicknameTextView.setVisibility(View.VISIBLE);
        StickerTextHelper.setStickerText(nicknameTextView, senderName);

        durationTextView.setVisibility(extraMessage.msgType == 5 ? View.VISIBLE : View.GONE);

        switch (extraMessage.msgType) {
            case 3:
            case 23:
                // Audio types 3 and 23 show a localized audio label with the audio icon.
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                String audioDesc = AppEnv.getAppContext().getResources().getString(R.string.file_type_audio);
                referTitle.setText(audioDesc);
                bindCompoundDrawable(referTitle, R.drawable.reference_audio_svg);
                break;
            case 1:
            case 11:
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                // The quoted text is shown with sticker rendering, and any icon left from a
                // previous bind is cleared.
                String textContent = StringUtils.emptyIfNull(extraMessage.data.text);
                StickerTextHelper.setStickerText(referTitle, textContent);
                referTitle.setCompoundDrawables(null, null, null, null);
                break;
            case 2:
            case 5:
            case 61:
                // 图片/视频
                referImage.setVisibility(View.VISIBLE);
                referTitle.setVisibility(View.GONE);
                if (extraMessage.msgType == 5) {
                    videoIcon.setVisibility(View.VISIBLE);
                    durationTextView.setText(CalendarUtils.formatDuration(extraMessage.data.duration));
                } else {
                    videoIcon.setVisibility(View.GONE);
                }

                // Type 61 loads the image URL as is; types 2 and 5 add suffix variant 0.
                if (extraMessage.msgType == 61) {
                    FrescoUtils.loadUrlWithPlaceholder(StringUtils.emptyIfNull(extraMessage.data.imageUrl), R.drawable.img_load_failed, referImage);
                } else {
                    String imgUrl = StringUtils.emptyIfNull(extraMessage.data.imageUrl);
                    imgUrl = AppUtils.addImageSuffix(imgUrl, 0);
                    FrescoUtils.loadUrlWithPlaceholder(imgUrl, R.drawable.img_load_failed, referImage);
                }
                break;
            case 6:
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                String contactCardDesc = AppEnv.getAppContext().getResources().getString(R.string.file_type_contact_card);
                referTitle.setText(contactCardDesc);
                bindCompoundDrawable(referTitle, R.drawable.reference_namecard_svg);
                break;
            // Type 9 shows the same contact-card label and icon as type 6.
            case 9:
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                String userCardDesc = AppEnv.getAppContext().getResources().getString(R.string.file_type_contact_card);
                referTitle.setText(userCardDesc);
                bindCompoundDrawable(referTitle, R.drawable.reference_namecard_svg);
                break;
            case 7:
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                StickerTextHelper.setStickerText(referTitle, StringUtils.emptyIfNull(extraMessage.data.locationDesc));
                bindCompoundDrawable(referTitle, R.drawable.reference_location_svg);
                break;
            case 10:
                referImage.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
                referTitle.setVisibility(View.VISIBLE);
                StickerTextHelper.setStickerText(referTitle, StringUtils.emptyIfNull(extraMessage.data.fileName));
                // getReferenceIcon returns the file icon for type 10.
                bindCompoundDrawable(referTitle, getReferenceIcon(extraMessage));
                break;
            default:
                break;
        }
    }

    /**
     * An icon id of 0 or less clears the drawables; otherwise the drawable is bounded to its
     * minimum size, which setCompoundDrawables needs, and placed on the left.
     */
    public static void bindCompoundDrawable(TextView tv, int iconRes) {
        if (iconRes <= 0) {
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable drawable = DrawableUtils.getDrawable(iconRes);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Returns 0 for types without an icon, which bindCompoundDrawable treats as no icon.
     */
    public static int getReferenceIcon(MessageDto extraMessage) {
        int type = extraMessage.msgType;
        if (type == 3 || type == 23) {
            return R.drawable.reference_audio_svg;
        }
        if (type == 6 || type == 9) {
            return R.drawable.reference_namecard_svg;
        }
        if (type == 7) {
            return R.drawable.reference_location_svg;
        }
        if (type == 10) {
            return R.drawable.reference_file_svg;
        }
        return 0;
    }

    /**
     * Looks up the quoted sender's name: the user cache's display name, then, for non-zero message
     * types only, the group member's sort key in group mypeerId; if still empty, the quoted
     * message's first and last names joined.
     */
    public static String getSenderName(int messageType, long mypeerId, MessageDto extraMessage) {

        String nickname = null;
        // For messageType 0 only the user cache is consulted.
        if (messageType == 0) {
            final UserCache cache = UserCacheManager.getCached(extraMessage.sender);
            if (cache != null) {
                nickname = cache.getDisplayName();
            }
        } else {
            final UserCache cache = UserCacheManager.getCached(extraMessage.sender);
            if (cache != null) {
                nickname = cache.getDisplayName();
            }else{

                final GroupMember member = GroupCacheManager.INSTANCE.getMember(mypeerId, extraMessage.sender);
                if (member != null) {
                    nickname = member.getSortKey();
                }
            }
        }

        String senderName;
        if (TextUtils.isEmpty(nickname)) {
            senderName = AppUtils.joinNamesOrEmpty(extraMessage.firstName, extraMessage.lastName);
        }else{
            senderName = nickname;
        }
        return senderName;
    }


    /**
     * Loads a bitmap for uri and sets it center-cropped, but only if the tag view still carries
     * this uri when the load returns, so a recycled row does not show a stale image.
     */
    public static void loadThumbnailInto(final String uri, final MLDraweeView view
            , int viewWidth, final View tag) {

        final String targetUri = uri;

        tag.setTag(targetUri);

        FrescoUtils.loadBitmap(null, uri, new UriLoadCallback<Bitmap>() {
            @Override
            public void onSuccess(Uri uri, Bitmap data) {
                Object objTag = tag.getTag();
                if (objTag != null && objTag.equals(targetUri)) {
                    if (data != null) {
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        view.setImageBitmap(data);

                        view.setTag("big");
                    }
                }
            }

            @Override
            public void onFailure(Uri uri, Throwable throwable) {
            }

            @Override
            public void onCancelled(Uri uri) {

            }
        });

    }

    /**
     * Uses the same tag check as loadThumbnailInto; bitmaps whose longer side is under 3600 are
     * set directly, larger ones are decoded again from Fresco's cached file on a background task
     * and posted back; for example 1080x3000 is set directly and 1080x4000 takes the background
     * path.
     */
    public static void loadLargeThumbnailInto(final String uri, final MLDraweeView view
            , int viewWidth, final View tag) {

        tag.setTag(uri);

        FrescoUtils.loadBitmap(null, uri, new UriLoadCallback<Bitmap>() {
            @Override
            public void onSuccess(Uri loadedUri, Bitmap data) {
                Object objTag = tag.getTag();
                if (objTag != null && objTag.equals(uri)) {
                    if (data != null) {
                        final int width = data.getWidth();
                        final int height = data.getHeight();

                        // Bitmaps with a zero or negative side are ignored.
                        if (width <= 0 || height <= 0) {
                            return;
                        }
                        // A large bitmap with no cached file is not shown at all.
                        final File file = FrescoUtils.getCachedFile(uri);
                        if (Math.max(width, height) < 3600) {
                            view.setTag("big");
                            view.setImageBitmap(data);
                        } else if (file != null && file.exists()) {
                            // Very large bitmaps are decoded off the main thread
                            AsyncExecutor.submitTask(new Runnable() {
                                @Override
                                public void run() {
                                    final Bitmap bitmap = BitmapUtils.decodeRegionThumbnail(file.getAbsolutePath(), width, height);
                                    Object objTag = tag.getTag();
                                    if (bitmap != null && objTag != null && objTag.equals(uri)) {
                                        AppEnv.getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setTag("big");
                                                view.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                }
                            });
                        }


                    }
                }
            }

            @Override
            public void onFailure(Uri uri, Throwable throwable) {
            }

            @Override
            public void onCancelled(Uri uri) {

            }
        });

    }



    public static void bindGifImage(final ImageMsg imageMsg, final MLDraweeView imageView, final
    GifImageView gifView, final long messageId) {
        if (imageMsg == null || imageView == null || gifView == null) {
            return;
        }

        // The GIF view takes the image view's current width and height so both occupy the same
        // box.
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            ViewGroup.LayoutParams gifParams = gifView.getLayoutParams();
            gifParams.width = params.width;
            gifParams.height = params.height;
            gifView.setLayoutParams(gifParams);
        }

        File file = null;
        if (!TextUtils.isEmpty(imageMsg.localPath)) {
            file = new File(imageMsg.localPath);
        }

        // A missing local file falls back to Fresco's disk cache for the URL.
        if (file == null || !file.exists()) {
            file = FrescoUtils.getCachedFile(imageMsg.url);
        }

        if (file != null) {
            pl.droidsonroids.gif.GifDrawableBuilder builder = new pl.droidsonroids.gif.GifDrawableBuilder().from(file);

            try {
                final GifDrawable gifDrawable = builder.build();
                // Single-frame GIFs show the static image view and hide the GIF view; animated
                // ones play at normal speed with AppEnv.borderWidth corners while the static view
                // turns INVISIBLE and keeps its layout slot.
                if(gifDrawable !=null && gifDrawable.getNumberOfFrames() == 1){
                    gifView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setTag("big");
                }else{
                    gifView.setImageDrawable(gifDrawable);
                    gifDrawable.setCornerRadius((float) AppEnv.borderWidth);
                    gifDrawable.setSpeed(1.0F);
                    gifDrawable.start();

                    imageView.setVisibility(View.INVISIBLE);
                    imageView.setTag("big");
                }


            } catch (IOException e) {
                // A decode failure tags the static view "small" and logs, with no retry.
                e.printStackTrace();
                imageView.setTag("small");
                FriendiumLog.warn("bindGifException ---" );

            }
            // Returns once a file was found, whether or not decoding worked.
            return;
        }

        // The GIF view is tagged with the URL so that the callback acts only if the view was not
        // rebound meanwhile.
        gifView.setTag(imageMsg.url);
        FrescoUtils.loadBitmap(null, imageMsg.url, new UriLoadCallback<Bitmap>() {
            @Override
            public void onSuccess(Uri uri, Bitmap data) {
                Object objTag = gifView.getTag();

                if (objTag != null && objTag.equals(imageMsg.url)) {
                    if (data != null) {

                        // The decoded bitmap is not shown; the GIF is read from Fresco's cached
                        // file for the URL instead.
                        File file = FrescoUtils.getCachedFile(imageMsg.url);
                        if(file !=null){

                            pl.droidsonroids.gif.GifDrawableBuilder builder = new pl.droidsonroids.gif.GifDrawableBuilder().from(file);

                            try {
                                final GifDrawable gifDrawable = builder.build();
                                if(gifDrawable !=null && gifDrawable.getNumberOfFrames() == 1){
                                    imageView.setVisibility(View.VISIBLE);
                                    gifView.setVisibility(View.GONE);
                                    imageView.setTag("big");
                                }else{
                                    gifView.setImageDrawable(gifDrawable);
                                    gifDrawable.setCornerRadius((float) AppEnv.borderWidth);
                                    gifDrawable.setSpeed(1.0F);
                                    gifDrawable.start();

                                    imageView.setVisibility(View.INVISIBLE);
                                    imageView.setTag("big");
                                }

                            } catch (IOException e) {
                                imageView.setTag("small");
                                e.printStackTrace();
                                FriendiumLog.warn("bindGifException ---" );
                            }
                        }else{
                            // A successful load with no cached file tags the static view "small".
                            imageView.setTag("small");
                            FriendiumLog.warn("loadImageBitmap gif failed");
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Uri uri, Throwable throwable) {

                final Object objTag = gifView.getTag();

                // Retry once per message after a short delay
                if (objTag != null && objTag.equals(imageMsg.url)) {
                    // The id is added before posting, so each message gets at most one retry while
                    // it stays in failedGifIds; the retry calls bindGifImage again after 300ms.
                    if(!failedGifIds.contains(messageId)){
                        failedGifIds.add(messageId);
                        AppEnv.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bindGifImage(imageMsg, imageView, gifView, messageId);
                            }
                        }, 300L);

                    }
                }

            }

            @Override
            public void onCancelled(Uri uri) {

            }
        });

    }

    /**
     * Receives link text from linkifyText's callback branch, trimmed, with web URLs already
     * reduced by GroupUtil.extractLinkName.
     */
    public interface LinkClickCallback {
        public void onLinkClick(String link);
    }

    /**
     * True only for type 2 messages whose extra is an ImageMsg with a mime type starting with
     * image/gif.
     */
    public static boolean isGifMessage(ChatMessage message) {
        if (message.getMessageType() == 2) {
            ExtMessage extraMsg = message.getExtra();
            if (extraMsg != null && extraMsg instanceof ImageMsg) {
                ImageMsg imageMsg = (ImageMsg) extraMsg;
                if (imageMsg.mimeType != null && imageMsg.mimeType.startsWith(
                        "image/gif")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Chooses the bubble background drawable: id 0 and any id below 1000, negative ones included,
     * give the default left or right bubble by side; ids 1002 to 1116 and 1118 map to a themed
     * border that is the same on both sides; 1001, 1117 and any other unlisted id return 0. For
     * example (true, 5) gives chat_bg_left and (false, 1117) gives 0.
     */
    public static int getBubbleBackground(boolean isLeft, int bubbleId) {
        int background = 0;
        if (bubbleId == 0) {
            background = isLeft ? R.drawable.chat_bg_left : R.drawable
                    .chat_bg_right;
        } else {
            if (bubbleId < 1000) {
                background = isLeft ? R.drawable.chat_bg_left : R.drawable
                        .chat_bg_right;
            } else {
                switch (bubbleId) {
                    case 1002:
                        background = R.drawable.right_bord_hamster;
                        break;
                    case 1003:
                        background = R.drawable.right_bord_spring;
                        break;
                    case 1004:
                        background = R.drawable.right_bord_wave;
                        break;
                    case 1005:
                        background = R.drawable.right_bord_yellow;
                        break;
                    case 1006:
                        background = R.drawable.border_led;
                        break;
                    case 1007:
                        background = R.drawable.border_basketball;
                        break;
                    case 1008:
                        background = R.drawable.border_bear_boot;
                        break;
                    case 1009:
                        background = R.drawable.border_monster;
                        break;
                    case 1010:
                        background = R.drawable.border_orange;
                        break;
                    case 1011:
                        background = R.drawable.border_pink;
                        break;
                    case 1012:
                        background = R.drawable.border_blue_stars;
                        break;
                    case 1013:
                        background = R.drawable.border_tv;
                        break;
                    case 1014:
                        background = R.drawable.border_pink_ear;
                        break;
                    case 1015:
                        background = R.drawable.border_shoe;
                        break;
                    case 1016:
                        background = R.drawable.border_cat;
                        break;
                    case 1017:
                        background = R.drawable.border_rainbow;
                        break;
                    case 1018:
                        background = R.drawable.border_emoj_cowboy;
                        break;
                    case 1019:
                        background = R.drawable.border_emoj_heart;
                        break;
                    case 1020:
                        background = R.drawable.border_emoj_monkey;
                        break;
                    case 1021:
                        background = R.drawable.border_emoj_hat;
                        break;
                    case 1022:
                        background = R.drawable.border_emoj_shit;
                        break;
                    case 1023:
                        background = R.drawable.border_window;
                        break;
                    case 1024:
                        background = R.drawable.border_cd;
                        break;
                    case 1025:
                        background = R.drawable.border_panda1;
                        break;
                    case 1026:
                        background = R.drawable.border_panda2;
                        break;
                    case 1027:
                        background = R.drawable.border_smiley;
                        break;
                    case 1028:
                        background = R.drawable.border_blue;
                        break;
                    case 1029:
                        background = R.drawable.border_colorful;
                        break;
                    case 1030:
                        background = R.drawable.border_lake;
                        break;
                    case 1031:
                        background = R.drawable.border_aurora;
                        break;
                    case 1032:
                        background = R.drawable.border_bling;
                        break;
                    case 1033:
                        background = R.drawable.border_marca;
                        break;
                    case 1034:
                        background = R.drawable.border_broken;
                        break;
                    case 1035:
                        background = R.drawable.border_bullet;
                        break;
                    case 1036:
                        background = R.drawable.border_brazil;
                        break;
                    case 1037:
                        background = R.drawable.border_china;
                        break;
                    case 1038:
                        background = R.drawable.border_melon;
                        break;
                    case 1039:
                        background = R.drawable.border_mouth;
                        break;
                    case 1040:
                        background = R.drawable.border_steam;
                        break;
                    case 1041:
                        background = R.drawable.border_trill;
                        break;
                    case 1042:
                        background = R.drawable.border_fire;
                        break;
                    case 1043:
                        background = R.drawable.border_duck;
                        break;
                    case 1044:
                        background = R.drawable.border_gradient1;
                        break;
                    case 1045:
                        background = R.drawable.border_gradient2;
                        break;
                    case 1046:
                        background = R.drawable.border_snow;
                        break;
                    case 1047:
                        background = R.drawable.border_nowruz;
                        break;
                    case 1048:
                        background = R.drawable.border_algeria;
                        break;
                    case 1049:
                        background = R.drawable.border_angola;
                        break;
                    case 1050:
                        background = R.drawable.border_argentina;
                        break;
                    case 1051:
                        background = R.drawable.border_austria;
                        break;
                    case 1052:
                        background = R.drawable.border_belgium;
                        break;
                    case 1053:
                        background = R.drawable.border_canada;
                        break;
                    case 1054:
                        background = R.drawable.border_congo;
                        break;
                    case 1055:
                        background = R.drawable.border_egypt;
                        break;
                    case 1056:
                        background = R.drawable.border_france;
                        break;
                    case 1057:
                        background = R.drawable.border_germay;
                        break;
                    case 1058:
                        background = R.drawable.border_india;
                        break;
                    case 1059:
                        background = R.drawable.border_iran;
                        break;
                    case 1060:
                        background = R.drawable.border_jordan;
                        break;
                    case 1061:
                        background = R.drawable.border_kenya;
                        break;
                    case 1062:
                        background = R.drawable.border_madagascar;
                        break;
                    case 1063:
                        background = R.drawable.border_mexico;
                        break;
                    case 1064:
                        background = R.drawable.border_morocco;
                        break;
                    case 1065:
                        background = R.drawable.border_nerherland;
                        break;
                    case 1066:
                        background = R.drawable.border_nigeria;
                        break;
                    case 1067:
                        background = R.drawable.border_pakistan;
                        break;
                    case 1068:
                        background = R.drawable.border_peru;
                        break;
                    case 1069:
                        background = R.drawable.border_poland;
                        break;
                    case 1070:
                        background = R.drawable.border_portugal;
                        break;
                    case 1071:
                        background = R.drawable.border_saudi_arabia;
                        break;
                    case 1072:
                        background = R.drawable.border_somalia;
                        break;
                    case 1073:
                        background = R.drawable.border_south_afica;
                        break;
                    case 1074:
                        background = R.drawable.border_spain;
                        break;
                    case 1075:
                        background = R.drawable.border_tanzania;
                        break;
                    case 1076:
                        background = R.drawable.border_tinisia;
                        break;
                    case 1077:
                        background = R.drawable.border_uae;
                        break;
                    case 1078:
                        background = R.drawable.border_uk;
                        break;
                    case 1079:
                        background = R.drawable.border_us;
                        break;
                    case 1080:
                        background = R.drawable.border_bird;
                        break;
                    case 1081:
                        background = R.drawable.border_frog2;
                        break;
                    case 1082:
                        background = R.drawable.border_bosicat;
                        break;
                    case 1083:
                        background = R.drawable.border_dog;
                        break;
                    case 1084:
                        background = R.drawable.border_hamster2;
                        break;
                    case 1085:
                        background = R.drawable.border_jerry;
                        break;
                    case 1086:
                        background = R.drawable.border_mask;
                        break;
                    case 1087:
                        background = R.drawable.border_tomcat;
                        break;
                    case 1088:
                        background = R.drawable.border_pika;
                        break;
                    case 1089:
                        background = R.drawable.border_alpaca;
                        break;
                    case 1090:
                        background = R.drawable.border_baoman;
                        break;
                    case 1091:
                        background = R.drawable.border_monkey;
                        break;
                    case 1092:
                        background = R.drawable.border_australia;
                        break;
                    case 1093:
                        background = R.drawable.border_oman;
                        break;
                    case 1094:
                        background = R.drawable.border_ghost;
                        break;
                    case 1095:
                        background = R.drawable.border_angel;
                        break;
                    case 1096:
                        background = R.drawable.border_comic;
                        break;
                    case 1097:
                        background = R.drawable.border_football;
                        break;
                    case 1098:
                        background = R.drawable.border_pinkduck;
                        break;
                    case 1099:
                        background = R.drawable.border_redeye;
                        break;
                    case 1100:
                        background = R.drawable.border_tiger;
                        break;
                    case 1101:
                        background = R.drawable.border_castle;
                        break;
                    case 1102:
                        background = R.drawable.border_popneon;
                        break;
                    case 1103:
                        background = R.drawable.border_pink_halo;
                        break;
                    case 1104:
                        background = R.drawable.border_carrots;
                        break;
                    case 1105:
                        background = R.drawable.border_rabbit;
                        break;
                    case 1106:
                        background = R.drawable.border_wool_cat;
                        break;
                    case 1107:
                        background = R.drawable.border_mac;
                        break;
                    case 1108:
                        background = R.drawable.border_coral;
                        break;
                    case 1109:
                        background = R.drawable.border_tiger_rock;
                        break;
                    case 1110:
                        background = R.drawable.border_tiger_smile;
                        break;
                    case 1111:
                        background = R.drawable.border_tiger_fair;
                        break;
                    case 1112:
                        background = R.drawable.border_yellow_duck;
                        break;
                    case 1113:
                        background = R.drawable.border_newspaper;
                        break;
                    case 1114:
                        background = R.drawable.border_superduck;
                        break;
                    case 1115:
                        background = R.drawable.border_pleaseduck;
                        break;
                    case 1116:
                        background = R.drawable.border_beachduck;
                        break;
                    case 1118:
                        background = R.drawable.border_myanmar;
                        break;
                    default:
                        background = 0;
                        break;
                }
            }
        }
        return background;
    }
}
