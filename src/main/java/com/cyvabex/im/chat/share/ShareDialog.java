/*
 * Bottom sheet that shares a ShareInfoBean through a fixed menu of seven targets: three social
 * apps through text intents, one image share, copy to clipboard, forwarding into in-app
 * conversations and a general share. The menu is a static list built once when the class loads;
 * showShare can narrow the shown items using the bean's platform digits and its text and group
 * flags. Taps dispatch on each item's type. Forwarding runs in two steps: the dialog opens contact
 * selection keyed by its own hashCode, and onEvent, delivered through EventBus, later sends the
 * content to the chosen conversations.
 */
package com.cyvabex.im.chat.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvabex.im.R;
import com.cyvabex.im.base.SimpleListAdapter;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.library.event.EventParams.ConversationListEvent;
import com.cyvabex.im.library.share.ShareIntents;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareDialog extends BottomSheetDialog {

    /**
     * Menu entry: type is both the switch case in the click handler and the platform digit that
     * selects it, and it equals the entry's index in shareItems.
     */
    private static class ShareItem {
        public int iconRes;
        public String label;
        public int type;

        public ShareItem(int iconRes, String label, int type) {
            this.iconRes = iconRes;
            this.label = label;
            this.type = type;
        }
    }
    private CallbackManager callbackManager;

    /**
     * Shared by every dialog; showShare reads entries by index, so the order built in
     * loadShareItems must keep each type at its own index.
     */
    private static List<ShareItem> shareItems = new ArrayList<>();

    static {
        // Runs once when the class loads: it configures the SDK with the app context and builds
        // the menu, so AppEnv's context must already exist at that point.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(AppEnv.getAppContext());
        loadShareItems();
    }

    public static void loadShareItems() {
        // Clearing first makes a repeat call rebuild the list instead of appending to it; the last
        // three labels are read from resources at the time of the call.
        shareItems.clear();
        shareItems.add(new ShareItem(R.drawable.share_fb_icon, "Facebook", 0));
        shareItems.add(new ShareItem(R.drawable.share_whatsapp_icon, "WhatsApp", 1));
        shareItems.add(new ShareItem(R.drawable.share_messenger_icon, "Messenger", 2));
        shareItems.add(new ShareItem(R.drawable.share_ins_icon, "Instagram", 3));
        shareItems.add(new ShareItem(R.drawable.share_copy_svg, AppEnv.getAppContext().getResources().getString(R.string.copy), 4));
        shareItems.add(new ShareItem(R.drawable.share_forward_svg, AppEnv.getAppContext().getResources().getString(R.string.wall_menu_forward), 5));
        shareItems.add(new ShareItem(R.drawable.share_more_svg, AppEnv.getAppContext().getResources().getString(R.string.app_center_more), 6));
    }

    private ShareItemAdapter adapter;
    private ShareInfoBean shareInfo;
    private Activity activity;
    private ShareCallback shareCallback;
    /**
     * Defaults to true; each showShare call overwrites it.
     */
    public boolean preferNativeApp = true;

    /*activity in context, not application context*/
    public ShareDialog(@NonNull final Activity activity) {
        super(activity);
        // EventBus registration happens here and is undone only by release().
        registerListeners();
        this.activity = activity;
        View contentView = LayoutInflater.from(activity).inflate(R.layout.bottom_share_dialog_layout, null);
        GridView gridview = (GridView)contentView.findViewById(R.id.gridview);
        setContentView(contentView);
        adapter = new ShareItemAdapter(activity);
        // The grid starts with the full static list; showShare may replace or trim it.
        adapter.setItems(shareItems);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no share data there is nothing to send, so any tap just closes the sheet.
                if(shareInfo == null) {
                    dismiss();
                    return;
                }
                ShareItem item = (ShareItem) adapter.getItem(position);
                // A missing item returns without closing the sheet.
                if(item == null) {
                    return;
                }
                switch (item.type) {
                    case 0: // FB
                        // Uses a native text share only with preferNativeApp and shareInfo.isTextShare().
                        // The text is fbContent when non-empty, else content. If neither branch applies,
                        // nothing is sent but the sheet still closes.
                        if(preferNativeApp && shareInfo.isTextShare()) {
                            ShareIntents.shareText(ShareDialog.this.activity, TextUtils.isEmpty(shareInfo.fbContent) ?  shareInfo.content: shareInfo.fbContent, "com.facebook.katana");
                        } else if(shareInfo.isGroupShare() && shareCallback != null) {
                            shareCallback.onPackageSelected("com.facebook.katana");
                        }
                        break;
                    case 1: // WhatsApp
                        // Case 1 shares text without checking preferNativeApp; group shares go to
                        // the callback as in the other app cases.
                        if(shareInfo.isTextShare()) {
                            ShareIntents.shareText(ShareDialog.this.activity, shareInfo.content, "com.whatsapp");
                        } else if(shareInfo.isGroupShare() && shareCallback != null) {
                            shareCallback.onPackageSelected("com.whatsapp");
                        }
                        break;
                    case 2: // messenger
                        // Same rule as case 0, with a different target package.
                        if(preferNativeApp && shareInfo.isTextShare()) {
                            ShareIntents.shareText(ShareDialog.this.activity, TextUtils.isEmpty(shareInfo.fbContent) ? shareInfo.content: shareInfo.fbContent, "com.facebook.orca");
                        } else if(shareInfo.isGroupShare() && shareCallback != null) {
                            shareCallback.onPackageSelected("com.facebook.orca");
                        }
                        break;
                    case 3: // Instagram
                        // Goes to the callback when shareInfo.isGroupShare() is true; otherwise shares content
                        // and icon as an image.
                        if(shareInfo.isGroupShare()) {
                            if(shareCallback != null) {
                                shareCallback.onPackageSelected("com.instagram.android");
                            }
                        } else {
                            ShareIntents.shareImage(ShareDialog.this.activity, shareInfo.content, shareInfo.icon, "com.instagram.android");
                        }
                        break;
                    case 4:// copy
                        // Copies content, then confirms with a toast.
                        AppUtils.copyToClipboard(shareInfo.content, false);
                        ToastUtils.showShortToast(R.string.copied_to_clipboard);
                        break;
                    case 5:// forward
                        // Opens contact selection with this dialog's hashCode as the key; the
                        // chosen conversations come back later through onEvent.
                        ContactSelectActivity.startSelectForShare((Activity) ShareDialog.this.activity, 3, 5, ShareDialog.this.hashCode());
                        break;
                    case 6:// more
                        ShareIntents.shareText(ShareDialog.this.activity, shareInfo.content, "all");
                        break;
                }
                // Every case reaches this line, so the sheet closes after any tap on a valid item,
                // including one that sent nothing.
                dismiss();
            }
        });
    }

    public void registerListeners() {
        // The CallbackManager gets results only through onActivityResult below.
        callbackManager = CallbackManager.Factory.create();
        EventBus.getDefault().register(this);
    }

    public void setShareCallback(ShareCallback callback) {
        this.shareCallback = callback;
    }

    public void showShare(ShareInfoBean shareInfo) {
        // Uses the default of preferring native apps.
        showShare(shareInfo, true);
    }

    /**
     * shareInfo must not be null, because platform is read right after show(). It is stored before the
     * sheet appears so taps see it.
     */
    public void showShare(ShareInfoBean shareInfo, boolean preferNativeApp) {
        this.shareInfo = shareInfo;
        this.preferNativeApp = preferNativeApp;
        // show() runs before the filtering, so the items change while the sheet is already
        // showing.
        super.show();
        if(adapter != null) {
            // A non-empty platform lists the allowed types as digit characters. Order and repeats do not
            // matter: platform = "41" or "144" both yield [WhatsApp, Copy], always in shareItems order.
            if(!TextUtils.isEmpty(shareInfo.platform)) {
                List<ShareItem> items = new ArrayList<>();
                if(shareInfo.platform.contains("0")) {
                    items.add(shareItems.get(0));
                }
                if(shareInfo.platform.contains("1")) {
                    items.add(shareItems.get(1));
                }
                if(shareInfo.platform.contains("2")) {
                    items.add(shareItems.get(2));
                }
                // Type 3 is left out of a text share, even if platform lists "3".
                if(shareInfo.isTextShare() && !shareInfo.isGroupShare()) {
                } else {
                    if(shareInfo.platform.contains("3")) {
                        items.add(shareItems.get(3));
                    }
                }
                if(shareInfo.platform.contains("4")) {
                    items.add(shareItems.get(4));
                }
                if(shareInfo.platform.contains("5")) {
                    items.add(shareItems.get(5));
                }
                if(shareInfo.platform.contains("6")) {
                    items.add(shareItems.get(6));
                }
                // Replaces the adapter's items with the filtered list; a platform string with none
                // of the digits 0 to 6 leaves the grid empty.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else {
                // With no platform, the adapter keeps its current items, minus type 3 under the same
                // rule.
                if(shareInfo.isTextShare()) {
                    // Removes the static type-3 entry; nothing happens if the adapter no longer
                    // holds it.
                    if(adapter != null && adapter.getItems().contains(shareItems.get(3)) && !shareInfo.isGroupShare()) {
                        adapter.getItems().remove(shareItems.get(3));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must pass its results here for the SDK callbacks to run.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConversationListEvent event) {
        if(event.conversations != null) {
            if(shareInfo != null) {
                // Acts only when the event's unreadCount equals this dialog's hashCode, the key
                // passed to contact selection in case 5; events with any other value are ignored.
                if (event.unreadCount == hashCode()) {
                    ChatMessageLoader currentLoader = ChatManager.getInstance().getChatWindow();

                    List messages = new ArrayList<>();
                    // Sends one message carrying shareInfo.content to every selected conversation. It
                    // uses the open chat window's loader if there is one, otherwise a new loader
                    // with a default listener.
                    messages.add(ChatMessageLoader.createMessage(0, 0L, 1, shareInfo.content, false));
                    if(currentLoader != null) {
                        // Each send gets its own copy of the message list.
                        currentLoader.sendMessages(currentLoader.chatType, currentLoader.chatId, new ArrayList(messages), event.conversations);
                    } else {
                        DefaultMessageListener listener = new DefaultMessageListener();
                        ChatMessageLoader chatMessageLoader = new ChatMessageLoader(listener);
                        chatMessageLoader.sendMessages(chatMessageLoader.chatType, chatMessageLoader.chatId, new ArrayList(messages), event.conversations);
                    }
                }
            }
        }
    }

    public void release() {
        // Clears the activity reference and stops event delivery; the isRegistered check makes a
        // second call harmless.
        activity = null;
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void dismiss() {
        // Only closes the sheet; the EventBus registration stays until release().
        super.dismiss();
    }

    private class ShareItemAdapter extends SimpleListAdapter<ShareItem> {

        public ShareItemAdapter(Context context) {
            super(context);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for every position and ignores convertView, which is why the lint
            // warning is suppressed.
            View layout = inflater.inflate(R.layout.dialog_share_item_style, null);
            ImageView iconView = layout.findViewById(R.id.item_img);
            TextView textView = layout.findViewById(R.id.item_txt);
            // The item at this position supplies the row's icon and label.
            ShareItem item = items.get(position);
            iconView.setImageResource(item.iconRes);
            textView.setText(item.label);
            return layout;
        }
    }

}
