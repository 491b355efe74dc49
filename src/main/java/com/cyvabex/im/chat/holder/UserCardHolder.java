/*
 * Renders a card bubble that holds either a shared phone contact (ExtContactCard) or a user card
 * (ExtUserCardMsg), with an add button for saving the number into the device contacts. initViews
 * finds the views and builds contactListener once; its two callbacks start either a contacts
 * insert intent or an insert-or-edit intent. bindMessage checks which card type the message
 * carries, keeps it in contactCard or userCardMsg and nulls the other, then passes the views and
 * listeners to MessageBubbleBinder. Locked messages get a blur overlay while the card's views are
 * faded, onBlurProgress sets their alpha as the blur progresses, and onRecycled dismisses the
 * overlay unless it is busy.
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

public class UserCardHolder extends MessageViewHolder {

    private ViewGroup outerLayout, contentLayout;
    private MLDraweeView userIcon;
    private TextView userName, phoneText, addBtn;
    private ExtUserCardMsg userCardMsg;
    private ExtContactCard contactCard;
    private View line, iconSpace;
    private DialogHelper.ContactListener contactListener;

    public UserCardHolder(Context context, LayoutInflater layoutInflater, ViewGroup parent, MessageChatAdapter adapter) {
        super(R.layout.holder_right_user_card, context, layoutInflater, parent, adapter);
    }

    @Override
    public void initViews() {
        super.initViews();
        contentLayout = itemView.findViewById(R.id.content_layout);
        outerLayout = itemView.findViewById(R.id.outer_layout);
        userIcon = itemView.findViewById(R.id.user_icon);
        userName = itemView.findViewById(R.id.user_name);
        phoneText = itemView.findViewById(R.id.phone_text);
        addBtn = itemView.findViewById(R.id.add_btn);
        line = itemView.findViewById(R.id.line);
        iconSpace = itemView.findViewById(R.id.icon_space);
        setStatusImage(itemView.findViewById(R.id.msg_status));
        lockContainer = itemView.findViewById(R.id.strach_layout);
        lockBlurView = itemView.findViewById(R.id.lock_blur);
        lockBlurView.setLockBackView(itemView.findViewById(R.id.lock_blur_background));
        // Both callbacks read contactCard, userCardMsg and phoneText when clicked rather than when
        // created, so they act on whichever message was bound last.
        contactListener = new DialogHelper.ContactListener() {
            @Override
            public void onCreateNew() {
                // Neither card type has been bound, so there is no contact to save.
                if (contactCard == null && userCardMsg == null) {
                    return;
                }

                // Execution does not wait for this dialog's callbacks: the intent below is built
                // and started on the same call whether or not permission is held.
                if (!PermissionHelper.hasPermission(context, 7)) {
                    //检查写联系人权限
                    PermissionHelper.showPermissionDialog((Activity) context, 5, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean never) {
                            // Only a false never flag leads to a runtime permission request.
                            if (!never) {
                                PermissionHelper.requestPermission(context, 7);
                            }
                        }
                        @Override
                        protected void onCancel() {
                        }
                    });
                }

                // Each setType call replaces the type set before it, so only
                // RawContacts.CONTENT_TYPE is on the intent when it starts.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                // The name is joined from the bound card's first and last names, while the phone
                // number is whatever phoneText currently displays, not a field read from the card
                // object.
                if (contactCard != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, AppUtils.joinNamesOrEmpty(contactCard.firstName, contactCard.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, AppUtils.joinNamesOrEmpty(userCardMsg.firstName, userCardMsg.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                }
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                // startActivity throws ActivityNotFoundException when no app handles the intent;
                // the exception is caught and logged, so the tap has no further effect.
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
                    //检查写联系人权限
                    PermissionHelper.showPermissionDialog((Activity) context, 5, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean never) {
                            if (!never) {
                                PermissionHelper.requestPermission(context, 7);
                            }
                        }
                        @Override
                        protected void onCancel() {
                        }
                    });
                }

                // ACTION_INSERT_OR_EDIT with Contacts.CONTENT_ITEM_TYPE lets the user choose an
                // existing contact or create one; only the phone number and its type are passed,
                // with no name.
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
    }

    @Override
    public void bindMessage(ChatMessage message, int position) {
        super.bindMessage(message, position);

        // 加锁消息处理
        if (message.getMsgLockType() > 0) {
            lockContainer.setVisibility(View.VISIBLE);
            lockBlurView.reset();
            lockContainer.setAlpha(1);
            userName.setAlpha(0.01f);
            phoneText.setAlpha(0.01f);
            addBtn.setAlpha(0.01f);
            statusImg.setAlpha(0.01f);
            sendTimeTxt.setAlpha(0.01f);
            userIcon.setAlpha(0.01f);
            line.setAlpha(0);
            lockIcon.setImageResource(R.drawable.lock_msg_icon);
            lockIcon.setOnClickListener(lockToggleListener);
            lockBlurView.setmOnclickListener(unlockClickListener);
            lockBlurView.setSpreadListener(lockListener);
            lockIcon.setOnLongClickListener(longClickListener);
        } else {
            userName.setAlpha(1f);
            phoneText.setAlpha(1f);
            addBtn.setAlpha(1f);
            statusImg.setAlpha(1f);
            sendTimeTxt.setAlpha(1f);
            userIcon.setAlpha(1f);
            line.setAlpha(1f);
            lockContainer.setVisibility(View.GONE);
        }

        // A nonzero resource id is applied directly; when the lookup gives 0, BubbleManager draws
        // the background for the theme style instead.
        int backgroundRid = MessageBubbleBinder.getBubbleBackground(false, message.getThemeStyle());
        if (backgroundRid != 0) {
            outerLayout.setBackgroundResource(backgroundRid);
        } else {
            BubbleManager.setBubbleBackground(outerLayout,false, message.getThemeStyle());
        }
        contentLayout.setLongClickable(true);
        contentLayout.setFocusable(true);
        contentLayout.setOnLongClickListener(longClickListener);
        addBtn.setOnLongClickListener(longClickListener);
        ExtMessage extMessage = message.getExtra();
        // Only one card field stays set, because contactListener checks contactCard first and uses
        // userCardMsg otherwise. A contact card makes the icon not clickable and a user card makes
        // it clickable.
        if (extMessage != null) {
            if (extMessage instanceof ExtContactCard) {
                contactCard = (ExtContactCard) extMessage;
                userCardMsg = null;
                userIcon.setClickable(false);
                userIcon.setOnLongClickListener(longClickListener);
                MessageBubbleBinder.bindContactCard(context, message, contactCard, userIcon, userName, phoneText, contentLayout, lockContainer, contactListener,adapter, clickListener, addBtn, line, iconSpace);
            } else if (extMessage instanceof ExtUserCardMsg) {
                userCardMsg = (ExtUserCardMsg) extMessage;
                contactCard = null;
                userIcon.setClickable(true);
                userIcon.setOnLongClickListener(longClickListener);
                MessageBubbleBinder.bindUserCard(context, message, userCardMsg, userIcon, userName, contentLayout, lockContainer, phoneText, contactListener, adapter, clickListener, addBtn, line, iconSpace);
            }
        }
        updateStatusIcon(message);
    }

    @Override
    public void onScrollOffset(int start, int end) {
        // Redraws only when the bound theme style lies in the inclusive range and BubbleManager,
        // not a static resource, draws it; e.g. start 2, end 5 affects styles 2 to 5.
        if (data != null && data.getThemeStyle() >= start && data.getThemeStyle() <= end) {
            int backgroundRid = MessageBubbleBinder.getBubbleBackground(false, data.getThemeStyle());
            if (backgroundRid == 0) {
                BubbleManager.setBubbleBackground(outerLayout, false, data.getThemeStyle());
            }
        }
    }

    @Override
    protected void onBlurProgress(float progress) {
        // Alpha is 1 - progress: progress 0 shows the views fully, 0.25 gives 0.75, and 1 hides
        // them.
        userName.setAlpha(1 - progress);
        phoneText.setAlpha(1 - progress);
        addBtn.setAlpha(1 - progress);
        statusImg.setAlpha(1 - progress);
        sendTimeTxt.setAlpha(1 - progress);
        userIcon.setAlpha(1 - progress);
        line.setAlpha(1 - progress);
    }

    @Override
    public void onRecycled() {
        // Nothing happens without an overlay or while isBusy reports true; otherwise the icon
        // shows the unlocked image and the overlay is dismissed from point (0, 0).
        if (lockBlurView == null || lockBlurView.isBusy()) {
            return;
        }
        lockIcon.setImageResource(R.drawable.lock_msg_icon_unlock);
        lockBlurView.dismissFromPress(0, 0);
    }

    /**
     * Taps on the card do something only in multi-select mode, where they go to handleItemClick
     * with the data and position held at tap time.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter.multiSelectMode) {
                UserCardHolder.super.handleItemClick(data, position);
            }
        }
    };

    /**
     * Shared by the content area, add button, icon and lock icon, so a long press anywhere on the
     * card reaches handleItemLongClick; the return value tells the view whether the press was
     * consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return UserCardHolder.super.handleItemLongClick(data, position);
        }
    };

}
