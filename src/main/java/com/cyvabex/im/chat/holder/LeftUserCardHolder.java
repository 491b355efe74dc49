/*
 * Renders an incoming card message that carries either a contact card or a user card, with icon,
 * name, phone, add button, divider and lock overlay. bindMessage records the card kind in
 * contactCard or userCardMsg and clears the other. It then passes the views, contactActions and
 * the click listener to MessageBubbleBinder. contactActions is built once in initViews and reads
 * those fields and the phone text shown on screen at the moment the user acts. It then starts the
 * system contacts activity, either to create a new contact or to add to an existing one.
 */
package com.cyvabex.im.chat.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.adapter.MessageChatAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.PermissionHelper;

public class LeftUserCardHolder extends MessageViewHolder {
    private MLDraweeView userIcon; // 用户头像

    private TextView userName; // 好友昵称
    private TextView phoneText; // 电话号码
    private TextView addButton; // 添加按钮

    private ViewGroup contentLayout;    // 全部内容的布局
    private ViewGroup outerLayout;  //最外层布局
    private View lineView;
    private View iconSpace;

    /**
     * Created once per holder; because it reads the card fields when invoked, it always acts on
     * the most recently bound message.
     */
    private DialogHelper.ContactListener contactActions;

    /**
     * After binding either card extra, exactly one of these two fields is non-null.
     */
    private ExtContactCard contactCard;
    private ExtUserCardMsg userCardMsg;

    public LeftUserCardHolder(Context context, LayoutInflater inflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_left_user_card, context, inflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();

        contentLayout = itemView.findViewById(R.id.content_layout);

        outerLayout = itemView.findViewById(R.id.outer_layout);

        userIcon = itemView.findViewById(R.id.user_icon);
        userName = itemView.findViewById(R.id.user_name);
        phoneText = itemView.findViewById(R.id.phone_text);

        addButton = itemView.findViewById(R.id.add_btn);

        lineView = itemView.findViewById(R.id.line);
        iconSpace = itemView.findViewById(R.id.icon_space);
     
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));

        contactActions = new DialogHelper.ContactListener() {
            @Override
            public void onCreateNew() {
                // With neither card set there is nothing to save, so the action returns.
                if (contactCard == null && userCardMsg == null) {
                    return;
                }

                // When the permission check fails, a dialog is shown. Confirming it requests the
                // permission unless noNotify is true, and cancelling does nothing.
                if (!PermissionHelper.hasPermission(context, 7)) {
                    PermissionHelper.showPermissionDialog((Activity) context, 5, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean noNotify) {
                            if (!noNotify) {
                                PermissionHelper.requestPermission(context, 7);
                            }
                        }

                        @Override
                        protected void onCancel() {

                        }
                    });
                }

                // The new-contact form gets the name joined from the card's first and last names.
                // The phone comes from the displayed phone text rather than a card field.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType("vnd.android.cursor.dir/contact");
                intent.setType("vnd.android.cursor.dir/raw_contact");
                if (contactCard != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, AppUtils.joinNamesOrEmpty(contactCard.firstName, contactCard.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, AppUtils.joinNamesOrEmpty(userCardMsg.firstName, userCardMsg.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                }

                // The phone is always saved with the mobile type.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // Any failure to start the contacts activity, such as no app handling it, is
                // caught and printed instead of propagating.
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAddExisting() {

                if (contactCard == null && userCardMsg == null) {
                    return;
                }

                if (!PermissionHelper.hasPermission(context, 7)) {
                    PermissionHelper.showPermissionDialog((Activity) context, 5, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean noNotify) {
                            if (!noNotify) {
                                PermissionHelper.requestPermission(context, 7);
                            }
                        }

                        @Override
                        protected void onCancel() {

                        }
                    });
                }

                // Insert-or-edit with the contact item type lets the user choose an existing
                // contact; only the displayed phone is passed, with no name.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                if (contactCard != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                }

                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);
    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        super.bindMessage(msg, position);

        // A locked card fades every content view to 0.01 except the divider, which goes to 0.
        if (msg.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1f);
            userName.setAlpha(0.01f);
            phoneText.setAlpha(0.01f);
            addButton.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            userIcon.setAlpha(0.01f);
            lineView.setAlpha(0f);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            userName.setAlpha(1f);
            phoneText.setAlpha(1f);
            addButton.setAlpha(1f);
            sendTimeTxt.setAlpha(1f);
            userIcon.setAlpha(1f);
            lineView.setAlpha(1f);

            lockContainer.setVisibility(View.GONE);
        }

        // The bubble is applied to the outer layout, not the content layout; resource id 0 falls
        // back to a drawn bubble.
        int bubbleId = MessageBubbleBinder.getBubbleBackground(true, msg.getThemeStyle());
        if (bubbleId != 0) {
            outerLayout.setBackgroundResource(bubbleId);
        } else {
            BubbleManager.setBubbleBackground(outerLayout, true, msg.getThemeStyle());
        }

        contentLayout.setOnLongClickListener(longClickListener);
        addButton.setOnLongClickListener(longClickListener);

        ExtMessage extraData = msg.getExtra();
        if (extraData != null) {
            // Contact cards leave the icon unclickable, while user cards make it clickable. Each
            // case clears the other card field so contactActions reads the right one.
            if (extraData instanceof ExtContactCard) {
                contactCard = (ExtContactCard) extraData;
                userCardMsg = null;
                userIcon.setClickable(false);
                userIcon.setOnLongClickListener(longClickListener);
                MessageBubbleBinder.bindContactCard(context, msg, contactCard, userIcon, userName, phoneText, contentLayout, lockContainer, contactActions, adapter, clickListener, addButton, lineView, iconSpace);
            } else if (extraData instanceof ExtUserCardMsg) {
                ExtUserCardMsg card = (ExtUserCardMsg) extraData;
                userIcon.setClickable(true);
                userCardMsg = card;
                contactCard = null;
                userIcon.setOnLongClickListener(longClickListener);
                MessageBubbleBinder.bindUserCard(context, msg, card, userIcon, userName, contentLayout, lockContainer, phoneText, contactActions, adapter, clickListener, addButton, lineView, iconSpace);
            }
        }
    }

    @Override
    public void onScrollOffset(int start, int end) {
        // Redraws the bubble only when the theme style is within start..end inclusive and the
        // bubble is drawn, not a resource.
        if (data != null && data.getThemeStyle() >= start && data.getThemeStyle() <= end) {
            int bubbleId = MessageBubbleBinder.getBubbleBackground(true, data.getThemeStyle());
            if (bubbleId == 0)
                BubbleManager.setBubbleBackground(outerLayout, true, data.getThemeStyle());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps do something only in multi-select mode, where they toggle selection.
            if (adapter.multiSelectMode) {
                handleItemClick(data, position);
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Whether the long press is consumed is whatever handleItemLongClick returns.
            return handleItemLongClick(data, position);
        }
    };

    @Override
    protected void onBlurProgress(float percent) {
        // Every content view gets alpha 1 minus progress; for example, 0.4 gives 0.6.
        float alpha = 1 - percent;
        userName.setAlpha(alpha);
        phoneText.setAlpha(alpha);
        addButton.setAlpha(alpha);
        sendTimeTxt.setAlpha(alpha);
        userIcon.setAlpha(alpha);
        lineView.setAlpha(alpha);
    }

    @Override
    public void onRecycled() {
        // Only an idle blur is dismissed, after its icon is switched to the unlock image.
        if (lockBlurView != null && !lockBlurView.isBusy()) {
            lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
            lockBlurView.dismissFromPress(0, 0);
        }
    }
}
