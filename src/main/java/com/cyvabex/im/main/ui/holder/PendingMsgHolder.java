/*
 * List row for one group with pending messages, bound from a SimpleGroupInfo. initViews looks up
 * the row's views and applies night colours once. bindData fills in the name and avatar and
 * toggles the tip, and a row click opens PendingChildActivity for that group.
 */
package com.cyvabex.im.main.ui.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.ui.activity.PendingChildActivity;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.ThemeUtils;

public class PendingMsgHolder extends BaseViewHolder<SimpleGroupInfo>{

    private TextView groupName;
    private TextView tipText;
    private MLDraweeView avatar;
    private View line;

    public PendingMsgHolder(Context context, LayoutInflater inflater, ViewGroup viewGroup) {
        super(R.layout.holder_pending_msg, context, inflater, viewGroup);
    }

    @Override
    public void initViews() {
        tipText=itemView.findViewById(R.id.tip_text);
        groupName=itemView.findViewById(R.id.txt_groupname);
        avatar=itemView.findViewById(R.id.header);
        line=itemView.findViewById(R.id.line);
        applyNightTheme();
    }

    /**
     * Only changes colours in night mode; in day mode the layout's own colours stay.
     */
    private void applyNightTheme(){
        if(ThemeUtils.isNightMode()){
            groupName.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            line.setBackgroundColor(context.getResources().getColor(R.color.setting_divider_line_night));
        }
    }

    @Override
    public void bindData(final SimpleGroupInfo groupInfo,int position) {
        bindClickable(groupInfo,position);
        StickerTextHelper.setStickerText(groupName, groupInfo.name);
        FrescoUtils.loadAvatarUrlWithDefault(groupInfo.avatarUrl, R.drawable.all_avatar_group_default,avatar);

        // The tip shows only for a positive pending count. Zero or a negative count hides it with
        // GONE rather than INVISIBLE, so it takes no space.
        if(groupInfo.pendingCount>0){
            tipText.setVisibility(View.VISIBLE);
        }else{
            tipText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemClick(SimpleGroupInfo groupInfo ,int pos) {
        // Passes the whole SimpleGroupInfo, which is Parcelable, to the child screen.
        PendingChildActivity.start(context,groupInfo);
    }


}
