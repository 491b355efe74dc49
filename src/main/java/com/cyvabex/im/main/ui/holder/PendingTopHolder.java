/*
 * Binds the header row of a group's pending list from a SimpleGroupInfo. initViews finds six views
 * and applies night colours. bindData hides the no-text, fills in the name and avatar, and builds
 * the tip from two string resources joined together, with a ContractFaqSpan over the second one.
 */
package com.cyvabex.im.main.ui.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.chat.views.ContractFaqSpan;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.ThemeUtils;

/**
 * Header row of the pending list: group name, avatar and a tip whose trailing link opens the
 * contract note. The "no" text stays hidden unless showNoText is called after bindData.
 */
public class PendingTopHolder extends BaseViewHolder<SimpleGroupInfo> {

    private TextView groupName;
    private TextView tipText;
    private MLDraweeView avatar;
    private TextView signText;
    private TextView noText;
    private View spacer;

    public PendingTopHolder(Context context, LayoutInflater inflater, ViewGroup viewGroup) {
        super(R.layout.holder_pending_top, context, inflater, viewGroup);
    }

    @Override
    public void initViews() {
        avatar=itemView.findViewById(R.id.header);
        groupName=itemView.findViewById(R.id.txt_groupname);
        tipText=itemView.findViewById(R.id.tip_text);
        noText=itemView.findViewById(R.id.no_text);
        spacer=itemView.findViewById(R.id.spacer);
        signText=itemView.findViewById(R.id.sign_text);
        applyNightTheme();
    }

    /**
     * Public, but it only recolours in night mode; calling it in day mode leaves all colours
     * unchanged.
     */
    public void applyNightTheme(){
        if(ThemeUtils.isNightMode()){
            groupName.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            noText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            signText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            tipText.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            spacer.setBackgroundColor(context.getResources().getColor(R.color.setting_divider_line_night));

        }
    }

    @Override
    public void bindData(SimpleGroupInfo groupInfo, int position) {
        // Hidden at the start of every bind so a visible state from a previous bind never carries
        // over.
        noText.setVisibility(View.GONE);
        StickerTextHelper.setStickerText(groupName, groupInfo.name);
        FrescoUtils.loadAvatarUrlWithDefault(groupInfo.avatarUrl, R.drawable.all_avatar_group_default,avatar);
        String tip1=context.getResources().getString(R.string.pending_msg_for_q_check_contract_note);
        String tip2 = context.getResources().getString(R.string.contract_note_link);
        // The span offsets cover only tip2. If tip1 has 30 characters and tip2 has 8, the span
        // runs from index 30 to 38. It is exclusive at both ends, so text inserted at either edge
        // is not absorbed into it.
        SpannableString ss = new SpannableString(tip1 + tip2);
        // The span is built with the current account's contact id from AccountManager3.
        ss.setSpan(new ContractFaqSpan(AccountManager3.getInstance().getContactId()),tip1.length(),tip1.length()+tip2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipText.setText(ss);
        // Without LinkMovementMethod a TextView does not pass taps on to clickable spans in its
        // text.
        tipText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showNoText(){
        noText.setVisibility(View.VISIBLE);
    }


}
