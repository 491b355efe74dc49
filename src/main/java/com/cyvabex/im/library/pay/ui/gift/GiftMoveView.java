/*
 * Shows a gift animation loaded from a local file, optionally alongside a sender info block. Each
 * constructor calls initView, which inflates the layout into this view, binds the child views
 * through ButterKnife and hides the sender container. Callers then call showAnimation, which sizes
 * the player view and points a Fresco controller at the file so the animation starts playing once
 * loaded.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;

public class GiftMoveView extends RelativeLayout {

    @BindView(R.id.gift_foreground_animation_player_view)
    SimpleDraweeView giftForegroundAnimationPlayerView;
    @BindView(R.id.sender_iv)
    MLDraweeView mAvatarIv;
    @BindView(R.id.name_tv)
    TextView mGiftAnimationNameTv;
    @BindView(R.id.info_tv)
    TextView mGiftAnimationInfoTv;
    @BindView(R.id.container)
    View mUserLayout;


    public GiftMoveView(Context context) {
        super(context);
        initView(context);
    }

    public GiftMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GiftMoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Must run before showAnimation, because the bound fields stay null until ButterKnife.bind has
     * run on the inflated children.
     */
    public void initView(Context context) {
        inflate(context, R.layout.gift_foreground_animation_layout, this);

        ButterKnife.bind(this, this);

        // The sender block starts hidden, and nothing in this class shows it again.
        mUserLayout.setVisibility(GONE);
    }

    public void showAnimation(String filePath, int width, int height) {
        FriendiumLog.debug("【GiftMoveView】path:" + filePath);

        // Width and height are written into the existing layout params, so they take effect on the
        // next layout pass.
        giftForegroundAnimationPlayerView.getLayoutParams().width = width;
        giftForegroundAnimationPlayerView.getLayoutParams().height = height;

        // The resize options use the same width and height as the view, so the decoded image is
        // scaled to the displayed size.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
                new Uri.Builder().scheme("file").appendPath(filePath).build())
                .setResizeOptions(new ResizeOptions(width, height))
                .build();

        // Passing the current controller lets Fresco reuse it. Auto-play starts animated images as
        // soon as they load.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(giftForegroundAnimationPlayerView.getController())
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .build();
        giftForegroundAnimationPlayerView.setController(controller);
    }
}
