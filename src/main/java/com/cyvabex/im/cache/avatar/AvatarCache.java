/*
 * Supplies default avatar bitmaps in plain and rounded forms from a single process-wide instance.
 * getUserAvatar and getGroupAvatar pass fixed drawable ids to getAvatar, which hands off to
 * decodeAvatar. The user and group defaults are decoded once and kept together with their rounded
 * copies. Any other resource id is decoded again on every call.
 */
package com.cyvabex.im.cache.avatar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cyvabex.im.R;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DrawableUtils;

public class AvatarCache {
    private static AvatarCache instance = new AvatarCache();
    private Bitmap userBitmap = null;
    private Bitmap groupBitmap = null;
    private Bitmap defaultBitmap = null;
    private Bitmap otherBitmap = null;
    private Bitmap roundUserBitmap = null;
    private Bitmap roundGroupBitmap = null;

    private AvatarCache() {

    }

    public static AvatarCache getInstance() {
        return instance;
    }

    public Bitmap getUserAvatar(boolean round) {
        return getAvatar(R.drawable.all_avatar_user_default, round);
    }

    public Bitmap getGroupAvatar() {
        return getAvatar(R.drawable.all_avatar_group_default, true);
    }

    /**
     * Returns the plain or rounded bitmap for resId, or null if decoding runs out of memory. Only
     * OutOfMemoryError is caught, so a drawable that is not a BitmapDrawable still throws
     * ClassCastException to the caller.
     */
    private Bitmap decodeAvatar(int resId, boolean round) {
        Bitmap result = null;

        try {
            if (resId == R.drawable.all_avatar_user_default) {
                if (userBitmap == null) {
                    userBitmap = ((BitmapDrawable) DrawableUtils.getDrawable(resId)).getBitmap();
                    // The plain and round copies are filled in the same step, so a later call with
                    // the other round flag finds its bitmap ready. The crop diameter is the
                    // shorter side, for example 96 for a 128x96 image.
                    roundUserBitmap = BitmapUtils.circleCrop(userBitmap, Math.min(userBitmap.getWidth(), userBitmap.getHeight()), 0);
                }

                result = round ? roundUserBitmap : userBitmap;
            } else if (resId == R.drawable.all_avatar_user_default) {
                if (userBitmap == null) {
                    userBitmap = ((BitmapDrawable) DrawableUtils.getDrawable(resId)).getBitmap();
                    roundUserBitmap = BitmapUtils.roundCorners(userBitmap, userBitmap.getWidth());
                }

                result = round ? roundUserBitmap : userBitmap;
            } else if (resId == R.drawable.all_avatar_group_default) {
                if (groupBitmap == null) {
                    groupBitmap = ((BitmapDrawable) DrawableUtils.getDrawable(resId)).getBitmap();
                    roundGroupBitmap = BitmapUtils.roundCorners(groupBitmap, groupBitmap.getWidth());
                }

                result = round ? roundGroupBitmap : groupBitmap;
            } else {
                // Not cached, and both variants are built even when only one is returned.
                Bitmap bitmap = ((BitmapDrawable) DrawableUtils.getDrawable(resId)).getBitmap();
                Bitmap roundBitmap = BitmapUtils.roundCorners(bitmap, bitmap.getWidth());
                result = round ? roundBitmap : bitmap;
            }
        } catch (OutOfMemoryError error) {
            FriendiumLog.logThrowable(error);
        }

        return result;
    }

    public Bitmap getAvatar(int resId, boolean round) {
        return decodeAvatar(resId, round);
    }
}
