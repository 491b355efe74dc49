package com.cyvabex.im.base.views.LikeButton;

/**
 * Told when the user likes or unlikes a LikeButton. The button calls liked/unLiked; those hand on
 * to onLiked/onUnliked, so a listener overrides either pair.
 */
public interface LikeListener {

    default void liked(LikeButton likeButton) {
        onLiked(likeButton);
    }

    default void unLiked(LikeButton likeButton) {
        onUnliked(likeButton);
    }

    default void onLiked(LikeButton likeButton) {
    }

    default void onUnliked(LikeButton likeButton) {
    }
}
