/*
 * Shows chat image, GIF and video messages as full-screen pages of a ViewPager. init loads the
 * messages around a starting sequence on a worker thread, adds unsent ones, sorts them and jumps
 * to the starting message. The placeholder and discover methods instead replace the list with a
 * single message. instantiateItem inflates or reuses a page view per position and keeps it in
 * viewCache, and bindView fills it according to the message type. updateVisibleItems stops media
 * on every other cached page and rebinds the current one. Videos are downloaded through the app
 * cache manager under the chat id as key, and missing covers are generated as thumbnails off the
 * main thread.
 */
package com.cyvabex.im.camera.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.download.DownloadListener2;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.ImageSourceCallback;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.views.SketchGifImageView;
import com.cyvabex.im.base.views.SketchSampleImageView;
import com.cyvabex.im.base.views.VideoTextureView;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.util.FileUtils2;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.chat.util.ChatMessageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The list index in mDataList, the key in viewCache and the ViewPager position all name the same
 * page, so changing the list order or contents invalidates cached views until the pager rebinds
 * them.
 */
public class ViewImageAdapter extends PagerAdapter {

    /**
     * Query values stored by init; the loading task uses its own final copies of the arguments
     * rather than these fields.
     */
    private int mType;
    private long mTarget;
    private long mSeq;
    private long mCid;
    /**
     * Sorted by ChatMessage's natural ordering after init; the placeholder and discover methods
     * replace it with exactly one message.
     */
    private List<ChatMessage> mDataList = new ArrayList<>();
    /**
     * Filled in instantiateItem and cleared in destroyItem, so it only holds pages the ViewPager
     * currently keeps attached; a lookup for any other position returns null.
     */
    private Map<Integer, View> viewCache = new HashMap<>();

    /**
     * The page that instantiateItem binds with autoplay and the show animation switched on; it is
     * set by setCurrentItem2 on a match and by setCurrentPosition.
     */
    private int mCurrentPosition;

    private Activity mActivity;

    /**
     * Weak references keep the adapter from holding the pager or activity alive; most uses check
     * get() before calling.
     */
    private WeakReference<ViewPager> pagerReference;
    private WeakReference<ViewImageActivity> activityReference;

    /**
     * Keyed by chat id, these points let a page animate from the on-screen view it was opened
     * from.
     */
    private Map<Long, ViewPoint> originViews;

    private View currentView = null;
    /**
     * Selects ChatDataStore instead of ChatStore for loading messages and for saving generated
     * thumbnails.
     */
    private boolean meetMode;

    public ViewImageAdapter(Activity activity, ViewPager pager, ViewImageActivity imageActivity, boolean meetMode) {
        mActivity = activity;
        pagerReference = new WeakReference<>(pager);
        activityReference = new WeakReference<>(imageActivity);
        this.meetMode = meetMode;
    }

    /**
     * A later point with the same cid overwrites an earlier one. A null or empty list sets the
     * activity background alpha to 255 right away, since there is no origin view to animate from.
     */
    public void setOriginPoints(ArrayList<ViewPoint> originPoints) {
        if (originPoints != null && originPoints.size() > 0) {
            if (originViews == null) {
                originViews = new HashMap<>();
            }
            for (ViewPoint point : originPoints) {
                originViews.put(point.getCid(), point);
            }
        } else {
            activityReference.get().setBackgroundAlpha(255);
        }
    }

    /**
     * Returns at once; the page list is only filled when the background load posts its result on
     * the main thread.
     */
    public void init(final int type, final long target, final long seq, final long cid) {
        mType = type;
        mTarget = target;
        mSeq = seq;
        mCid = cid;
        FriendiumLog.error("[ViewImageAdapter] init , mType = " + mType + ", mTarget = " + mTarget + ", mSeq = " + mSeq + "" +
                ",   cid = " + cid);

        // doInBackground runs the two store queries on the default pool, and onPostExecute hands
        // the result back on the main thread.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {

            @Override
            protected List<ChatMessage> doInBackground(Object[] objects) {
                return loadMessages(objects);
            }

            @Override
            protected void onPostExecute(Object list) {
                publishMessages((List<ChatMessage>) list);
            }

            // Merges the sent messages around seq with the unsent messages for cid. The shared
            // ChatMessageUtils.messageList is used only when both queries give nothing.
            protected List<ChatMessage> loadMessages(Object... objects) {

                List<ChatMessage> list = new ArrayList<>();

                // 获取已发送的消息
                List<ChatMessage> result = null;
                if (!meetMode) {
                    result = ChatStore.getInstance().loadMessagesAround(type, target, seq);
                } else {
                    result = ChatDataStore.getInstance().loadMessagesAround(type, target, seq);
                }
                if (result != null && !result.isEmpty()) {
                    list.addAll(result);
                }

                // 获取未发送的消息
                List<ChatMessage> temp = null;
                if (!meetMode) {
                    temp = ChatStore.getInstance().loadUnsentMessagesByType(type, target, cid);
                } else {
                    temp = ChatDataStore.getInstance().loadUnsentMessagesOfTypes(type, target, cid);
                }

                if (temp != null && !temp.isEmpty()) {
                    FriendiumLog.debug("[ViewImageAdapter] init unSends , size = " + temp.size());
                    list.addAll(temp);
                }
                // Fallback for when neither store returns anything, e.g. messages that were passed
                // in memory rather than stored.
                if (list.isEmpty() && ChatMessageUtils.messageList != null && !ChatMessageUtils.messageList.isEmpty()) {
                    list.addAll(ChatMessageUtils.messageList);
                }
                // Cleared on every load, whether or not it was used, so a later viewer never picks
                // up a stale handoff.
                ChatMessageUtils.messageList = null;
                FriendiumLog.debug("[ViewImageAdapter] init success , size = " + list.size());
                return list;
            }

            // Skips the update once the activity is finishing. Otherwise it replaces the list,
            // sorts it and jumps to the starting message with video autoplay on.
            protected void publishMessages(List<ChatMessage> list) {
                if (list != null && mActivity != null && !mActivity.isFinishing()) {
                    mDataList.clear();
                    mDataList.addAll(list);
                    Collections.sort(mDataList);
                    setCurrentItem2(seq, cid, false, true);
                }

            }
        });
    }

    /**
     * 发现新增图片、视频展示
     */
    public void showDiscoverInfo(DiscoverInfo discoverInfo) {
        // Builds one in-memory message from a discover entry. msgType 1 becomes a type 2 image
        // message; any other value becomes a type 5 video message that plays videoUrl and uses
        // msgUrl as its cover.
        ChatMessage message = new ChatMessage();
        if (discoverInfo.msgType == 1) {
            message.setMessageType(2);
            ImageMsg imageMsg = new ImageMsg();
            imageMsg.cacheTime = discoverInfo.msgId;
            imageMsg.url = discoverInfo.msgUrl;
            imageMsg.md5 = discoverInfo.fileMd5;
            // Keeps mimeType non-null for the GIF check in bindView and loadImage.
            imageMsg.mimeType = discoverInfo.mimeType == null ? "" : discoverInfo.mimeType;
            imageMsg.size = discoverInfo.fileSize;
            imageMsg.duration = discoverInfo.duration;
            imageMsg.fileName = discoverInfo.fileName;
            message.setExtra(imageMsg);
        } else {
            message.setMessageType(5);
            VideoMsg videoMsg = new VideoMsg();
            videoMsg.cacheTime = discoverInfo.msgId;
            videoMsg.url = discoverInfo.videoUrl;
            videoMsg.coverUrl = discoverInfo.msgUrl;
            videoMsg.md5 = discoverInfo.fileMd5;
            videoMsg.mimeType = "video/mp4";
            videoMsg.size = discoverInfo.fileSize;
            videoMsg.duration = discoverInfo.duration;
            videoMsg.fileName = discoverInfo.fileName;
            message.setExtra(videoMsg);
        }
        // The message is never stored; cacheTime carries the discover msgId instead of a chat id.
        message.enabled = true;
        mDataList.clear();
        mDataList.add(message);
        notifyDataSetChanged();
    }

    /**
     * Type -1001 is handled in bindView by loading the URL through FrescoUtils.loadPreviewImage,
     * with no "view original" button.
     */
    public void showUrlPlaceholder(String placeholderUrl) {
        ChatMessage message = new ChatMessage();
        message.setMessageType(-1001);
        ImageMsg imageMsg = new ImageMsg();
        imageMsg.url = placeholderUrl;
        imageMsg.mimeType = "user";
        message.setExtra(imageMsg);

        mDataList.clear();
        mDataList.add(message);
        notifyDataSetChanged();
    }

    /**
     * The drawable id travels in ImageMsg.width; bindView reads width back for type -1002 and
     * passes it to bindResource.
     */
    public void showResourcePlaceholder(@DrawableRes int placeholderImg) {
        ChatMessage message = new ChatMessage();
        message.setMessageType(-1002);
        ImageMsg imageMsg = new ImageMsg();
        imageMsg.width = placeholderImg;
        imageMsg.mimeType = "user";
        message.setExtra(imageMsg);

        mDataList.clear();
        mDataList.add(message);
        notifyDataSetChanged();
    }

    /**
     * The first message matching seq (when seq > 0) or cid (when cid > 0) becomes current. With
     * sequences [10, 11, 12] and seq 12, poi is 2. If nothing matches, poi is 0 and
     * mCurrentPosition keeps its old value. It returns true only when that page's view was already
     * cached before the jump.
     */
    public boolean setCurrentItem2(long seq, long cid, boolean smoothScroll, boolean videoAutoPlay) {
        FriendiumLog.debug("[ViewImageAdapter] setCurrentItem  seq = " + seq + ", cid = " + cid);
        boolean result = false;
        int poi = 0;
        for (int i = 0; i < mDataList.size(); i++) {
            if ((seq > 0 && mDataList.get(i).getSequence() == seq) || (cid > 0 && mDataList.get(i).getChatId() == cid)) {
                mCurrentPosition = i;
                poi = i;
                break;
            }
        }

        // Called before setCurrentItem so the pager knows the new item count before it moves to
        // poi.
        notifyDataSetChanged();
        if (pagerReference != null && pagerReference.get() != null && viewCache != null) {
            // Read before the jump, so the result reflects whether the page existed beforehand,
            // not whether setCurrentItem created it.
            View view = viewCache.get(poi);
            FriendiumLog.debug("[ViewImageAdapter] mPagerReference setCurrentItem  poi = " + poi + ", anim = " + smoothScroll);
            pagerReference.get().setCurrentItem(poi, smoothScroll);

            // If the page is still not instantiated, updateVisibleItems keeps retrying on a delay
            // until it is.
            updateVisibleItems(poi, videoAutoPlay, true);

            result = (view != null);
        }
        return result;

    }

    /**
     * Bounds-checked on both ends; an out-of-range position gives null instead of throwing.
     */
    public ChatMessage getMessage(int pos) {
        if (pos >= 0 && pos < mDataList.size()) {
            return mDataList.get(pos);
        }
        return null;
    }

    /**
     * Returns null for positions the pager has not instantiated or has already destroyed.
     */
    public View getView(int index) {
        if (viewCache == null) return null;
        return viewCache.get(index);
    }

    public ChatMessage getDataItem(int index) {
        if (mDataList == null) return null;

        // An index past the end gives null.
        if (index < mDataList.size()) {
            return mDataList.get(index);
        }
        return null;
    }

    /**
     * Rebinds the new current page with autoplay off and reload on; reload is passed on to loadGif
     * as its autoPlay flag.
     */
    public void setCurrentPosition(int pos) {
        mCurrentPosition = pos;
        updateVisibleItems(pos, false, true);
    }


    /**
     * Stops media on every cached page except pos, then binds pos. When pos has no view yet, it
     * stops page 0's media and tries again 500 ms later on the app handler. Each retry runs the
     * same checks, so it reschedules while the page is missing and the cache is non-empty. It
     * returns early when the cache is empty.
     */
    public void updateVisibleItems(int pos, boolean videoAutoPlay, boolean reload) {
        if (viewCache == null || viewCache.isEmpty()) return;
        View view = viewCache.get(pos);
        FriendiumLog.warn("[ViewImageAdapter] [index]  poi = " + pos + " , mDataList size:" + mDataList.size() + " videoAutoPlay:" + videoAutoPlay);

        // 停止其他已加载的视频
        for (int i = 0; i < mDataList.size(); i++) {
            if (i != pos) {
                View tempView = viewCache.get(i);
                // Logging is limited to the three pages on each side of pos; every other page is
                // still released.
                if (i >= pos - 3 && i <= pos + 3) {
                    FriendiumLog.warn("[ViewImageAdapter] [index]  item i = " + i + "   item = " + (tempView == null));
                }
                releaseMedia(tempView);
            }
        }

        if (view != null) {
            FriendiumLog.verbose("[ViewImageAdapter] [index] poi :" + pos + " view is not null...");
            // 停止其他视频
            if (!videoAutoPlay) {
                // Without autoplay, the shared player is paused before the page is rebound so no
                // earlier video keeps sounding.
                PausableMediaPlayer.pausePlayer();
            }
            bindView(view, pos, videoAutoPlay, reload);
        } else {

            FriendiumLog.verbose("[ViewImageAdapter] [index] poi :" + pos + " view is null...delay 500ms, and try again");
            releaseMedia(viewCache.get(0));
            AppEnv.getHandler().postDelayed(() -> retryUpdate(pos, videoAutoPlay, reload), 500);
        }
    }

    private void retryUpdate(int pos, boolean videoAutoPlay, boolean reload) {
        updateVisibleItems(pos, videoAutoPlay, reload);
    }

    // 停止可能在播放的媒体
    public void releaseMedia(View outView) {
        // Clearing the GIF tag makes loadGif treat the view as unbound, so the next bind loads the
        // GIF again instead of assuming it is already playing.
        if (outView != null) {
            VideoTextureView videoTextureView = outView.findViewById(R.id.view_image_video);
            videoTextureView.stopPlay();
            SketchGifImageView gifImageView = outView.findViewById(R.id.view_image_gif);
            if (gifImageView != null) {
                gifImageView.stopGif();
                gifImageView.setTag(null);
            }
        }
    }


    @Override
    public int getCount() {
        return mDataList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FriendiumLog.verbose("[ViewImageAdapter] [instantiateItem] position:" + position);
        View view = viewCache.get(position);
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.view_image_item, null);
        }

        viewCache.put(position, view);
        bindView(view, position, position == mCurrentPosition, false);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FriendiumLog.verbose("[ViewImageAdapter]  [destroyItem] position:" + position);
        container.removeView((View) object);
        // Dropping the entry makes getView and updateVisibleItems see the page as missing until
        // the pager instantiates it again.
        viewCache.remove(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    /**
     * Rewires the activity listeners on every bind, because cached views are reused. It applies
     * the origin animation, then picks the branch by message type: -1001 URL placeholder, -1002
     * drawable placeholder, 2 image or GIF, 5 video. Any other type is only logged.
     */
    private void bindView(final View outView, final int position, final boolean videoAutoPlay, boolean reload) {
        FriendiumLog.verbose("[ViewImageAdapter] [bindView] position:" + position + "  currentPosition:" + mCurrentPosition + "  videoAutoPlay:" + videoAutoPlay + "  view:" + outView);
        View rootView = outView.findViewById(R.id.view_image_root);
        SketchSampleImageView imageView = outView.findViewById(R.id.image_view);
        SketchGifImageView gifImageView = outView.findViewById(R.id.view_image_gif);
        VideoTextureView videoTextureView = outView.findViewById(R.id.view_image_video);
        View progressLayout = outView.findViewById(R.id.view_progress);
        // Hidden at the start of every bind; only loaders that are given progressLayout may show
        // it again.
        progressLayout.setVisibility(View.GONE);

        if (activityReference != null && activityReference.get() != null) {
            videoTextureView.setStateCallback(activityReference.get());
            videoTextureView.setAlphaChangeListener(activityReference.get());
            videoTextureView.refreshSilent();
            rootView.setOnClickListener(activityReference.get());
            gifImageView.setOnClickListener(activityReference.get());
            gifImageView.setOnLongClickListener(activityReference.get());
            gifImageView.setAlphaChangeListener(activityReference.get());
            imageView.setOnClickListener(activityReference.get());
            imageView.setOnLongClickListener(activityReference.get());
            imageView.setAlphaChangeListener(activityReference.get());
        }

        ChatMessage msg = mDataList.get(position);
        // The enter animation applies only to the message the viewer was opened from. It is
        // enabled only when videoAutoPlay is true, which from instantiateItem means the current
        // page.
        if (originViews != null && originViews.containsKey(msg.getChatId())) {
            gifImageView.setOriginView(originViews.get(msg.getChatId()));
            gifImageView.setShowAnimationEnable(videoAutoPlay);
            imageView.setOriginView(originViews.get(msg.getChatId()));
            imageView.setShowAnimationEnable(videoAutoPlay);
            videoTextureView.setOriginView(originViews.get(msg.getChatId()));
            videoTextureView.setShowAnimation(videoAutoPlay);
        }

        if (msg.getMessageType() == -1001) {
            videoTextureView.setVisibility(View.GONE);
            ImageMsg imageMsg = (ImageMsg) msg.getExtra();
            FrescoUtils.loadPreviewImage(activityReference, imageMsg, imageView, progressLayout, false, position);
            if (activityReference != null && activityReference.get() != null) {
                activityReference.get().postSetOriginalInfo(position, false, "");
            }
        } else if (msg.getMessageType() == -1002) {
            videoTextureView.setVisibility(View.GONE);
            ImageMsg imageMsg = (ImageMsg) msg.getExtra();
            imageView.bindResource(imageMsg.width);
            if (activityReference != null && activityReference.get() != null) {
                activityReference.get().postSetOriginalInfo(position, false, "");
            }
        } else if (msg.getMessageType() == 2) {

            // 图片消息
            videoTextureView.setVisibility(View.GONE);
            ImageMsg imageMsg = (ImageMsg) msg.getExtra();
            // A message without an ImageMsg returns here with the video hidden and nothing loaded.
            if (imageMsg == null) return;
            String lowUrl = AppUtils.addImageSuffix(imageMsg.url, 0);
            String url = AppUtils.addImageSuffix(imageMsg.url, 1);
            AppUtils.addImageSuffix(imageMsg.url, 2);
            // 判断原图标签
            boolean isShowOriginal = PreferenceUtils.getUserBoolean("key_image_show_original_" + msg.getChatId(), false);
            // The "view original" button is hidden for non-original images, ones already shown,
            // ones the current user sent, and GIFs. Otherwise its label is the view_original
            // string followed by the formatted size in parentheses.
            if (!imageMsg.isOriginal || isShowOriginal
                    || msg.getSenderId() == AccountManager3.getInstance().getUuid()
                    || (!TextUtils.isEmpty(imageMsg.mimeType) && imageMsg.mimeType.startsWith("image/gif"))) {
                // 已经显示过原图，或不是原图，或是自己发的，或是gif
                if (activityReference != null && activityReference.get() != null) {
                    activityReference.get().postSetOriginalInfo(position, false, "");
                }
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(AppEnv.getAppContext().getResources().getString(R.string.view_original)).append(" (").append(FileUtils2.formatFileSize(imageMsg.size)).append(")");
                if (activityReference != null && activityReference.get() != null) {
                    activityReference.get().postSetOriginalInfo(position, true, builder.toString());
                }
            }
            // Overwrites cacheTime with the chat id before the image goes to the loader.
            imageMsg.cacheTime = msg.getChatId();
            loadImage(imageView, gifImageView, progressLayout, imageMsg, isShowOriginal, reload, position);
            FriendiumLog.debug("[ViewImageAdapter] bindView image, position = " + position + "  lowUrl = " + lowUrl + "   url = " + url);
        } else if (msg.getMessageType() == 5) {
            if (activityReference != null && activityReference.get() != null) {
                activityReference.get().postSetOriginalInfo(position, false, "");
            }
            imageView.setVisibility(View.GONE);
            videoTextureView.setVisibility(View.VISIBLE);
            VideoMsg videoMsg = (VideoMsg) msg.getExtra();
            if (videoMsg == null) return;
            // Autoplay is taken from the bind flag, so only the current page starts playing on its
            // own.
            videoTextureView.setAutoStart(videoAutoPlay).setFillScreen(false);
            videoTextureView.setCover(videoMsg.coverLocalPath, videoMsg.coverUrl);

            // The file may exist while a download into it is still running, which is why the task
            // progress is checked below.
            String localPath = MediaFileUtils.getVideoPath(msg);
            File destFile = null;
            if (!TextUtils.isEmpty(localPath)) {
                destFile = new File(localPath);
            }

            if (destFile != null && destFile.exists()) {
                // 视频已存在的情况

                FriendiumLog.warn("[ViewImageAdapter] bindView video, position = " + position + "  localPath = " + localPath + " , autoPlay = " + videoAutoPlay);
                // Looked up by the chat id string, the same key loadAndPlayVideo registers its
                // listener under. A task below 100 means the file on disk is partial, so it shows
                // the progress and calls playVideo again.
                DownloadTask task = AppEnv.getCacheManager().getListener(String.valueOf(msg.getChatId()));
                if (task != null && task.progress < 100) {
                    FriendiumLog.warn("[ViewImageAdapter] bindView video, still downloading");
                    // 正在下载中
                    videoTextureView.setDownloadProgress(task.progress);
                    playVideo(videoTextureView, msg, localPath);
                } else {
                    // 下载完成
                    // 获取FileProvider格式的uri
                    Uri fileUri = FileProvider.getUriForFile(AppEnv.getAppContext(),
                            "com.cyvabex.im.selfupdate.fileprovider", destFile);

                    // The finished file is played through a FileProvider content URI. A thumbnail
                    // is generated only when the message has neither a cover URL nor a local cover
                    // path.
                    videoTextureView.setUri(fileUri).init();
                    if (TextUtils.isEmpty(videoMsg.coverUrl) && TextUtils.isEmpty(videoMsg.coverLocalPath)) {
                        generateThumbnailAsync(msg, localPath);
                    }

                }
            } else {
                //此视频还没有下载完成
                FriendiumLog.warn("[ViewImageAdapter] bindView video, file not exit , position = " + position + "  autoPlay = " + videoAutoPlay);
                // The chat id tag lets onDownloadClicked check that this view still shows the same
                // message when the click arrives.
                videoTextureView.setVideoSize(videoMsg.size);
                videoTextureView.setTag(msg.getChatId());
                // The current page downloads right away; other pages wait until the user taps
                // download.
                if (videoAutoPlay) {
                    // 正在加载中
                    videoTextureView.setStateDownloading();
                    playVideo(videoTextureView, msg, localPath);
                } else {
                    // 等待加载
                    videoTextureView.setDownloadClickListener(v -> onDownloadClicked(videoTextureView, msg, localPath, v));
                }
            }
        } else {
            FriendiumLog.error("[ViewImageAdapter] bindView error!! MsgType error");
        }
    }


    /**
     * Ignores the click if the view has since been rebound to a different message. autoStart is
     * set so the video plays once the download completes.
     */
    private void onDownloadClicked(VideoTextureView videoTextureView, ChatMessage msg, String localPath, View v) {
        if (videoTextureView.getTag() != null && videoTextureView.getTag().equals(msg.getChatId())) {
            // 正在加载中
            videoTextureView.setStateDownloading();
            videoTextureView.setAutoStart(true);
            playVideo(videoTextureView, msg, localPath);
        }
    }

    // 开始加载视频，如果下载成功之后，才开始播放，否则还是恢复成之前的样子，显示封面
    public void playVideo(VideoTextureView videoTextureView, ChatMessage msg, String localPath) {
        loadAndPlayVideo(videoTextureView, msg, localPath, null);
    }

    /**
     * Wraps the view updates in a DownloadListener2 that does nothing once the activity is gone or
     * finishing, then forwards each event to the optional listener2.
     */
    public void loadAndPlayVideo(VideoTextureView videoTextureView, ChatMessage msg, String localPath, DownloadListener2 listener2) {
        VideoMsg videoMsg = (VideoMsg) msg.getExtra();
        if (videoMsg == null) return;
        DownloadListener2 downloadListener2 = new DownloadListener2() {

            @Override
            public void onProgress(int progress) {
                if (mActivity != null && !mActivity.isFinishing() && videoTextureView != null) {
                    videoTextureView.setDownloadProgress(progress);
                    if (listener2 != null) {
                        listener2.onProgress(progress);
                    }
                }
            }

            @Override
            public void onComplete(String path) {
                // Plays from the requested localPath rather than the path reported by the
                // callback, and generates the cover thumbnail.
                if (mActivity != null && !mActivity.isFinishing() && videoTextureView != null) {
                    // 获取FileProvider格式的uri
                    Uri fileUri = FileProvider.getUriForFile(AppEnv.getAppContext(),
                            "com.cyvabex.im.selfupdate.fileprovider", new File(localPath));
                    videoTextureView.setStateComplete();
                    videoTextureView.setUri(fileUri).init();
                    generateThumbnailAsync(msg, localPath);
                    if (listener2 != null) {
                        listener2.onComplete(localPath);
                    }
                }
            }

            @Override
            public void onStart() {
                if (mActivity != null && !mActivity.isFinishing()) {
                    videoTextureView.setStateWaiting();
                    ToastUtils.showContextToast(mActivity, R.string.error_to_load_video);
                    if (listener2 != null) {
                        listener2.onStart();
                    }
                }
            }

            @Override
            public void onFinish() {
                if (mActivity != null && !mActivity.isFinishing()) {
                    videoTextureView.setStateWaiting();
                    ToastUtils.showContextToast(mActivity, R.string.error_to_load_video);
                    if (listener2 != null) {
                        listener2.onFinish();
                    }
                }
            }
        };
        String videoUrl = videoMsg.url;
        if (!TextUtils.isEmpty(videoUrl) && !videoUrl.startsWith("http")) {
            videoUrl = "http://" + videoUrl;
        }

        // Registered under the chat id, so bindView can find this task and show its progress when
        // the page is rebound.
        DownloadTask task = AppEnv.getCacheManager().createListener(downloadListener2, "" + msg.getChatId());
        AppEnv.getCacheManager().downloadFile("" + msg.getChatId(), videoUrl, localPath, task);
    }


    // 在子线程中获取缩略图（速度太慢）
    public void generateThumbnailAsync(ChatMessage msg, String localPath) {
        // Moves frame extraction and JPEG writing off the main thread.
        AsyncExecutor.submitTask(() -> {
            generateVideoThumbnail(msg, localPath);
        });
    }

    /**
     * Works only when there is no cover URL and no existing local cover file. The JPEG is named
     * after fileName, or the chat id if that is empty, plus ".jpg" in openAppDir; chat id 42
     * without a file name gives "42.jpg". On a successful save it stores the path, updates the
     * message in the chosen store and records it in the activity's savedVideoMessages.
     */
    private void generateVideoThumbnail(ChatMessage msg, String localPath) {

        VideoMsg videoMsg = (VideoMsg) msg.getExtra();
        if (videoMsg == null) return;

        // 如果没有cover,进行截图

        if (TextUtils.isEmpty(videoMsg.coverUrl) && (TextUtils.isEmpty(videoMsg.coverLocalPath) || !(new File(videoMsg.coverLocalPath).exists()))) {

            // begin to get Thumbnail
            String fileName = videoMsg.fileName;
            if (TextUtils.isEmpty(fileName)) {
                fileName = msg.getChatId() + "";
            }
            fileName = fileName + ".jpg";
            String thumbnailFile = StoragePaths.openAppDir + fileName;
            MediaFileUtils.getAppDirectory();
            try {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bitmap != null) {
                    // JPEG at quality 80; a failed save leaves the message untouched.
                    boolean saveResult = BitmapUtils.saveBitmap(bitmap, thumbnailFile, Bitmap.CompressFormat.JPEG, 80);
                    if (saveResult) {
                        videoMsg.coverLocalPath = thumbnailFile;
                        msg.setExtra(videoMsg);
                        if (!meetMode) {
                            ChatStore.getInstance().updateMessage(msg);
                        } else {
                            ChatDataStore.getInstance().updateMessage(msg);
                        }
                        if (activityReference != null && activityReference.get() != null) {
                            activityReference.get().savedVideoMessages.add(msg);
                        }
                    }
                    // The bitmap is recycled whether or not the save worked, since nothing else
                    // holds it.
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * A mimeType starting with "image/gif" goes to loadGif, with reload passed in as its autoPlay
     * flag. Anything else is shown as a static preview, and isShow tells the loader whether the
     * original was chosen.
     */
    public void loadImage(final SketchSampleImageView imageView, final SketchGifImageView gifImageView, final View progressLayout,
                          final ImageMsg imageMsg, final boolean isShow, final boolean reload, final int position) {
        FriendiumLog.warn("[ViewImageAdapter] loadImageUrl  mimeType = " + imageMsg.mimeType + "   isShow = " + isShow);
        if (!TextUtils.isEmpty(imageMsg.mimeType) && imageMsg.mimeType.startsWith("image/gif")) {
            imageView.setVisibility(View.GONE);
            loadGif(gifImageView, progressLayout, imageMsg, reload, position, imageView);
        } else {
            gifImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            FrescoUtils.loadPreviewImage(activityReference, imageMsg, imageView, progressLayout, isShow, position);
        }
    }

    // 加载gif
    public void loadGif(final SketchGifImageView gifImageView, final View progressLayout, final ImageMsg imageMsg,
                        final boolean autoPlay, final int position, final SketchSampleImageView sketchImageView) {
        gifImageView.setVisibility(View.VISIBLE);
        boolean playing = false;
        if (gifImageView.getTag() != null && gifImageView.getTag().equals(imageMsg.url)) {
            //正在播放或已经停止播放过,则不再播放
            if (autoPlay) {
                playing = gifImageView.startGif();
            } else {
                playing = gifImageView.isAnimatable();
            }
        }

        if (playing) {
            // 已经在播放，不再播放

        } else {
            File localFile = null;
            if (!TextUtils.isEmpty(imageMsg.localPath)) {
                File file = new File(imageMsg.localPath);
                if (file.exists()) {
                    localFile = file;
                }
            }

            // Cleared before loading so a failed decode or a pending fetch is never taken as a GIF
            // already on screen.
            gifImageView.setTag(null);
            File cachedFile = localFile != null ? localFile : FrescoUtils.getCachedFile(imageMsg.url);
            if (cachedFile != null && cachedFile.exists()) {
                FriendiumLog.warn("[bindGifWhenIdle] autoPlay = " + autoPlay + "" +
                        "  cacheFile:" + cachedFile.getAbsolutePath());
                showGifFile(gifImageView, imageMsg, cachedFile, autoPlay, sketchImageView);
            } else {
                FriendiumLog.warn("[bindGifWhenIdle] start to download url:" + imageMsg.url);
                progressLayout.setVisibility(View.VISIBLE);
                gifImageView.setShowAnimationEnable(false);
                //需要tag标记，当fetch file成功完成时需要判断当前gif view是否已切换
                gifImageView.setTag(imageMsg.url);
                gifImageView.restoreAlpha();
                //如果cache中不存在，fetch文件到cache
                FrescoUtils.fetchToDiskCache(imageMsg.url, new ImageSourceCallback() {
                    @Override
                    public void onPathReady(String url) {
                        // This path callback only hides the progress; the GIF itself is shown from
                        // onFileReady.
                        FriendiumLog.verbose("[ViewImageAdapter] [bindGifWhenIdle] [fetchToDiskCache] error:" + url);
                        Object tag = gifImageView.getTag();
                        if (tag != null && tag instanceof String && tag.equals(imageMsg.url)) {
                            progressLayout.setVisibility(View.GONE);
                        } else {
                            FriendiumLog.warn("[ViewImageAdapter] [bindGifWhenIdle] tag:" + gifImageView.getTag() + "  url:" + imageMsg.url);
                        }
                    }

                    @Override
                    public void onFileReady(File file) {
                        FriendiumLog.verbose("[ViewImageAdapter] [bindGifWhenIdle] [onFetch] file:" + file);
                        Object tag = gifImageView.getTag();
                        if (tag != null && tag instanceof String && tag.equals(imageMsg.url)) {
                            progressLayout.setVisibility(View.GONE);
                            showGifFile(gifImageView, imageMsg, file, autoPlay, sketchImageView);
                        } else {
                            FriendiumLog.warn("[ViewImageAdapter] [bindGifWhenIdle] tag:" + gifImageView.getTag() + "  url:" + imageMsg.url);
                        }
                    }

                    @Override
                    public void onProgress(int percent) {

                    }
                });
            }

        }
    }

    /**
     * The URL tag is set before decoding, so a later loadGif treats this view as already bound. A
     * multi-frame drawable is started and a single-frame one stopped. If decoding throws, the GIF
     * view is hidden and the same file is shown in the static image view instead.
     */
    private void showGifFile(SketchGifImageView gifImageView, ImageMsg imageMsg, File file, boolean autoPlay, SketchSampleImageView sketchImageView) {
        if (file == null || !file.exists()) {
            FriendiumLog.error("[ViewImageAdapter] [loadGifView] gif file is null or not exist:" + file);
            return;
        }
        FriendiumLog.verbose("[ViewImageAdapter] [loadGifView] autoPlay:true file:" + file.getAbsolutePath());
        pl.droidsonroids.gif.GifDrawableBuilder requestBuilder = new pl.droidsonroids.gif.GifDrawableBuilder();
        //finally load as GIF
        pl.droidsonroids.gif.GifDrawableBuilder loader = requestBuilder.from(file);
        try {
            gifImageView.setTag(imageMsg.url);
            final GifDrawable drawable = loader.build();
            gifImageView.setImageDrawable(drawable);
            if (drawable.getNumberOfFrames() > 1) {
                drawable.start();
            } else {
                drawable.stop();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FriendiumLog.error("[ViewImageAdapter] [loadGifView] load error," + e);
            gifImageView.setVisibility(View.GONE);
            sketchImageView.setVisibility(View.VISIBLE);
            sketchImageView.bindFile(file);
        }
    }

    /**
     * Drops the activity, data, view cache and both reference holders. Download callbacks check
     * mActivity and the bind paths check activityReference for null, so those see nothing to
     * update afterwards.
     */
    public void release() {
        mActivity = null;
        mDataList = null;
        viewCache = null;
        pagerReference = null;
        activityReference = null;

    }
}
