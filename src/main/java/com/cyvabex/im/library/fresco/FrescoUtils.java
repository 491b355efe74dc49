/*
 * Static helpers that put images into the app's drawee views, sketch image views and photo views
 * through the Fresco image pipeline. Most loaders fill an ImageOptions with a url, local path or
 * resource id, a circle flag and a placeholder, then hand it to showImage, which styles the view's
 * hierarchy and installs a pipeline controller. Preview and full-size loaders look in the bitmap
 * memory cache, then the disk caches for small, middle and original variants of a URL, and only
 * then download through fetchToDiskCache. That method records in-flight URLs in a shared set and,
 * when the pipeline fails, falls back to the app's cache manager. loadBitmap decodes on one worker
 * thread and posts results to the main handler.
 */
package com.cyvabex.im.library.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.SketchSampleImageView;
import com.cyvabex.im.base.views.photoview.PhotoView;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.call.bean.PicSource;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Every member is static, so the caches, the placeholder bitmaps, the worker thread and the
 * in-flight URL set are shared by all callers in the process.
 */
public class FrescoUtils {

    /**
     * LruCache measures size with sizeOf, and here every entry weighs 100 against a limit of 400.
     * So 400 / 100 = 4 bitmaps fit whatever their pixel size, and a fifth put evicts the least
     * recently used pair.
     */
    private static LruCache<BuddyPair, Bitmap> memoryCache = new LruCache<BuddyPair, Bitmap>(400) {
        @Override
        protected int sizeOf(BuddyPair key, Bitmap value) {
            return weightOf(key, value);
        }

        // The weight ignores both the key and the bitmap's byte count. Changing it to real byte
        // sizes would also change how many entries the 400 limit allows.
        protected int weightOf(BuddyPair pair, Bitmap value) {
            return 100;
        }
    };

    /**
     * Set only through setPlaceholder; getPlaceholder hides it once it has been recycled.
     */
    private static Bitmap placeholderBitmap = null;
    /**
     * Filled lazily by getGroupDefaultAvatar and decoded again whenever it has been recycled.
     * Because it is public, callers can also read or replace it directly.
     */
    public static Bitmap groupDefaultAvatar = null;
    /**
     * One thread runs every task submitted by loadBitmap and fetchBitmap, one at a time in
     * submission order, so a slow decode delays every later request.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * URLs with a fetchToDiskCache call still running. A second call for a URL in this set fails
     * at once with onPathReady instead of starting another download. Each result and failure path
     * in fetchToDiskCache removes the URL again.
     */
    private static Set<String> downloadingUrls=new HashSet();

    /**
     * Returns null both on a miss and when the cached bitmap has been recycled. A recycled entry
     * stays in the cache until it is evicted or replaced.
     */
    public static Bitmap getCachedBitmap(BuddyPair pair) {
        if (memoryCache != null) {
            Bitmap b = memoryCache.get(pair);
            if (b != null && !b.isRecycled()) {
                return b;
            }
        }
        return null;
    }

    /**
     * A later put for an equal BuddyPair replaces the earlier bitmap and counts as the most recent
     * use.
     */
    public static void putCachedBitmap(BuddyPair pair, Bitmap b) {
        if(memoryCache != null)
            memoryCache.put(pair, b);
    }

    /**
     * Empties the BuddyPair cache only; Fresco's own memory and disk caches are not touched.
     */
    public static void clearMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Returns null for a recycled bitmap so callers never draw one.
     */
    public static Bitmap getPlaceholder() {
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            return placeholderBitmap;
        }
        return null;
    }

    public static void setPlaceholder(Bitmap b) {
        placeholderBitmap = b;
    }

    /**
     * Decodes the group default drawable once and reuses it. It is decoded again only when the
     * field is null or the bitmap has been recycled. loadUrlWithPlaceholder relies on this so that
     * repeated empty group URLs share a single bitmap.
     */
    public static Bitmap getGroupDefaultAvatar() {
        if (groupDefaultAvatar != null && !groupDefaultAvatar.isRecycled()) {
            return groupDefaultAvatar;
        }
        groupDefaultAvatar = decodeRawBitmap(AppEnv.getAppContext(), R.drawable.all_avatar_group_default);
        return groupDefaultAvatar;
    }

    /**
     * RGB_565 stores 2 bytes per pixel and no alpha channel. A 100 x 100 image therefore takes
     * 20,000 bytes instead of 40,000 in ARGB_8888, but transparent areas are lost. The result is
     * null if the stream cannot be decoded.
     */
    public static Bitmap decodeRawBitmap(Context context, int res) {
        Bitmap bitmap = null;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        InputStream stream = context.getResources().openRawResource(res);
        bitmap = BitmapFactory.decodeStream(stream, null, opts);
        return bitmap;
    }

    /**
     * Passes -1, which loadUrlWithPlaceholder treats like 0: with an empty url nothing is shown.
     */
    public static void loadUrl(final String url, final MLDraweeView targetView) {
        loadUrlWithPlaceholder(url, -1, targetView);
    }

    /**
     * With a null view or an empty url, the image is changed only for a real placeholder id,
     * meaning neither 0 nor -1. The group default is shown from its shared bitmap, and any other
     * id is set as a resource. Otherwise the url goes into options.url and the pipeline loads it.
     */
    public static void loadUrlWithPlaceholder(final String url, @DrawableRes final int placeholderRes, final MLDraweeView targetView) {
        if (targetView == null || TextUtils.isEmpty(url)) {
            if (targetView != null && placeholderRes != 0 && placeholderRes != -1) {
                if (placeholderRes == R.drawable.all_avatar_group_default) {
                    targetView.setImageBitmap(FrescoUtils.getGroupDefaultAvatar());
                } else {
                    targetView.setImageResource(placeholderRes);
                }
            }
            return;
        }
        // Turns off the view's text mode so that a text avatar drawn earlier does not stay over
        // the loaded image.
        targetView.setTextVisiable(false);
        ImageOptions options = new ImageOptions();
        options.url = url;

        options.placeholderResId = placeholderRes;
        showImage(targetView, options);
    }

    /**
     * Unlike loadUrlWithPlaceholder, the string goes into options.localPath, and on empty input
     * placeholderRes is set with no check for 0 or -1. loadGroupAvatar uses it for the picture
     * path that GroupUtil reports.
     */
    public static void loadUrlOrResource(final String url, @DrawableRes final int placeholderRes,
                                         final MLDraweeView targetView) {
        if (targetView == null || TextUtils.isEmpty(url)) {
            if (targetView != null) {
                targetView.setImageResource(placeholderRes);
            }
            return;
        }
        targetView.setTextVisiable(false);
        ImageOptions options = new ImageOptions();
        options.localPath = url;
        options.placeholderResId = placeholderRes;
        showImage(targetView, options);
    }

    /**
     * Leaves the view as it is on empty input and sets no placeholder, so the earlier image stays
     * until the new one arrives.
     */
    public static void loadUrlQuiet(final String url, final MLDraweeView targetView) {
        if (targetView == null || TextUtils.isEmpty(url)) {
            return;
        }
        ImageOptions options = new ImageOptions();
        options.localPath = url;
        targetView.setTextVisiable(false);
        showImage(targetView, options);
    }

    /**
     * Bypasses the pipeline and sets the drawable directly, so no circle rounding or placeholder
     * from ImageOptions is applied.
     */
    public static void setResourceImage(@DrawableRes int resourceId, MLDraweeView targetView) {
        if (targetView == null) {
            return;
        }
        Drawable drawable = DrawableUtils.getDrawable(resourceId);
        targetView.setImageDrawable(drawable);
        targetView.setTextVisiable(false);
    }

    /**
     * Uses the default user avatar as the placeholder, with the flag set.
     */
    public static void loadAvatarUrl(String url, MLDraweeView targetView) {
        loadAvatarUrlFlagged(url, R.drawable.all_avatar_user_default, targetView, true);
    }

    public static void loadAvatarUrlWithDefault(final String url, int placeholderRes, final MLDraweeView targetView) {
        loadAvatarUrlFlagged(url, placeholderRes, targetView, true);
    }

    /**
     * options.circle is true on every path. The boolean only decides whether placeholderRes is
     * used, and a 0 id is skipped as well. The url first goes through AppUtils.addImageSuffix with
     * index 0, the same index loadPreviewImage uses for its small variant. An empty url only logs
     * an error and leaves the view unchanged.
     */
    public static void loadAvatarUrlFlagged(final String url, int placeholderRes, final MLDraweeView targetView, boolean isCircle) {
        if (targetView == null || TextUtils.isEmpty(url)) {
            FriendiumLog.error("FrescoUtils, loadAvatarUrl  fail  url = null");
            return;
        }
        targetView.setTextVisiable(false);
        String newUrl = AppUtils.addImageSuffix(url, 0);
        ImageOptions options = new ImageOptions();
        options.url = newUrl;
        options.circle = true;
        if (isCircle && placeholderRes != 0) {
            options.placeholderResId = placeholderRes;
        }
        showImage(targetView, options);
    }

    /**
     * Treats the string as a local path, unlike loadAvatarUrl, which goes through the suffixed url
     * field.
     */
    public static void loadAvatarUrlMaybeDefault(String url, MLDraweeView view, boolean showDefault) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        view.setTextVisiable(false);
        ImageOptions options = new ImageOptions();
        options.localPath = url;
        options.circle = true;
        if (showDefault) {
            options.placeholderResId = R.drawable.all_avatar_user_default;
        }
        showImage(view, options);
    }

    public static void setAvatarResource(@DrawableRes int resourceId, MLDraweeView targetView) {
        setAvatarResourceFlagged(resourceId, targetView, true);
    }

    /**
     * Goes through showImage rather than setImageResource so the resource gets the same circular
     * treatment as URL avatars.
     */
    public static void setAvatarResourceFlagged(@DrawableRes int resourceId, MLDraweeView targetView, boolean showDefault) {
        if (targetView == null) {
            return;
        }
        targetView.setTextVisiable(false);
        ImageOptions options = new ImageOptions();
        options.resourceId = resourceId;
        options.circle = true;
        if (showDefault) {
            options.placeholderResId = R.drawable.all_avatar_user_default;
        }
        showImage(targetView, options);
    }

    /**
     * Routes the resource through the pipeline without rounding, and the -1 placeholder id means
     * no default image is requested.
     */
    public static void setResourceImageNoDefault(@DrawableRes int resourceId, MLDraweeView targetView) {
        if (targetView == null) {
            return;
        }
        targetView.setTextVisiable(false);
        ImageOptions options = new ImageOptions();
        options.resourceId = resourceId;
        options.circle = false;
        options.placeholderResId = -1;
        showImage(targetView, options);
    }

    /**
     * Clears the drawable first so that only the text circle set by setTextInfo is visible.
     * circleSize and fontSize are passed through unchanged.
     */
    public static void loadImageSized(String word, int circleSize, int fontSize, MLDraweeView imageView) {
        imageView.setImageDrawable(null);
        imageView.setTextInfo(word, circleSize, fontSize);
    }

    /**
     * Same as loadImageSized but with explicit text and circle colours.
     */
    public static void loadImageWithSize(String word, int circleSize, int fontSize, MLDraweeView imageView,
                                         int fontColor, int circleColor) {
        imageView.setImageDrawable(null);
        imageView.setTextInfoWithColors(word, circleSize, fontSize, fontColor, circleColor);
    }

    /**
     * A null groupInfo shows the default group avatar. Otherwise the view is tagged with the group
     * id before any work starts, so a late result for another group can be recognised and dropped.
     * A non-zero group type uses the introduction string as the avatar URL. Type 0 asks GroupUtil
     * for a composed picture asynchronously.
     */
    public static void loadGroupAvatar(GroupInfo groupInfo, MLDraweeView groupAvatarView) {
        if (groupInfo == null) {
            setAvatarResource(R.drawable.all_avatar_group_default, groupAvatarView);
            return;
        }
        groupAvatarView.setTextVisiable(false);
        groupAvatarView.setTag(groupInfo.getGroupId());

        int type = groupInfo.getGroupType();
        if (type != 0) {
            String introductionUrl = groupInfo.getIntroduction();
            if (TextUtils.isEmpty(introductionUrl)) {
                setAvatarResource(R.drawable.all_avatar_group_default, groupAvatarView);
            } else {
                loadAvatarUrl(introductionUrl, groupAvatarView);
            }
        } else {
            // The callback may arrive on any thread, so the view is updated only inside a Runnable
            // posted to the app handler.
            GroupUtil.getGroupAvatar(groupInfo.getGroupId(), new MessageCallback() {
                @Override
                public void callBack(@NotNull Message message) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (message.obj instanceof PicSource) {
                                PicSource picSource = (PicSource) message.obj;
                                // A recycled list row may already show another group. For example,
                                // if the view was tagged with group A and then with group B, A's
                                // late PicSource carries tag A and is ignored.
                                if (groupAvatarView.getTag() != null && picSource.getTag() != null
                                        && groupAvatarView.getTag().equals(picSource.getTag())) {
                                    // A ready bitmap wins over a picture path. The path is loaded
                                    // as a local path with the group default as its placeholder.
                                    if (picSource.getBitmap() != null) {
                                        groupAvatarView.setImageBitmap(picSource.getBitmap());
                                    } else if (picSource.getPicPath() != null) {
                                        loadUrlOrResource(picSource.getPicPath(),
                                                R.drawable.all_avatar_group_default, groupAvatarView);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The avatar size defaults to 46 dp converted to pixels.
     */
    public static void loadUserAvatar(UserCache userCache, MLDraweeView userAvatarView) {
        loadUserAvatarSized(userCache, userAvatarView, DisplayUtils.dpToPxDefault(46));
    }

    public static void loadUserAvatarSized(UserCache userCache, MLDraweeView userAvatarView, int size) {
        if (userCache == null) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
            return;
        }
        userAvatarView.setTextVisiable(false);
        String avatarUrl = userCache.getAvatar();
        long userid = userCache.getId();
        // The id 10000 is matched before the URL check, so that account always shows
        // robot_feedback_avatar even when it has an avatar URL.
        if (userid == 10000) {
            setAvatarResource(R.drawable.robot_feedback_avatar, userAvatarView);
        } else if (TextUtils.isEmpty(avatarUrl)) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
        } else {
            loadAvatarUrl(avatarUrl, userAvatarView);
        }
    }

    /**
     * Reads the signed-in account's avatar URL from AccountManager3 and falls back to the default
     * user avatar when it is empty.
     */
    public static void loadSelfAvatar(MLDraweeView userAvatarView, int size) {
        userAvatarView.setTextVisiable(false);
        String avatarUrl = AccountManager3.getInstance().getAvatarUrl();
        AccountManager3.getInstance().getFormattedName();

        if (TextUtils.isEmpty(avatarUrl)) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
        } else {
            loadAvatarUrl(avatarUrl, userAvatarView);
        }
    }

    public static void evictFileFromMemory(File file) {
        if (file != null && file.exists()) {
            Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(file));
        }
    }

    /**
     * Same eviction as evictFileFromMemory but without the null or existence check.
     */
    public static void evictFile(File file) {
        Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(file));
    }

    /**
     * Uses a 46 dp size, as loadUserAvatar does.
     */
    public static void loadMemberAvatar(GroupMember groupMember, MLDraweeView userAvatarView) {
        loadMemberAvatarSized(groupMember, userAvatarView, DisplayUtils.dpToPxDefault(46));
    }

    /**
     * Uses the avatar URL that the member already has cached rather than requesting one.
     */
    public static void loadMemberAvatarSized(GroupMember user, MLDraweeView userAvatarView, int size) {
        if (user == null) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
            return;
        }
        userAvatarView.setTextVisiable(false);
        String avatarUrl = user.getAvatarUrlFromCache();
        AppUtils.getMemberDisplayName(user);
        if (TextUtils.isEmpty(avatarUrl)) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
        } else {
            loadAvatarUrl(avatarUrl, userAvatarView);
        }
    }

    /**
     * Always draws the buddy's initial letter with 20 dp text in a circle of the given size; no
     * image URL is loaded for a buddy.
     */
    public static void loadBuddyAvatar(ContactBuddy buddy, MLDraweeView userAvatarView, int size) {
        if (buddy == null) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
            return;
        }
        userAvatarView.setTextVisiable(false);
        String showName = AppUtils.getInitialLetter(buddy);
        int textSize = DisplayUtils.dpToPxDefault(20);
        loadImageSized(showName, size, textSize, userAvatarView);
    }

    public static void loadContactAvatar(ContactCache contact, MLDraweeView userAvatarView, int size) {
        if (contact == null) {
            setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
            return;
        }

        userAvatarView.setTextVisiable(false);
        // A non-empty sort name is used as the avatar URL. Without one, contacts that are app
        // users (a uuid) get the default avatar, and the others get their initial in white on a
        // #c6c6c6 circle.
        if (TextUtils.isEmpty(contact.getSortName())) {
            String showName = AppUtils.getInitialLetter(contact);
            if (contact.getUuid() > 0) {
                setAvatarResource(R.drawable.all_avatar_user_default, userAvatarView);
            } else {
                // Text is 16 dp, smaller than the 20 dp used for buddies.
                int textSize = DisplayUtils.dpToPxDefault(16);
                int white = Color.parseColor("#ffffff");
                int gray = Color.parseColor("#c6c6c6");
                loadImageWithSize(showName, size, textSize, userAvatarView, white, gray);
            }
        } else {
            loadAvatarUrl(contact.getSortName(), userAvatarView);
        }
    }

    /**
     * Entry point for callers that build their own ImageOptions; a null view or null options is
     * ignored.
     */
    public static void displayRequest(ImageOptions options, MLDraweeView drawView) {
        if (drawView == null || options == null) {
            return;
        }
        showImage(drawView, options);
    }

    /**
     * Runs synchronously on the caller's thread despite the callback. It reports onImageLoaded on
     * a memory-cache hit, or onImageFileLoaded with an empty path on a miss or empty url.
     * loadPreviewImage uses that miss signal to move to its next candidate URL.
     */
    private static void getCachedBitmapAsync(String url, ImageLoadListener callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onImageFileLoaded(url, "");
            return;
        }
        Bitmap b = getCachedBitmap(url);
        if (b != null) {
            callback.onImageLoaded(url, b);
        } else {
            callback.onImageFileLoaded(url, "");
        }
    }

    /**
     * Chooses what a full-screen message image shows. The memory bitmap and disk file checks try
     * the small, middle and original suffixed URLs and then the local file URI, in that order. An
     * existing local file is shown first. For other cases, unless the message is original and the
     * caller asks for it, the best cached size is shown. Otherwise the original is taken from the
     * disk cache or the cacheTime file, or downloaded. Any bitmap and file found early are passed
     * along as the secondary image.
     */
    public static void loadPreviewImage(WeakReference<ViewImageActivity> activityWeakReference, final ImageMsg imageMsg,
                                        final SketchSampleImageView imageView, final View loadingView,
                                        boolean needDownloadOriginal, int previewSize) {

        if(TextUtils.isEmpty(imageMsg.url)){
            FriendiumLog.error("FrescoUtils,[loadPrewViewImage] ExtImageMsg url is empty:" +imageMsg.url);
            return;
        }
        // Suffix indices 0, 1 and 2 produce the small, middle and original variants. The memory
        // and disk searches below use these exact strings as keys.
        final String smallUrl = AppUtils.addImageSuffix(imageMsg.url, 0);
        final String middleUrl = AppUtils.addImageSuffix(imageMsg.url, 1);
        final String originalUrl = AppUtils.addImageSuffix(imageMsg.url, 2);
        // Turns the message's local path into a URI string so the same cache lookups can be run
        // against it.
        final String fileUrl = "file://" + imageMsg.localPath;
        FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] smallUrl:"+smallUrl);
        FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] middleUrl:"+middleUrl);
        FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] originalUrl:"+originalUrl);
        final long begin = System.currentTimeMillis();
        // Starts the chain at the small URL. Each miss comes back through onImageFileLoaded, which
        // moves to the next candidate and passes in this same listener.
        getCachedBitmapAsync(smallUrl, new ImageLoadListener() {
            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] animation bitmap exist:"+(bitmap!=null)+
                        " url:"+url+"  costTime:"+(System.currentTimeMillis()-begin));

                // Disk files are searched only when no memory bitmap was found, in the same small,
                // middle, original, local order. The first file that exists in a Fresco disk cache
                // is kept.
                File file = null;
                if(bitmap==null){
                    file = getCachedFile(smallUrl);
                    if(file ==null){
                        file = getCachedFile(middleUrl);
                    }
                    if(file ==null){
                        file = getCachedFile(originalUrl);
                    }
                    if(file ==null){
                        file = getCachedFile(fileUrl);
                    }
                }
                final File fileRef = file;

                // 用户本地文件
                if(!TextUtils.isEmpty(imageMsg.localPath)&&new File(imageMsg.localPath).exists()){
                    FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] localPath file exist");
                    // The user's own file is the main image, and the cached file and bitmap found
                    // above are passed as the secondary images.
                    imageView.bindImageFiles(new File(imageMsg.localPath), fileRef,bitmap);
                    return;
                }

                // A message that is not original, or a caller that does not need the original,
                // gets the best cached size and never starts an original download here.
                if (!imageMsg.isOriginal||!needDownloadOriginal) {
                    showBigImageFallback(imageView, fileRef,bitmap, loadingView, smallUrl, middleUrl, originalUrl);
                    return;
                }
                FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] has original, and need to show original");

                File fileBig = getCachedFile(originalUrl);
                // When the original is missing from Fresco's cache and cacheTime is set, the app's
                // own cache file is tried. For example, cacheTime 12345 gives imageCacheDir +
                // "12345.jpg".
                if(imageMsg.cacheTime!=0 && (fileBig==null|| !fileBig.exists())){
                    FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] originalUrl file not exist... ");
                    fileBig = new File(StoragePaths.imageCacheDir+imageMsg.cacheTime+".jpg");
                }

                if (fileBig != null && fileBig.exists()) {
                    FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] original image exist...");
                    imageView.bindImageFiles(fileBig, fileRef, bitmap);
                } else {
                    FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] original do not exist... start to download by fresco...");
                    // Shows the loading view and tags the image view with the message url before
                    // downloading. onFileReady compares against this tag so that a view reused for
                    // another message ignores the late file.
                    loadingView.setVisibility(View.VISIBLE);
                    imageView.setShowAnimationEnable(false);
                    imageView.resetAlpha();
                    imageView.setTag(imageMsg.url);
                    fetchToDiskCache(originalUrl, new ImageSourceCallback() {
                        @Override
                        public void onFileReady(File file) {
                            FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] fetch file onFetch file:"+file);
                            if (imageView != null) {
                                Object tag = imageView.getTag();
                                if (tag != null && tag instanceof String && tag.equals(imageMsg.url)) {
                                    loadingView.setVisibility(View.GONE);
                                    imageView.bindFile(file);
                                } else {
                                    FriendiumLog.warn("FrescoUtils,[loadPrewViewImage] tag:" + imageView.getTag() + "  url:" + imageMsg.url);
                                }
                            }
                        }

                        @Override
                        public void onPathReady(String errorMsg) {//onFailed
                            FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] fetch file onFailed:"+errorMsg+"，start show largeImage");
                            // If the original cannot be fetched, the preview falls back to the
                            // best cached size, which may itself start a middle-size download.
                            showBigImageFallback(imageView, fileRef, bitmap, loadingView, smallUrl, middleUrl, originalUrl);
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
                }
            }

            @Override
            public void onImageFileLoaded(String url, String filePath) {
                // Steps through the candidates in order. A miss on the small URL tries the middle
                // URL, then the original, then the local file URI.
                if (url.equalsIgnoreCase(smallUrl)) {
                    FriendiumLog.verbose("FrescoUtils,[loadBig] smallUrl animation bitmap not exist");
                    getCachedBitmapAsync(middleUrl, this);
                } else if (url.equalsIgnoreCase(middleUrl)) {
                    FriendiumLog.verbose("FrescoUtils,[loadBig] middleUrl animation bitmap not exist");
                    getCachedBitmapAsync(originalUrl, this);
                } else if(url.equalsIgnoreCase(originalUrl)){
                    FriendiumLog.verbose("FrescoUtils,[loadBig] originalUrl animation bitmap not exist");

                    getCachedBitmapAsync(fileUrl, this);

                }else if(url.equalsIgnoreCase(fileUrl)){
                    FriendiumLog.verbose("FrescoUtils,[loadBig] localPath animation bitmap not exist");

                    // After the last candidate misses, onImageLoaded runs with a null bitmap so
                    // the disk-file search and the display decision still happen.
                    onImageLoaded(url,null);

                }
            }
        });
    }

    /**
     * Shows the largest variant already in Fresco's disk caches. smallFile and bitmap are only
     * passed through as the secondary image. When no variant is cached, the middle URL is
     * downloaded rather than the original.
     */
    private static void showBigImageFallback(final SketchSampleImageView imageView, final File smallFile,Bitmap bitmap,
                                             final View loadingView, final String smallUrl,
                                             final String middleUrl, final String originalUrl) {
        //原图有限显示优先级最高
        File file = getCachedFile(originalUrl);
        // The middle cache is consulted only when the original file is absent or deleted.
        boolean originalFileHit = (file != null && file.exists());
        if (!originalFileHit) {
            //中图 显示优先级第二
            file = getCachedFile(middleUrl);
            FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] originalUrl cache not exist, middleUrl cache file is exist:"+(file != null && file.exists()));
        }

        if (file ==null|| !file.exists()) {//middleUrl 也不存在
            //小图 显示优先级第三
            file = getCachedFile(smallUrl);
            FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] originalUrl and middle cache not exist, smallUrl cache file is exist:"+(file != null && file.exists()));

        }

        if ( file != null && file.exists()) {//判断是否有本地大图缓存
            FriendiumLog.verbose("FrescoUtils,[loadBig] start to show image....");

            //直接显示本地文件
            loadingView.setVisibility(View.GONE);
            imageView.bindImageFiles(file, smallFile,bitmap);
        } else {
            FriendiumLog.verbose("FrescoUtils,[loadPrewViewImage] originalUrl middleUrl smallUrl cache file do not exist, " +
                    "start to load middle..");

            //下载图片
            loadingView.setVisibility(View.VISIBLE);
            // Disables the view's show animation and resets its alpha before the download, then
            // tags the view with middleUrl so only the matching callback binds the file.
            imageView.setShowAnimationEnable(false);
            imageView.resetAlpha();
            imageView.setTag(middleUrl);
            fetchToDiskCache(middleUrl, new ImageSourceCallback() {
                @Override
                public void onFileReady(File file) {
                    FriendiumLog.verbose("");

                    if (imageView != null) {
                        Object tag = imageView.getTag();
                        if (tag != null && tag instanceof String && tag.equals(middleUrl)) {
                            loadingView.setVisibility(View.GONE);
                            imageView.bindFile(file);
                        } else {
                            FriendiumLog.warn("FrescoUtils,[loadPrewViewImage] tag:" + imageView.getTag() + "  url:" + middleUrl);
                        }
                    }
                }

                @Override
                public void onPathReady(String errMsg) {
                    if (imageView != null) {
                        Object tag = imageView.getTag();
                        if (tag != null && tag instanceof String && tag.equals(middleUrl)) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                    ToastUtils.showShortToast(R.string.download_file_failed);
                }

                @Override
                public void onProgress(int progress) {

                }
            });
        }
    }


    /**
     * Convenience overload that always enables zooming.
     */
    public static void loadBigImage(final ImageOptions options, final PhotoView photoView, boolean doScaleSmallAction) {
        loadBigImage(options,photoView,true,doScaleSmallAction);
    }
    public static void loadBigImage(final ImageOptions options, final PhotoView photoView, boolean zoomable,
                                    final boolean doScaleSmallAction) {
        FriendiumLog.warn("loadBigTest  url = " + options.url);
        if (options.getUri() == null || photoView == null) {
            FriendiumLog.warn("loadBigTest  photoView = null ");
            return;
        }
        photoView.setZoomable(zoomable);
        // Allows zooming in up to 8 times the fitted size.
        photoView.setMaximumScale(8.0F);

        if (ScalingUtils.ScaleType.CENTER_CROP.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else if (ScalingUtils.ScaleType.FIT_CENTER.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if (ScalingUtils.ScaleType.CENTER.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.CENTER);
        } else if (ScalingUtils.ScaleType.CENTER_INSIDE.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (ScalingUtils.ScaleType.FIT_END.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.FIT_END);
        } else if (ScalingUtils.ScaleType.FIT_START.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.FIT_START);
        } else if (ScalingUtils.ScaleType.FIT_XY.equals(options.actualScaleType)) {
            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (!TextUtils.isEmpty(options.localPath) && new File(options.localPath).exists()) {
            // Reads the EXIF rotation of the local file; only quarter turns of 90 and 270 degrees
            // are applied to the decoded bitmap.
            int degree = BitmapUtils.readExifRotation(options.localPath);
            FriendiumLog.warn("loadBigTest  localPath  exist   path = " + options.localPath + ", orientation = "
                    + degree);
            Bitmap bitmap = BitmapFactory.decodeFile(options.localPath);
            if (degree == 90 || degree == 270) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, degree);
            }
            if (options.placeholder != null) {
                // 10000 is the top of the Android Drawable level range (0 to 10000), so a
                // level-driven placeholder is shown at its full level once the real bitmap is set.
                options.placeholder.setLevel(10000);
            }
            photoView.setImageBitmap(bitmap);
            if (doScaleSmallAction) {
                scaleSmallBitmap(bitmap, photoView);
            }
        } else if (!TextUtils.isEmpty(options.url)) {
            File file = getCachedFile(options.url);
            if (file != null && file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                FriendiumLog.warn("loadBigTest  cache  exist  = " + bitmap.getWidth() + " , height = " + bitmap
                        .getHeight());
                if (options.placeholder != null) {
                    options.placeholder.setLevel(10000);
                }
                photoView.setImageBitmap(bitmap);
                if (doScaleSmallAction) {
                    scaleSmallBitmap(bitmap, photoView);
                }
            } else {
                // Shows the lower-resolution cached image at once, if there is one, while the full
                // url is fetched to disk below.
                if (!TextUtils.isEmpty(options.remoteUrl)) {
                    File lowerFile = getCachedFile(options.remoteUrl);
                    if (lowerFile != null && lowerFile.exists()) {
                        FriendiumLog.warn("loadBigTest  lowerFile  exist = " + lowerFile.getAbsolutePath());
                        Bitmap bitmap = BitmapFactory.decodeFile(lowerFile.getAbsolutePath());
                        photoView.setImageBitmap(bitmap);
                        if (doScaleSmallAction) {
                            scaleSmallBitmap(bitmap, photoView);
                        }
                    }
                }
                FriendiumLog.warn("loadBigTest  url exist = " + options.url);
                // onFileReady posts to the main handler because the PhotoView must be updated on
                // the UI thread. The file is decoded there. The failure callback does nothing, so
                // any low-resolution image set above stays on screen.
                fetchToDiskCache(options.url, new ImageSourceCallback() {

                    @Override
                    public void onFileReady(File file) {
                        if(file!=null){
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    FriendiumLog.warn("loadBigTest  url  onFetch = " + options.url);
                                    if (options.placeholder != null) {
                                        options.placeholder.setLevel(10000);
                                    }

                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    photoView.setImageBitmap(bitmap);
                                    if (doScaleSmallAction) {
                                        scaleSmallBitmap(bitmap, photoView);
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onPathReady(String error) {

                    }
                });
            }
        } else if (!TextUtils.isEmpty(options.remoteUrl)) {
            File file = getCachedFile(options.remoteUrl);
            if (file != null && file.exists()) {
                if (options.placeholder != null) {
                    options.placeholder.setLevel(10000);
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                photoView.setImageBitmap(bitmap);
                if (doScaleSmallAction) {
                    scaleSmallBitmap(bitmap, photoView);
                }
            }
        }
    }

    /**
     * Enlarges images whose longer side is below 130 dp so that the longer side reaches 130 dp.
     * For example, if 130 dp converts to 390 px, a 195 x 100 bitmap has max 195, so scale = 390 /
     * 195 = 2.0. The max > 0 check prevents dividing by zero, and images at or above the limit
     * keep their fitted size.
     */
    private static void scaleSmallBitmap(Bitmap bitmap, final PhotoView photoView) {
        if (bitmap != null && !bitmap.isRecycled()) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int max = width > height ? width : height;
            final int maxLimit = DisplayUtils.dpToPxDefault(130);
            if (max > 0 && max < maxLimit) {
                final float scale = (float) maxLimit / max;

                // The scale is applied 50 ms later to the view's current image matrix, which gives
                // the PhotoView time to lay out the new bitmap first.
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Matrix matrix = photoView.getImageMatrix();
                        matrix.postScale(scale, scale);
                        photoView.setDisplayMatrix(matrix);
                    }
                }, 50);
            }

        }

    }

    /**
     * The common sink for the MLDraweeView loaders. A null URI from the options clears the view.
     * The hierarchy is styled before the controller is built, and passing the view's current
     * controller lets the builder reuse it. When remoteUrl is set, it becomes a second
     * low-resolution request shown until the main one loads.
     */
    private static void showImage(MLDraweeView drawView, ImageOptions options) {
        Uri uri = options.getUri();
        if (uri == null) {
            drawView.setImageDrawable(null);
            return;
        }
        // Only CENTER_CROP is mirrored onto the ImageView's own scale type; other types are
        // applied through the hierarchy alone.
        if (options.actualScaleType == ScalingUtils.ScaleType.CENTER_CROP) {
            drawView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        options.applyTo(drawView.getHierarchy());

        ImageRequest request = options.buildRequest(uri, drawView);
        DraweeController controller;
        if (!TextUtils.isEmpty(options.remoteUrl)) {
            ImageRequest lowRequest = options.buildRequest(options.getRemoteUri(), drawView);
            controller = options.buildController(request, lowRequest, drawView.getController());

        } else {
            controller = options.buildController(request, null, drawView.getController());
        }
        drawView.setController(controller);


    }

    /**
     * Loads the url with Fresco's iterative box blur, which applies `iterations` passes of a box
     * blur with the given radius. Any exception while building the request or controller is
     * printed, and the view keeps its current image.
     */
    public static void applyBlur(MLDraweeView drawView, String url, int iterations, int radius) {
        try {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setPostprocessor(new IterativeBoxBlurPostProcessor(iterations, radius))
                    .build();
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder().setOldController(drawView.getController())
                            .setImageRequest(request)
                            .build();
            drawView.setController(controller);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Looks only in Fresco's decoded bitmap memory cache and never decodes from disk or network.
     * getResult is read immediately, so only an image already in memory is returned. The
     * pipeline's bitmap is copied before the reference is closed, so the caller gets a bitmap it
     * owns. The finally blocks release both the reference and the data source on every path.
     */
    public static Bitmap getCachedBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = null;
        DataSource<CloseableReference<CloseableImage>> dataSource;
        try {
            dataSource = Fresco.getImagePipeline()
                    .fetchImageFromBitmapCache(ImageRequest.fromUri(Uri.parse(url)), CallerThreadExecutor.getInstance());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }

        if (dataSource == null) {
            return null;
        }
        try {
            final CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference == null) {
                return null;
            }
            try {
                CloseableImage image = imageReference.get();
                if (image instanceof CloseableBitmap) {
                    bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                }

                if (bitmap != null) {
                    return bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                }

            } finally {
                CloseableReference.closeSafely(imageReference);
            }
        } finally {
            if (dataSource != null) {
                dataSource.close();
            }
        }
        return null;
    }

    /**
     * Finds the encoded file that Fresco stored for a URL. The cache key comes from the project's
     * key factory singleton, so it has to match the key used when the file was written. The main
     * disk cache is checked before the small-image cache. A null or empty url gives a null
     * request, and any exception during the lookup also results in null.
     */
    public static File getCachedFile(String url) {
        ImageRequest request = ImageRequest.fromUri(parseUri(url));
        File localFile = null;
        if (request != null) {
            try {
                CacheKey cacheKey = FrescoConfig.SingletonCacheKeyFactory
                        .getInstance().getEncodedCacheKey(request, null);
                if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                    localFile = ((FileBinaryResource)ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
                } else if (ImagePipelineFactory.getInstance().getSmallImageFileCache()
                        .hasKey(cacheKey)) {
                    localFile = ((FileBinaryResource)ImagePipelineFactory.getInstance().getSmallImageFileCache()
                            .getResource(cacheKey)).getFile();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localFile;
    }

    /**
     * Returns null for a null or empty path, which getCachedFile and fetchToDiskCache treat as
     * having nothing to load.
     */
    public static Uri parseUri(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            return Uri.parse(imagePath);
        }
        return null;
    }

    // Memory cache first, then the local file, then the image pipeline
    public static final void loadBitmap(final String localPath, final String url,
                                        final UriLoadCallback<Bitmap> callback) {
        // The call fails early only when both inputs are missing, and then reports success with a
        // null bitmap. An empty url with a local path still goes ahead and relies on the local
        // file.
        if (TextUtils.isEmpty(url) && localPath == null) {
            if (callback != null) {
                callback.onSuccess(null, null);
            }
            return;
        }
        try {
            // The work runs on the single worker thread, and its return value is not used; results
            // reach the caller only through postResult or fetchBitmap's callbacks.
            submitTask(new Callable() {
                @Override
                public Object call() throws Exception {
                    return decodeInBackground();
                }

                public Bitmap decodeInBackground() throws Exception {
                    Bitmap b = getCachedBitmap(url);
                    if (b == null) {
                        if (localPath != null && new File(localPath).exists()) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // The local file is decoded in RGB_565, which halves memory compared
                            // with ARGB_8888 and drops transparency.
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            b = BitmapFactory.decodeFile(localPath, opts);
                        }
                    }

                    if (b != null) {
                        // postResult delivers the bitmap on the main handler with a null Uri,
                        // which marks it as a cache or local hit rather than a pipeline fetch.
                        postResult(b, null, callback);
                    } else if (url != null) {
                        fetchBitmap(Uri.parse(url), callback);
                    }
                    return null;
                }
            });
        } catch (Exception exception) {
            // Reached when submitting the task throws. The failure is reported with the parsed
            // url.
            exception.printStackTrace();
            callback.onFailure(Uri.parse(url), exception);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the shared in-flight set without changing it.
     */
    private static boolean isDownloading(String url){
        return downloadingUrls.contains(url);
    }

    /**
     * Makes sure the url's encoded image is in Fresco's disk cache and returns the file through
     * callback.onFileReady. Failures come back through onPathReady with a message. Subscriber
     * callbacks run on the UI thread through UiThreadImmediateExecutorService. Once the URL is
     * added to downloadingUrls, each path that delivers a file or a failure removes it again.
     */
    public static void fetchToDiskCache(final String url, final ImageSourceCallback callback) {
        Uri uri = parseUri(url);
        if (uri == null) {
            callback.onPathReady("uri is null");
            return;
        }

        if(isDownloading(url)){

            callback.onPathReady("file is downloading...url:"+url);
            FriendiumLog.verbose("FrescoUtils,[fetchToDiskCache] url is downloading...:"+url);
            return;
        }
        // Marked before the request starts, so a second call that arrives while this one runs is
        // turned away by isDownloading.
        downloadingUrls.add(url);

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        DataSource<Void> dataSource = ImagePipelineFactory.getInstance().getImagePipeline()
                .prefetchToDiskCache(request, null);
        // prefetchToDiskCache produces no image, so the bitmap argument plays no part here. The
        // result is found by looking up the disk cache file for the url.
        dataSource.subscribe((DataSubscriber<Void>) (DataSubscriber) new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                final File file = getCachedFile(url);
                FriendiumLog.warn("FrescoUtils,[fetchToDiskCache]  [onNewResultImpl]  file :" + file+" , bitmap:"+bitmap);
                if (file != null) {
                    if(callback!=null){
                        callback.onFileReady(file);
                    }
                    downloadingUrls.remove(url);
                }else{
                    // If the file is not yet visible in the disk cache, it is looked up once more
                    // 500 ms later. The URL is cleared from the set either way, and the caller
                    // gets onPathReady if the file is still missing.
                    AppEnv.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            File file = getCachedFile(url);
                            FriendiumLog.warn("FrescoUtils,[fetchToDiskCache]  [onNewResultImpl]  1秒后 file:" + file );
                            if (file != null) {
                                if(callback!=null){
                                    callback.onFileReady(file);
                                }
                                downloadingUrls.remove(url);
                            } else {
                                downloadingUrls.remove(url);
                                if(callback!=null){
                                    callback.onPathReady("cache file not found, url:"+url);
                                }
                            }

                        }

                    },500);
                }

            }

            @Override
            public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {
                super.onProgressUpdate(dataSource);
                // Pipeline progress runs from 0 to 1 and is scaled to a percentage. For example,
                // 0.42 becomes 42.
                FriendiumLog.verbose("FrescoUtils,[fetchToDiskCache] [onProgressUpdate] progress:"+(dataSource.getProgress() * 100));
                callback.onProgress((int)(dataSource.getProgress() * 100));
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                // Uses the text after the last slash as the file name inside imageCacheDir. For
                // example, "a/b/pic1" becomes imageCacheDir + "pic1". A file already at that path
                // is delivered without downloading.
                String myurl = url;
                if(url.contains("/")){
                    myurl = url.substring(url.lastIndexOf("/")+1);
                }

                FriendiumLog.warn("[fetchToDiskCache]  [onFailureImpl] md5 = "+myurl);
                String md5 = StoragePaths.imageCacheDir + myurl;
                File file = new File(md5);
                if (file.exists()) {
                    if(callback!=null){
                        callback.onFileReady(file);
                    }
                    downloadingUrls.remove(url);
                }else{
                    if (HostResolver.isOnline()) {//网络不可用不去download
                        // Downloads through the app cache manager to the same path. The delivered
                        // flag records whether onComplete reported a file, so that onFinish does
                        // not also report a failure.
                        AppEnv.getCacheManager().downloadFile(myurl, url, md5, new DownloadTask() {
                            private boolean delivered;

                            @Override
                            public void onComplete(String storePath) {
                                if (!TextUtils.isEmpty(storePath)) {
                                    delivered = true;
                                    if(callback!=null){
                                        callback.onFileReady(new File(storePath));
                                    }
                                }
                                downloadingUrls.remove(url);
                            }

                            @Override
                            public void onStart() {
                                // The URL leaves the in-flight set as soon as the download starts,
                                // so a new fetchToDiskCache for it is accepted while this download
                                // is still running.
                                downloadingUrls.remove(url);
                            }

                            @Override
                            public void onProgress(long current, long total) {

                            }

                            @Override
                            public void onFinish() {
                                // onFinish reports onPathReady with an empty message unless
                                // onComplete has already reported a file.
                                downloadingUrls.remove(url);
                                if(callback!=null && !delivered){
                                    callback.onPathReady("");
                                }
                            }
                        });
                    } else {
                        // Offline, the URL is cleared and the failure is reported immediately
                        // without trying a download.
                        downloadingUrls.remove(url);
                        if(callback!=null){
                            callback.onPathReady("network unavailable");
                        }
                    }
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Fetches and decodes the image through the full pipeline, and the subscriber runs on the UI
     * thread. A null or recycled result is posted as onSuccess with a null bitmap. A cancellation
     * is reported as onCancelled, and a failure as onFailure with the data source's cause, which
     * may be null.
     */
    private static void fetchBitmap(final Uri uri, final UriLoadCallback<Bitmap> callback) throws Exception {
        System.currentTimeMillis();
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource
                = ImagePipelineFactory.getInstance().getImagePipeline().
                fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                if (callback == null) {
                    return;
                }
                if (bitmap == null || bitmap.isRecycled()) {
                    FriendiumLog.warn("---fetch bitmap =" + bitmap);
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(uri, null);
                        }
                    });
                } else {
                    // The pipeline keeps ownership of the decoded bitmap, valid only during this
                    // call. The callback therefore gets a copy with the same config and
                    // mutability, made here and posted from the single worker thread.
                    Bitmap made = null;
                    // If the copy throws OutOfMemoryError, copied stays null and the task below
                    // posts no onSuccess.
                    try {
                        made = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    } catch (OutOfMemoryError exception) {
                        exception.printStackTrace();
                    }
                    final Bitmap copied = made;
                    submitTask(new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return copyInBackground();
                        }

                        public Object copyInBackground() throws Exception {
                            Bitmap copy = null;
                            try {
                                // The copy is checked again on the worker thread, and postResult
                                // then sends it to the main handler with the original uri.
                                copy = copied;
                                if (copy != null && !copy.isRecycled()) {
                                    postResult(copy, uri, callback);
                                }
                                return copy;
                            } catch (OutOfMemoryError exception) {
                                exception.printStackTrace();
                                return null;
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancellation(DataSource<CloseableReference<CloseableImage>> dataSource) {
                super.onCancellation(dataSource);
                if (callback == null) {
                    return;
                }
                callback.onCancelled(uri);
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (callback == null) {
                    return;
                }

                Throwable throwable = null;
                if (dataSource != null) {
                    throwable = dataSource.getFailureCause();
                }

                callback.onFailure(uri, throwable);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * All tasks share the single executor. Callers here do not keep the returned Future.
     */
    private static <T> Future<T> submitTask(Callable<T> task) {
        return executor.submit(task);
    }

    /**
     * The callback always runs on the app handler's thread, whichever thread produced the result.
     */
    private static <T> void postResult(final T result, final Uri uri, final UriLoadCallback<T> callback) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(uri, result);
            }
        });
    }

}
