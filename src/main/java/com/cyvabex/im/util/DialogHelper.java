/*
 * Builds the app's one-button alert dialogs and its bottom-sheet menus. Each sheet method returns
 * early for a null or finishing activity. It then fills a list of SheetItem rows, binds them
 * through SheetAdapter to the sheet_list ListView inside a BottomSheetDialog, and maps the tapped
 * row position back to a callback on a caller-supplied listener. Row order decides which callback
 * fires, so any added or reordered item must be matched in that sheet's click handler. The delete
 * sheet also decides, from sender, group role, server sequence and message age, whether to offer
 * deleting for everyone.
 */
package com.cyvabex.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DialogHelper {
    /**
     * Shows an alert titled with the app name and the mobile number or area code message. The OK
     * button has no listener, so tapping it only closes the dialog. The already shown dialog is
     * returned so callers can dismiss it themselves.
     */
    public static AlertDialog showInvalidNumberDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.check_mobile_num_or_area_code);
        builder.setNegativeButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Builds and shows the same dialog as showInvalidNumberDialog, step for step.
     */
    public static AlertDialog showInvalidNumberAlert(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.check_mobile_num_or_area_code);
        builder.setNegativeButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Same one-button alert, carrying the abuse-detected message instead.
     */
    public static AlertDialog showAbuseDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.abuse_behavior_detected);
        builder.setNegativeButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }


    /**
     * One sheet row: a drawable icon plus either a string resource title or literal text. The
     * constructor used decides which of titleRes and text is set; the other stays 0 or null.
     */
    static class SheetItem {
        public int iconRes;
        public int titleRes;
        public String text;
        public SheetItem(int titleRes, int iconRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public SheetItem(String text, int iconRes) {
            this.iconRes = iconRes;
            this.text = text;
        }
    }

    /**
     * Two days expressed in milliseconds, computed in int arithmetic without overflow. Message age
     * is compared against it in showDeleteMessageSheet.
     */
    private static int recallWindowMillis = 2 * 24 * 60 * 60 * 1000;

    /**
     * Renders SheetItem rows for every sheet in this class. Night mode is read once at
     * construction, so a theme change while the sheet is open does not recolor its rows.
     */
    static class SheetAdapter extends BaseAdapter {
        Context context;
        List<SheetItem> items;

        boolean nightMode;

        public SheetAdapter(Context context, List<SheetItem> list) {
            this.context = context;
            this.items = list;

            nightMode = ThemeUtils.isNightMode();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the click handlers rely on position only.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so rows are never
            // recycled.
            View view = LayoutInflater.from(context).inflate(R.layout.sheet_item_layout, null, false);
            SheetItem item = items.get(position);
            ImageView img = view.findViewById(R.id.sheet_item_img);
            TextView text = view.findViewById(R.id.sheet_item_text);
            // Colors the row per theme: dark background with white text at night, white background
            // with dark text otherwise.
            if (nightMode) {
                view.findViewById(R.id.root_view).setBackgroundColor(Color.parseColor("#1A2730"));
                text.setTextColor(Color.parseColor("#ffffff"));
            } else {
                view.findViewById(R.id.root_view).setBackgroundColor(Color.parseColor("#ffffff"));
                text.setTextColor(Color.parseColor("#212121"));
            }
            img.setImageResource(item.iconRes);
            // Literal text wins when set; otherwise titleRes is passed as a string resource id, so
            // it must be a valid resource.
            if (item.text != null) {
                text.setText(item.text);
            } else {
                text.setText(item.titleRes);
            }
            return view;
        }
    }

    /**
     * Offers camera or gallery for picking a single image. Only type 0 adds rows; any other type
     * shows an empty sheet, and taps do nothing because the click handler also checks for type 0.
     */
    public static void showImagePickerSheet(BaseActivity activity, int type) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);
        List<SheetItem> items = new ArrayList<>();
        if (type == 0) {
            boolean nightMode = ThemeUtils.isNightMode();
            items.add(new SheetItem(R.string.take_a_image, nightMode ? R.drawable.action_camera_svg_night : R.drawable.action_camera_svg));
            items.add(new SheetItem(R.string.my_gallery, nightMode ? R.drawable.action_image_svg_night : R.drawable.action_image_svg));
        }
        listView.setAdapter(new SheetAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (type == 0) {
                    // Row 0 is the camera and row 1 the gallery, matching the order in which the
                    // items were added.
                    if (position == 0) {
                        launchCameraPicker(activity);
                    } else if (position == 1) {
                        launchGalleryPicker(activity);
                    }
                    // The sheet closes after the picker is launched, unless the activity is
                    // already finishing.
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }
                }

            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Opens the routed camera screen for photos (media type 0) with cropping on and the confirm
     * step off. Request code 1101 identifies its result in the calling activity.
     */
    private static void launchCameraPicker(Activity activity) {
        ARouter.getInstance()
                .build("/cyvabex_frienduim/camera_pic_video")
                .withInt("extra_media_type", 0)
                .withBoolean("extra_show_confirm", false)
                .withBoolean("extra_go_crop", true)
                .navigation(activity, 1101);
    }

    /**
     * Opens GalleryActivity limited to one selected item with cropping enabled. Request code 1102
     * tells its result apart from the camera's 1101.
     */
    private static void launchGalleryPicker(Activity activity) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("extra_show_type", 1);
        intent.putExtra("max_selected_count", 1);
        intent.putExtra("extra_single_selected", true);
        intent.putExtra("extra_go_crop", true);
        activity.startActivityForResult(intent, 1102);
    }

    /**
     * Offers delete-for-me always, and delete-for-everyone only when every message passes the
     * recall test. A message passes when the current user sent it, or in a group conversation
     * (convType 1) holds a cached role of 3 or 4. It must also have a positive server sequence and
     * be younger than the recall window. A null or finishing activity, or null or empty messages,
     * shows nothing.
     */
    public static void showDeleteMessageSheet(Activity activity, Collection<ChatMessage> messages, DeleteListener listener, int convType, long groupId) {
        if (activity == null || activity.isFinishing() || messages == null || messages.size() == 0) {
            return;
        }
        boolean canRecallAll = true;
        for (ChatMessage message : messages) {
            // The sender id is compared by value with the logged-in user's uuid.
            boolean isMyMsg = message.getSenderId() == AccountManager3.getInstance().getUuid();

            // group owners and admins may also delete others' messages for everyone
            if (!isMyMsg && convType == 1) {
                // The lookup runs per message and uses only the cache. A group or own membership
                // not cached leaves isMyMsg false.
                GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
                GroupMember me = GroupCacheManager.INSTANCE.getCachedMember(groupId, AccountManager3.getInstance().getUuid());
                if (groupInfo != null && me != null) {
                    // Roles 3 and 4 count as own messages. Any other role, or a group or member
                    // missing from the cache, leaves the message as someone else's.
                    if (me.getRole() == 4 ||
                            me.getRole() == 3) {
                        isMyMsg = true;
                    }
                }
            }

            boolean canRecall = true;
            // A message with no server sequence yet can never be recalled, whoever sent it.
            if (message.getSequence() > 0L) {
                canRecall = true;
            } else {
                canRecall = false;
            }

            if (isMyMsg) {
                // Message age is now minus its timestamp. At 172,800,000 ms or more the message
                // falls outside the recall window.
                if (CalendarUtils.currentTimeMillis() - message.getTimestamp() >= recallWindowMillis) {
                    canRecall = false;
                }
            }

            // Folds each message into the running result, so a single message that is not the
            // user's or not recallable makes the whole selection non-recallable. Example: an own
            // message an hour old with sequence 5 gives true; a second own message with sequence 0
            // then gives false.
            canRecallAll = isMyMsg && canRecall && canRecallAll;

            // Once false, the result can never become true again, so the loop stops early.
            if (!canRecallAll) {
                break;
            }
        }

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);
        List<SheetItem> items = new ArrayList<>();
        boolean nightMode = ThemeUtils.isNightMode();
        int DeleteNightRes = R.drawable.delete_svg_night;
        // A recallable selection gets three rows (for me, for everyone, cancel); otherwise there
        // are two (for me, cancel). The cancel row calls no listener method and only closes the
        // sheet.
        if (canRecallAll) {
            items.add(new SheetItem(R.string.delete_msg_for_me, R.drawable.delete_red_ion_svg));
            items.add(new SheetItem(R.string.delete_msg_for_everyone, R.drawable.delete_red_ion_svg));
            items.add(new SheetItem(R.string.Normal_cancel_button, nightMode ? DeleteNightRes : R.drawable.delete_svg));
        } else {
            items.add(new SheetItem(R.string.delete_msg_for_me, R.drawable.delete_red_ion_svg));
            items.add(new SheetItem(R.string.Normal_cancel_button, nightMode ? DeleteNightRes : R.drawable.delete_svg));
        }

        listView.setAdapter(new SheetAdapter(activity, items));
        // Copied into a final local so the anonymous listener can read it. The position mapping
        // depends on it, because the cancel row sits at index 2 or at index 1.
        final boolean recallable = canRecallAll;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (recallable) {
                    if (position == 0) {
                        if (listener != null) {
                            listener.onDeleteForMe();
                        }
                    } else if (position == 1) {
                        if (listener != null) {
                            listener.onDeleteForEveryone();
                        }
                    }
                } else {
                    if (position == 0) {
                        if (listener != null) {
                            listener.onDeleteForMe();
                        }
                    }
                }
                // Every row, cancel included, closes the sheet unless the activity is finishing.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Callbacks for the delete sheet. onDeleteForEveryone is reached only when the selection was
     * recallable.
     */
    public interface DeleteListener {
        void onDeleteForMe();

        void onDeleteForEveryone();
    }

    /**
     * Two-row sheet for a chat bubble: use this one or browse more, each mapped to a
     * BubbleListener callback.
     */
    public static void showBubbleSheet(Activity activity, BubbleListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);
        List<SheetItem> items = new ArrayList<>();
        boolean nightMode = ThemeUtils.isNightMode();
        items.add(new SheetItem(R.string.use_this_bubble, nightMode ? R.drawable.bubble_choose_this_night : R.drawable.bubble_choose_this));
        items.add(new SheetItem(R.string.more_bubbles, nightMode ? R.drawable.bubble_more_night : R.drawable.bubble_more));
        listView.setAdapter(new SheetAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (listener != null) {
                        listener.onUseBubble();
                    }
                } else if (position == 1) {
                    if (listener != null) {
                        listener.onMoreBubbles();
                    }
                }
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public interface BubbleListener {
        void onUseBubble();

        void onMoreBubbles();
    }

    /**
     * Actions on one group member: mention, ban or remove. Ban and remove open GroupUtil's dialogs
     * for the given group and member before notifying the listener.
     */
    public static void showGroupMemberSheet(Activity activity, long groupId, long uuid, GroupMemberListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);

        List<SheetItem> items = new ArrayList<>();
        items.add(new SheetItem(R.string.mention_this_person, R.drawable.dialog_at));
        items.add(new SheetItem(R.string.group_opeation_add_ban, R.drawable.dialog_ban));
        items.add(new SheetItem(R.string.remove_member, R.drawable.dialog_remove));

        listView.setAdapter(new SheetAdapter(activity, items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This null check wraps every action, so with a null listener a tap opens none of
                // the GroupUtil dialogs and only closes the sheet.
                if (null != listener) {
                    if (position == 0) {
                        listener.onMention();
                    } else if (position == 1) {
                        GroupUtil.showBanDialog(activity, groupId, uuid);
                        listener.onBan();
                    } else if (position == 2) {
                        GroupUtil.showRemoveMemberDialog(activity, groupId, uuid);
                        listener.onRemove();
                    }
                }
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public interface GroupMemberListener {
        void onMention();

        void onBan();

        void onRemove();
    }


    /**
     * Web view menu with labels supplied by the caller. titles must hold at least three strings:
     * index 0 for copy link, 1 for open in browser, and 2 for font size. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void showWebViewMenuSheet(Activity activity, String[] titles, WebViewMenuListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);

        List<SheetItem> items = new ArrayList<>();

        boolean nightMode = ThemeUtils.isNightMode();
        items.add(new SheetItem(titles[0], nightMode ? R.drawable.webv_copylink_night : R.drawable.webv_copylink));
        items.add(new SheetItem(titles[1], nightMode ? R.drawable.webv_open_in_browse_night : R.drawable.webv_open_in_browse));
        items.add(new SheetItem(titles[2], nightMode ? R.drawable.webv_fontsize_night : R.drawable.webv_fontsize));

        listView.setAdapter(new SheetAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 follow the order of the titles array above.
                if (position == 0) {
                    if (null != listener) {
                        listener.onCopyLink();
                    }
                } else if (position == 1) {
                    if (null != listener) {
                        listener.onOpenInBroser();
                    }
                } else if (position == 2) {
                    if (null != listener) {
                        listener.onFontSize();
                    }
                }
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    public interface WebViewMenuListener {
        void onCopyLink();

        void onOpenInBroser();

        void onFontSize();
    }

    /**
     * Two-row sheet to create a new contact or add to an existing one, each mapped to a
     * ContactListener callback. Unlike the other sheets, it uses the same icons in both themes.
     */
    public static void showAddContactSheet(Activity activity, ContactListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_dialog_layout, null);
        ListView listView = view.findViewById(R.id.sheet_list);
        List<SheetItem> items = new ArrayList<>();
        items.add(new SheetItem(R.string.create_new_contact, R.drawable.create_contact_svg));
        items.add(new SheetItem(R.string.add_exist_contact, R.drawable.contact_add_svg));
        listView.setAdapter(new SheetAdapter(activity, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (listener != null) {
                        listener.onCreateNew();
                    }
                } else if (position == 1) {
                    if (listener != null) {
                        listener.onAddExisting();
                    }
                }
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }

        });
        dialog.setContentView(view);
        dialog.show();
    }

    public interface ContactListener {
        void onCreateNew();

        void onAddExisting();
    }
}
