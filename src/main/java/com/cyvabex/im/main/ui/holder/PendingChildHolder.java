/*
 * Shows one pending contract request, with the user looked up in UserCache and two action buttons.
 * The agree button first asks for confirmation in a dialog and then sends deal type 5; the decline
 * button sends deal type 6 at once. Both send the item's start and end times through one
 * ContractDealPresenter per holder. On success the item is marked active, and the result text
 * replaces the buttons only if the holder still shows that item; on failure a toast is shown.
 */
package com.cyvabex.im.main.ui.holder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.contract.ContractDealPresenter;
import com.cyvabex.im.main.callback.SyncCallbacks;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

/**
 * @see BaseViewHolder
 */
public class PendingChildHolder extends BaseViewHolder<LiveStatistics> {
    private TextView proveTxt;
    private ImageView agreeImg;
    private MLDraweeView headerImg;
    private ImageView disagreeImg;
    private TextView userName;
    private TextView descTxt;
    private View line;

    /**
     * Created once per holder with null and reused for every item later bound to it.
     */
    private ContractDealPresenter dealPresenter;

    public PendingChildHolder(Context context, LayoutInflater inflater, ViewGroup container) {
        super(R.layout.holder_pending_child, context, inflater, container);
        dealPresenter = new ContractDealPresenter(null);
    }

    @Override
    public void initViews() {
        proveTxt = (TextView) itemView.findViewById(R.id.prove_txt);
        agreeImg = (ImageView) itemView.findViewById(R.id.agree_img);
        disagreeImg = (ImageView) itemView.findViewById(R.id.disagree_img);
        headerImg = (MLDraweeView) itemView.findViewById(R.id.header);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        descTxt = (TextView) itemView.findViewById(R.id.desc_txt);
        line = itemView.findViewById(R.id.line);
        applyNightTheme();
    }

    public void applyNightTheme(){
        int theme = ThemeUtils.getCurrentTheme();
        // 5 is the night theme
        if(theme == ThemeUtils.THEME_NIGHT){
            userName.setTextColor(context.getResources().getColor(R.color.theme_color_night_list_title));
            descTxt.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            proveTxt.setTextColor(context.getResources().getColor(R.color.theme_color_night_sub));
            line.setBackgroundColor(context.getResources().getColor(R.color.setting_divider_line_night));
        }
    }

    @Override
    public void bindData(LiveStatistics data, int position) {
        LiveStatistics stats = data;
        bindClickable(stats, position);
        // The value from getTotalTime is the cache key; with no cached user, the name is cleared
        // and the default avatar is shown.
        UserCache userCache = UserCacheManager.getCached(stats.getTotalTime());
        if (userCache != null){
            StickerTextHelper.setStickerText(userName, userCache.getDisplayName());
            FrescoUtils.loadUrlWithPlaceholder(userCache.getAvatar(), R.drawable.all_avatar_user_default, headerImg);
        }else {
            userName.setText("");
            // An empty URL is loaded so that the placeholder replaces any avatar left from an
            // earlier item.
            FrescoUtils.loadUrlWithPlaceholder("", R.drawable.all_avatar_user_default, headerImg);
        }
        // A recycled row may still show another item's result text, so the buttons are made
        // visible again on every bind.
        proveTxt.setVisibility(View.GONE);
        agreeImg.setVisibility(View.VISIBLE);
        disagreeImg.setVisibility(View.VISIBLE);
        // Both listeners are replaced on each bind, so a click always acts on the item bound most
        // recently.
        agreeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDismissDialog();
            }
        });
        disagreeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 6: decline the contract request
                dealPresenter.dealContract(6, stats.getStartTime(), stats.getEndTime(),
                        new SyncCallbacks.OnSyncListener(){
                            @Override
                            public void onSync(int dealType, long contractId, boolean success, int error) {
                                if (success){
                                    // The row may have lost its context or moved to another item
                                    // before the reply arrives; it is then left as it is.
                                    stats.setActive(true);
                                    // stats is the item captured at bind time, so the comparison
                                    // shows whether the holder has moved on to another item.
                                    if (context == null || PendingChildHolder.this.data != stats){
                                        return;
                                    }
                                    proveTxt.setVisibility(View.VISIBLE);
                                    agreeImg.setVisibility(View.GONE);
                                    disagreeImg.setVisibility(View.GONE);
                                    proveTxt.setText(R.string.already_declined);
                                }else{
                                    // This one error code gets its own toast; every other failure
                                    // shows the generic handle_failure message.
                                    if (error == 11003){
                                        ToastUtils.showShortToast(R.string.this_person_dismiss_contract_apply_expired);
                                    }else {
                                        ToastUtils.showShortToast(R.string.handle_failure);
                                    }
                                }
                            }
                        });
            }
        });
    }

    public void showDismissDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(R.string.dismiss_not_irrevocable_toast);
        dialog.setPositiveButton(R.string.dismiss_contract_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog can be answered after the holder has lost its item or context; then
                // no request is sent.
                if (context == null || data == null){
                    return;
                }
                dialog.dismiss();
                // 5: accept the contract request
                final LiveStatistics item = data;
                dealPresenter.dealContract(5, item.getStartTime(), item.getEndTime(), new SyncCallbacks.OnSyncListener(){
                    @Override
                    public void onSync(int dealType, long contractId, boolean success, int error) {
                        if (success){
                            // The accepted item is marked, and the row is updated only if it still
                            // shows that item.
                            item.setActive(true);
                            if (context == null || PendingChildHolder.this.data != item){
                                return;
                            }
                            proveTxt.setVisibility(View.VISIBLE);
                            agreeImg.setVisibility(View.GONE);
                            disagreeImg.setVisibility(View.GONE);
                            proveTxt.setText(R.string.already_accepted);
                        }else{
                            if (error == 11003){
                                ToastUtils.showShortToast(R.string.this_person_dismiss_contract_apply_expired);
                            }else {
                                ToastUtils.showShortToast(R.string.handle_failure);
                            }
                        }
                    }
                });

            }
        });
        // A null listener means the cancel button only closes the dialog.
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.create().show();
    }
}
