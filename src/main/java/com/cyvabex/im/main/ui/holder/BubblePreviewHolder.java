/*
 * Shows one chat bubble style in a picker grid and animates the choice of a new style. The shared
 * MessageAdapter holds the selection: getPosition returns the selected themeId, and getItemView
 * returns the selected cell's view. bindTheme draws the bubble and sets scales from that state.
 * selectTheme shrinks the previous cell, grows this one, and then writes the new selection back to
 * the adapter before notifying the listener.
 */
package com.cyvabex.im.main.ui.holder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.ui.adapter.MessageAdapter;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;

/**
 * @see BaseViewHolder
 * @see MessageAdapter.OnItemClickListener
 */
public class BubblePreviewHolder extends BaseViewHolder {
  private ImageView themeTabImg;
  private ImageView bubbleSelected;

  /**
   * Shared by every cell; its getPosition value is compared with themeId, not with the list
   * position.
   */
  private MessageAdapter adapter;
  private MessageAdapter.OnItemClickListener listener;

  public BubblePreviewHolder(Context context, LayoutInflater inflater, ViewGroup container, MessageAdapter adapter,
                             MessageAdapter.OnItemClickListener listener) {
    super(R.layout.holder_bubble_preview, context, inflater, container);
    this.adapter = adapter;
    this.listener = listener;
  }

  @Override
  public void initViews() {
    themeTabImg = (ImageView) itemView.findViewById(R.id.theme_tab_img);
    bubbleSelected = (ImageView) itemView.findViewById(R.id.bubble_selected);
  }

  @Override
  public void bindData(Object data, int position) {
    bindTheme((ThemeItem) data, position);
  }

  @Override
  public void onItemClick(Object data, int position) {
    selectTheme((ThemeItem) data, position);
  }

  public void bindTheme(ThemeItem customTheme, int position) {
    bindClickable(customTheme, position);
    int  bubbleResId = customTheme.bubbleResId;
    // A non-zero bubbleResId is drawn directly as a resource; 0 hands the drawing to BubbleManager
    // by themeId.
    if(bubbleResId != 0){
      themeTabImg.setBackgroundResource(customTheme.bubbleResId);
    }else {
      BubbleManager.setBubbleBackground(themeTabImg, false, customTheme.themeId, true);
    }

    // Scales are reset on every bind because a recycled cell may still carry the 0 or 1.12 values
    // left by an animation for another item.
    bubbleSelected.setScaleX(1.0F);
    bubbleSelected.setScaleY(1.0F);
    bubbleSelected.setVisibility(adapter.getPosition() != customTheme.themeId
            ? View.GONE : View.VISIBLE);

    // The selected cell registers itself again so that a later selectTheme can find it and shrink
    // it.
    if (adapter.getPosition() == customTheme.themeId) {
      adapter.setItemView(itemView);
      itemView.setScaleX(1.12F);
      itemView.setScaleY(1.12F);
    } else {
      itemView.setScaleX(1.0F);
      itemView.setScaleY(1.0F);
    }
  }

  public void selectTheme(ThemeItem customTheme, int position) {
    // Tapping the cell that is already selected neither animates nor calls the listener.
    if (adapter.getPosition() == customTheme.themeId) {
      return;
    }
    // a downloaded bubble must exist on disk before it can be selected
    if(customTheme.bubbleResId == 0){
      // For example, themeId 7 looks for bubbleCacheDir + "7.9.png"; if that file is missing, the
      // tap is ignored.
      String fileName = StoragePaths.bubbleCacheDir + customTheme.themeId + ".9.png";
      File bubbleFile = new File(fileName);
      if (!bubbleFile.exists()) {
        return;
      }
    }
    // The tick starts at scale 0 so that animator7 and animator8 grow it to 1.
    bubbleSelected.setVisibility(View.VISIBLE);
    bubbleSelected.setScaleX(0);
    bubbleSelected.setScaleY(0);

    // The previous cell is read before the adapter forgets it; it may be null, for example before
    // any cell has registered.
    View lastItemView = adapter.getItemView();
    adapter.clearItemView();
    AnimatorSet animatorSet = new AnimatorSet();
    ObjectAnimator animator1 = null;
    ObjectAnimator animator2 = null;
    ObjectAnimator animator3 = null;
    ObjectAnimator animator4 = null;
    // Without a previous cell, or one lacking the tick view, only this cell's four animators run.
    if (lastItemView != null) {
      View lastSelectedView = lastItemView.findViewById(R.id.bubble_selected);
      if (lastSelectedView != null) {
        animator1 = ObjectAnimator.ofFloat(lastItemView, "scaleX", 1.0F);
        animator2 = ObjectAnimator.ofFloat(lastItemView, "scaleY", 1.0F);
        animator3 = ObjectAnimator.ofFloat(lastSelectedView, "scaleX", 0);
        animator4 = ObjectAnimator.ofFloat(lastSelectedView, "scaleY", 0);
      }
    }

    ObjectAnimator animator5 = ObjectAnimator.ofFloat(itemView, "scaleX", 1.12F);
    ObjectAnimator animator6 = ObjectAnimator.ofFloat(itemView, "scaleY", 1.12F);
    ObjectAnimator animator7 = ObjectAnimator.ofFloat(bubbleSelected, "scaleX", 1.0F);
    ObjectAnimator animator8 = ObjectAnimator.ofFloat(bubbleSelected, "scaleY", 1.0F);
    // A second playTogether on the same set adds its animators, so all eight run at once over the
    // 250 ms.
    animatorSet.playTogether(animator5, animator6, animator7, animator8);
    if (animator1 != null && animator2 != null && animator3 != null && animator4 != null) {
      animatorSet.playTogether(animator1, animator2, animator3, animator4);
    }
    animatorSet.setDuration(250L);
    animatorSet.start();

    // The adapter is updated after the animation starts, so a rebind now marks this cell as the
    // selected one.
    adapter.setItemView(itemView);
    adapter.setPosition(customTheme.themeId);
    if (listener != null) {
      listener.onItemClick(customTheme, position);
    }
  }
}
