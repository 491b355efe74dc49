/*
 * Grid adapter that shows each Animemoji as a square image. Rows are inflated once, reused through
 * a ViewHolder and resized to imageSize. Images load through FrescoUtils, either as a local
 * animated GIF or as a still from the item's URL, with a night or day placeholder chosen by
 * ThemeUtils.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;

import java.io.File;

public class AnimemojiGridAdapter extends ListAdapter2<Animemoji> {

    /**
     * Side length in pixels, applied to both width and height; zero or below leaves the inflated
     * size.
     */
    private int imageSize;

    public AnimemojiGridAdapter(Activity activity) {
        super(activity);
    }

    public void setImageSize(int size) {
        imageSize = size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching gives the row the layout params that
            // applySize edits.
            convertView = inflater.inflate(R.layout.anime_grid_item, parent, false);
            holder = new ViewHolder();
            holder.image = (MLDraweeView) convertView.findViewById(
                    R.id.anime_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //1、设置View的大小
        applySize(convertView);
        //2、设置View内容
        bindImage(holder, items.get(position));
        return convertView;
    }

    private void applySize(View convertView) {
        if (imageSize > 0) {
            // The params object is edited in place, and no setLayoutParams call is made.
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.height = imageSize;
            params.width = imageSize;
        }
    }

    private void bindImage(ViewHolder holder, Animemoji animemoji) {
        String thumbPath = animemoji.getThumbPath();
        String gifPath = animemoji.getGifPath();

        // Animation is chosen only when the GIF path is non-empty, the file exists on disk, and
        // PermissionHelper grants permission code 2; any failed check falls through to the
        // still-image branch.
        boolean enablePlay =
            !TextUtils.isEmpty(gifPath) && new File(gifPath).exists() &&
            PermissionHelper.hasPermission(activity, 2);

        // theme type 5 uses the night placeholder
        if (enablePlay) {
            ImageOptions options = new ImageOptions();
            options.localPath = gifPath;
            options.animated = true;
            options.placeholderResId = ThemeUtils.isNightMode() ?
                R.drawable.sticker_corner_round_bg_night :
                R.drawable.sticker_corner_round_bg;
            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            FrescoUtils.displayRequest(options, holder.image);
        } else if (!TextUtils.isEmpty(thumbPath) && !StorageUtils.isStorageCheckDisabled()) {
            ImageOptions options = new ImageOptions();
            options.url = animemoji.getUrl();
            options.animated = false;
            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            options.placeholderResId = ThemeUtils.isNightMode() ?
                R.drawable.sticker_corner_round_bg_night :
                R.drawable.sticker_corner_round_bg;
            FrescoUtils.displayRequest(options, holder.image);
        }

    }

    /**
     * Stored in the row's tag, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        MLDraweeView image;
    }

}
