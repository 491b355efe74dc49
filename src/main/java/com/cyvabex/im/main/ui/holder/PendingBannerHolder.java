/*
 * Shows one banner card with an image and a text taken from a SimpleGroupInfo.Member; a tap opens
 * a web page for that member. Night colours are applied once, when the views are looked up.
 */
package com.cyvabex.im.main.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.ThemeUtils;

/**
 * @see BaseViewHolder
 */
public class PendingBannerHolder extends BaseViewHolder {
  private MLDraweeView imageView;
  private TextView textView;
  private CardView cardLayout;

  public PendingBannerHolder(Context context, LayoutInflater inflater, ViewGroup container) {
    super(R.layout.holder_pending_banner, context, inflater, container);
  }

  @Override
  public void initViews() {
    imageView = (MLDraweeView) itemView.findViewById(R.id.image);
    textView = (TextView) itemView.findViewById(R.id.text);
    cardLayout = (CardView) itemView.findViewById(R.id.card_layout);
    // Colours are set at creation, not on bind, so a recycled card keeps the theme that was
    // current when it was built.
    applyNightTheme();
  }

  public void applyNightTheme(){
    int theme = ThemeUtils.getCurrentTheme();
    // 5 is the night theme
    if(theme == ThemeUtils.THEME_NIGHT){
      textView.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
      cardLayout.setCardBackgroundColor(context.getResources().getColor(R.color.theme_color_night_s));
    }
  }

  @Override
  public void bindData(Object data, int position) {
    bindBanner((SimpleGroupInfo.Member) data, position);
  }

  @Override
  public void onItemClick(Object data, int position) {
    openBanner((SimpleGroupInfo.Member) data, position);
  }

  public void bindBanner(SimpleGroupInfo.Member member, int position) {
    bindClickable(member, position);
    // The member's name field is used as the image URL and its remark as the text.
    FrescoUtils.loadUrlWithPlaceholder(member.name, R.drawable.default_img, imageView);
    StickerTextHelper.setStickerText(textView, member.remark);
  }

  public void openBanner(SimpleGroupInfo.Member member, int position) {
    // The avatarUrl field is the page address; the position argument is not used.
    String url = MLWebViewActivity.appendUserInfo(member.avatarUrl);
    MLWebViewActivity.startUrl(context, url);
  }
}
