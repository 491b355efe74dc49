/*
 * Maps small integer request types to sets of Android runtime permissions, checks and requests
 * them, and shows explanation dialogs that send the user to the system settings page or a vendor
 * security screen. Three numbering schemes meet here: request types choose permission sets,
 * getPermissionDialogType turns a request type into a dialog type (or -1) for what is still
 * missing, and addPermissionCodes turns a dialog type into record codes. Record codes live in one
 * shared preference string, a comma-terminated list that savePermissionClicks appends to and
 * isPermissionClicked reads. Because of that record, the first request for a dialog type goes to
 * the system prompt and later ones lead to a settings dialog or the settings screen. On API 22 and
 * below, where permissions come with the install, checkPermission can instead probe the camera,
 * microphone, storage or location directly.
 */
package com.cyvabex.im.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.mi.milink.sdk.base.Global;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.PermissionDialog;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * Static, so shared by every caller and activity: requestPermissionWithCallback appends each
     * non-null request here, tagged with its request type as requestCode, which is also the code
     * given to requestPermissions, so a result handler can match the two. No method in this class
     * removes entries.
     */
    private static List<PermissionRequest> pendingRequests = new ArrayList<>();

    /**
     * True from API 23 on, the levels with runtime permission prompts; almost every check and
     * request below branches on it.
     */
    public static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Permission state only: below API 23 it answers true without probing any hardware.
     */
    public static boolean hasPermission(Context context, int type) {
        return checkPermission(context, type, false);
    }

    /**
     * Returns true only if every permission in the type's set is granted. A null context falls
     * back to the application context. Below API 23, useBySelf chooses a hardware probe through
     * isPermissionUsable; otherwise the answer is simply true. Type 8 asks the package manager
     * whether installing unknown apps is allowed, and is always true before API 26. Any unlisted
     * type, 0 included, checks the same set as type 1.
     */
    public static boolean checkPermission(Context context, int type, boolean useBySelf) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }

        if (!isRuntimePermissionRequired()) {
            if (useBySelf) {
                return isPermissionUsable(context, type);
            }
            return true;
        }

        String perm[];
        // These sets mirror the switch in requestPermissionWithCallback, which requests the same
        // lists under the same numbers; a change to one set needs the same change there, or the
        // check and the request will disagree.
        switch (type) {
            case 1:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 2:
                perm = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 3:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 4:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 5:
                perm = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
            case 6:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 7:
                perm = new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS};
                break;
            case 8:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return context.getPackageManager().canRequestPackageInstalls();
                } else {
                    return true;
                }
            case 9:
                perm = new String[]{
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.SEND_SMS};
                break;
            case 10:
                perm = new String[]{
                    Manifest.permission.CAMERA};
                break;
            case 11:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO};
                break;
            case 12:
                perm = new String[]{
                    Manifest.permission.ACCESS_NOTIFICATION_POLICY};
                break;
            case 13:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO};
                break;
            case 14:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS};
                break;
            case 15:
                perm = new String[]{
                    Manifest.permission.READ_PHONE_STATE};
                break;
            case 16:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS};
                break;
            case 17:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE};
                break;
            default:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                break;
        }

        // The loop does not stop at the first denial, so every entry is checked, and one denied
        // entry makes the whole type false. Skipping ACCESS_NOTIFICATION_POLICY means type 12,
        // whose set holds only that entry, is always true here on API 23 and above.
        boolean perssion = true;
        for (int i = 0, count = perm.length; i < count; i++) {
            if (Manifest.permission.ACCESS_NOTIFICATION_POLICY.equals(perm[i])) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(context, perm[i])
                != PackageManager.PERMISSION_GRANTED) {
                perssion = false;
            }
        }
        return perssion;
    }

    /**
     * Form without a callback: nothing is added to pendingRequests, so the result can only be
     * matched by its request code, which equals the type.
     */
    public static void requestPermission(Context context, int type) {
        requestPermissionWithCallback(context, type, null);
    }

    /**
     * Chooses between the system prompt and the settings screen. The request type first becomes a
     * dialog type for what is still missing. If that dialog type's record codes are not all
     * stored, the full request type is sent to the system prompt and the codes are saved;
     * otherwise the settings screen opens. Example: type 3 with the camera granted gives dialog
     * type 2; with code 2 not yet stored, the camera and storage set is requested and 2 is saved,
     * so the next call opens settings.
     */
    public static void requestPermissionFlow(Activity context, int type) {
        int permissDialogType = getPermissionDialogType(type);

        // A dialog type of -1 is never recorded, so on API 23 and above it always takes the
        // request branch, and addPermissionCodes saves nothing for it. Below API 23,
        // isPermissionClicked is always true, so this always opens settings.
        if (!isPermissionClicked(context, permissDialogType)) {
            requestPermission(context, type);

            List<Integer> permissionClicks = new ArrayList<>();
            addPermissionCodes(permissionClicks, permissDialogType);
            savePermissionClicks(permissionClicks);
        } else {
            // 跳转系统权限界面,引导开通
            openPermissionSettings(context);
        }
    }

    /**
     * Past the early returns, context must be an Activity, because the casts below throw
     * otherwise. A null context or API 22 and below returns without registering the callback. The
     * callback is registered even when everything is already granted, but the system prompt is
     * shown only when something is missing. Type 12 is not listed, so it requests the
     * default set.
     */
    public static void requestPermissionWithCallback(Context context, int type,
        PermissionRequest permissionRequest) {
        if (context == null) {
            return;
        }

        if (!isRuntimePermissionRequired()) {
            return;
        }

        String perm[];
        switch (type) {
            case 1:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 2:
                perm = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 3:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 4:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 5:
                perm = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
                break;
            case 6:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case 7:
                perm = new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS};
                break;
            case 8:
                // Installing unknown apps is a settings toggle, not a runtime permission. On API
                // 26 and above its settings screen is opened with request code 8, so the answer
                // arrives through onActivityResult; on older levels nothing happens. In both cases
                // no callback is registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:com.cyvabex.im"));
                    ((Activity) context).startActivityForResult(intent, 8);
                }
                return;
            case 9:
                perm = new String[]{
                    Manifest.permission.READ_SMS,
                    Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.SEND_SMS};
                break;
            case 10:
                perm = new String[]{
                    Manifest.permission.CAMERA};
                break;
            case 11:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO};
                break;
            case 13:
                perm = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO};
                break;
            case 14:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS};
                break;
            case 15:
                perm = new String[]{
                    Manifest.permission.READ_PHONE_STATE};
                break;
            case 16:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS};
                break;
            case 17:
                perm = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE};
                break;
            default:
                perm = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,};
                break;
        }

        // Any single denial makes permitted false; the whole set is then passed to
        // requestPermissions under the type as request code.
        boolean permitted = true;
        for (int i = 0, count = perm.length; i < count; i++) {
            if (ContextCompat.checkSelfPermission(context, perm[i])
                != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }

        // requestCode is overwritten with the type, so whatever the caller set is lost. Adding the
        // same request object twice puts it in the list twice.
        if (permissionRequest != null) {
            permissionRequest.requestCode = type;
            pendingRequests.add(permissionRequest);
        }

        if (!permitted) {
            ActivityCompat.requestPermissions((Activity) context, perm, type);
        }
    }

    /**
     * Dispatches a dialog type, as returned by getPermissionDialogType, to one of four builders of
     * the same dialog layout. Each builder can return null when it shows nothing, and -1 or any
     * unlisted type also gives null, so callers must handle a null Dialog.
     */
    public static Dialog showPermissionDialog(final Activity activity, int type,
        PermissionCallback callback) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
                return showCombinedPermissionDialog(activity, type, callback);
            case 4:
                return showNotificationDialog(activity, callback);
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return showContactDialog(activity, type, callback);
            case 9:
                return showLocationDialog(activity, callback);
            default:
                return null;
        }
    }

    /**
     * 通知
     */
    private static Dialog showNotificationDialog(final Activity activity,
        final PermissionCallback callback) {
        if (activity == null) {
            return null;
        }

        // Unlike the other builders, this one keeps no record and shows the dialog on every call;
        // its open button always leads to settings and reports onConfirm(true).
        PermissionDialog.Builder builder = new PermissionDialog.Builder(activity);
        final PermissionDialog dialog = builder.build();
        // The back key and outside touches cannot close it, so the two buttons are the only exits,
        // and each of them reports to the callback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = builder.getContentView();
        TextView closeView = (TextView) view.findViewById(R.id.permission_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing a dialog whose activity is finishing can throw, because its window is
                // going away, so the dismiss is skipped then; the callback still runs.
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        TextView openSettingView = (TextView) view.findViewById(R.id.permission_dialog_open);
        openSettingView.setText(R.string.setting_option_button);
        openSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                PermissionHelper.openPermissionSettings(activity);
                if (callback != null) {
                    callback.onConfirm(true);
                }
            }
        });

        // Of the five icon slots only audio_img stays visible, and it is reused to show the
        // notification icon.
        ImageView audioIconView = (ImageView) view.findViewById(R.id.audio_img);
        ImageView videoIconView = (ImageView) view.findViewById(R.id.add_img1);
        ImageView cameraIconView = (ImageView) view.findViewById(R.id.camera_img);
        ImageView addIconView = (ImageView) view.findViewById(R.id.add_img2);
        ImageView fileIconView = (ImageView) view.findViewById(R.id.file_img);

        videoIconView.setVisibility(View.GONE);
        cameraIconView.setVisibility(View.GONE);
        addIconView.setVisibility(View.GONE);
        fileIconView.setVisibility(View.GONE);
        audioIconView.setVisibility(View.VISIBLE);
        audioIconView.setImageResource(R.drawable.permission_notifycation);

        TextView summaryView = (TextView) view.findViewById(R.id.dialog_summary);
        summaryView.setText(R.string.notification_permission_2);

        dialog.show();
        return dialog;
    }

    /**
     * 通讯录
     */
    private static Dialog showContactDialog(final Activity activity, int type,
        final PermissionCallback callback) {
        // A negative type returns null without touching the record or the callback.
        if (activity == null || type < 0) {
            return null;
        }

        final List<Integer> tempList = new ArrayList<>();
        // permitted ends up true when this dialog type's codes are already recorded, and it is
        // always true below API 23.
        boolean permitted = isPermissionClicked(activity, type);

        if (!permitted && isRuntimePermissionRequired()) {
            permitted = false;
        } else {
            permitted = true;
        }
        FriendiumLog.warn(
            "startAddFriendTask  showContactDialog  hasAllRecord = " + permitted);
        // First call for this type: its codes are recorded and onConfirm(false) is reported, with
        // no dialog shown, so the caller can go to the system prompt instead. The next call finds
        // the codes and builds the dialog.
        if (!permitted) {
            addPermissionCodes(tempList, type);

            savePermissionClicks(tempList);
            if (callback != null) {
                callback.onConfirm(false);
            }

            return null;
        }

        PermissionDialog.Builder builder = new PermissionDialog.Builder(activity);
        final PermissionDialog dialog = builder.build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = builder.getContentView();
        TextView closeView = (TextView) view.findViewById(R.id.permission_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        // Past the early return permitted is always true, so the button always gets the settings
        // label and enableGotoSetting is always true.
        TextView openSettingView = (TextView) view.findViewById(R.id.permission_dialog_open);
        if (permitted) {
            openSettingView.setText(R.string.setting_option_button);
        }

        final boolean enableGotoSetting = permitted;
        openSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (enableGotoSetting) {
                    PermissionHelper.openPermissionSettings(activity);
                }
                if (callback != null) {
                    callback.onConfirm(enableGotoSetting);
                }

                // tempList is filled by the switch below after this listener is set; that works
                // because the list is only read at click time. Its codes are normally already
                // stored, so this save usually appends nothing. The close button saves nothing.
                savePermissionClicks(tempList);
            }
        });

        ImageView cameraIconView = (ImageView) view.findViewById(R.id.camera_img);
        ImageView onsale_chate_icon = (ImageView) view.findViewById(R.id.add_img1);
        ImageView audioIconView = (ImageView) view.findViewById(R.id.audio_img);
        ImageView addIconView = (ImageView) view.findViewById(R.id.add_img2);
        ImageView fileIconView = (ImageView) view.findViewById(R.id.file_img);

        cameraIconView.setVisibility(View.VISIBLE);
        onsale_chate_icon.setVisibility(View.GONE);
        audioIconView.setVisibility(View.GONE);
        addIconView.setVisibility(View.GONE);
        fileIconView.setVisibility(View.GONE);
        cameraIconView.setImageResource(R.drawable.permission_contact);

        TextView summaryView = (TextView) view.findViewById(R.id.dialog_summary);

        // Each case adds the same codes that addPermissionCodes gives for that type, so the record
        // matches what isPermissionClicked tests. Types 10 to 12 also cover storage and show the
        // file icon in the audio slot; any other type keeps only the contact icon and leaves the
        // summary text unset.
        switch (type) {
            case 5:
                tempList.add(7);
                summaryView.setText(R.string.contact_permission_2);
                break;
            case 10:
                tempList.add(7);
                tempList.add(2);

                onsale_chate_icon.setVisibility(View.VISIBLE);
                audioIconView.setVisibility(View.VISIBLE);
                audioIconView.setImageResource(R.drawable.permission_file);
                summaryView.setText(R.string.contact_and_storage_permission);
                break;
            case 11:
                tempList.add(14);
                tempList.add(2);

                onsale_chate_icon.setVisibility(View.VISIBLE);
                audioIconView.setVisibility(View.VISIBLE);
                audioIconView.setImageResource(R.drawable.permission_file);
                summaryView.setText(R.string.contact_and_storage_permission);
                break;
            case 12:
                tempList.add(14);
                tempList.add(2);
                tempList.add(7);

                onsale_chate_icon.setVisibility(View.VISIBLE);
                audioIconView.setVisibility(View.VISIBLE);
                audioIconView.setImageResource(R.drawable.permission_file);
                summaryView.setText(R.string.contact_and_storage_permission);
                break;
            case 13:
                tempList.add(14);
                summaryView.setText(R.string.contact_permission_2);
                break;
            case 14:
                tempList.add(7);
                tempList.add(14);

                summaryView.setText(R.string.contact_permission_2);
                break;
            default:
                break;
        }

        dialog.show();
        return dialog;
    }

    /**
     * Turns a dialog type into the record codes that isPermissionClicked checks for it. The codes
     * used are 2, 3, 4, 7 and 14, which the dialogs pair with storage, camera, microphone,
     * contacts and accounts. Types 4 and 9, -1 and any unlisted type add nothing. It appends to
     * the caller's list and does not remove duplicates.
     */
    public static void addPermissionCodes(List<Integer> tempList, int type) {
        switch (type) {
            case 0:
                tempList.add(4);
                break;
            case 1:
                tempList.add(3);
                break;
            case 2:
                tempList.add(2);
                break;
            case 3:
                tempList.add(4);
                tempList.add(3);
                break;
            case 5:
                tempList.add(7);
                break;
            case 6:
                tempList.add(4);
                tempList.add(2);
                break;
            case 7:
                tempList.add(3);
                tempList.add(2);
                break;
            case 8:
                tempList.add(4);
                tempList.add(3);
                tempList.add(2);
                break;
            case 10:
                tempList.add(7);
                tempList.add(2);
                break;
            case 11:
                tempList.add(14);
                tempList.add(2);
                break;
            case 12:
                tempList.add(14);
                tempList.add(2);
                tempList.add(7);
                break;
            case 13:
                tempList.add(14);
                break;
            case 14:
                tempList.add(7);
                tempList.add(14);
                break;
            default:
                break;
        }
    }

    /**
     * Location权限
     */
    private static Dialog showLocationDialog(final Activity activity,
        final PermissionCallback callback) {
        if (activity == null) {
            return null;
        }

        // Code 5 is added here directly rather than through addPermissionCodes, and
        // isPermissionClicked maps dialog type 9 to it; the two must stay paired.
        List<Integer> tempList = new ArrayList<>();
        tempList.add(5);
        boolean permitted = isPermissionClicked(activity, 9);

        if (!permitted && isRuntimePermissionRequired()) {
            permitted = false;
        } else {
            permitted = true;
        }

        // Same first-call rule as showContactDialog: the code is recorded and onConfirm(false) is
        // reported, with no dialog.
        if (!permitted) {
            savePermissionClicks(tempList);
            if (callback != null) {
                callback.onConfirm(false);
            }

            return null;
        }

        PermissionDialog.Builder builder = new PermissionDialog.Builder(activity);
        final PermissionDialog dialog = builder.build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = builder.getContentView();
        TextView closeView = (TextView) view.findViewById(R.id.permission_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        TextView openSettingView = (TextView) view.findViewById(R.id.permission_dialog_open);
        if (permitted) {
            openSettingView.setText(R.string.setting_option_button);
        }

        final boolean enableGotoSetting = permitted;
        openSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (enableGotoSetting) {
                    PermissionHelper.openPermissionSettings(activity);
                }
                if (callback != null) {
                    callback.onConfirm(enableGotoSetting);
                }

                savePermissionClicks(tempList);
            }
        });

        ImageView audioIconView = (ImageView) view.findViewById(R.id.audio_img);
        ImageView videoIconView = (ImageView) view.findViewById(R.id.add_img1);
        ImageView cameraIconView = (ImageView) view.findViewById(R.id.camera_img);
        ImageView addIconView = (ImageView) view.findViewById(R.id.add_img2);
        ImageView fileIconView = (ImageView) view.findViewById(R.id.file_img);

        videoIconView.setVisibility(View.GONE);
        cameraIconView.setVisibility(View.GONE);
        addIconView.setVisibility(View.GONE);
        fileIconView.setVisibility(View.GONE);
        audioIconView.setVisibility(View.VISIBLE);
        audioIconView.setImageResource(R.drawable.permission_location);

        TextView summaryView = (TextView) view.findViewById(R.id.dialog_summary);
        summaryView.setText(R.string.location_permission);

        dialog.show();
        return dialog;
    }

    // 把还没记录过的权限编号追加到本地已点击记录中
    public static void savePermissionClicks(List<Integer> tempList) {
        // Changes the caller's list: codes already stored are removed from it, then the rest are
        // appended, each followed by a comma. Example: stored "4,3," and a list [4,2] leave the
        // list as [2] and store "4,3,2,". Duplicates inside the list itself are not merged. The
        // new string starts from the raw stored text, so a stored entry that fails to parse is
        // logged but stays in the string as it was.
        String permissionClick = PreferenceUtils.getMainString(
            "key_permission_click", "");
        List<Integer> oldList = new ArrayList<>();
        if (!TextUtils.isEmpty(permissionClick)) {
            String[] strArray = permissionClick.split(",");
            for (int i = 0; i < strArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(strArray[i])) {
                        oldList.add(Integer.parseInt(strArray[i]));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!oldList.isEmpty()) {
            tempList.removeAll(oldList);
        }

        StringBuilder permissionList = new StringBuilder(permissionClick);
        for (int i = 0; i < tempList.size(); i++) {
            permissionList.append(String.valueOf(tempList.get(i)));
            permissionList.append(",");
        }

        PreferenceUtils.setMainString("key_permission_click",
            permissionList.toString());
    }

    private static Dialog showCombinedPermissionDialog(final Activity activity,
        int type, final PermissionCallback callback) {
        if (activity == null || type < 0) {
            return null;
        }

        final List<Integer> tempList = new ArrayList<>();
        boolean permitted = isPermissionClicked(activity, type);

        if (!permitted && isRuntimePermissionRequired()) {
            permitted = false;
        } else {
            permitted = true;
        }

        // Same first-call rule as showContactDialog: record the codes, report onConfirm(false),
        // return null.
        if (!permitted && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            addPermissionCodes(tempList, type);

            savePermissionClicks(tempList);

            if (callback != null) {
                callback.onConfirm(false);
            }

            return null;
        }

        PermissionDialog.Builder builder = new PermissionDialog.Builder(activity);
        final PermissionDialog dialog = builder.build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View view = builder.getContentView();
        TextView closeView = (TextView) view.findViewById(R.id.permission_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        TextView openSettingView = (TextView) view.findViewById(R.id.permission_dialog_open);
        if (permitted) {
            openSettingView.setText(R.string.setting_option_button);
        }

        final boolean enableGotoSetting = permitted;
        openSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
                // Here the callback runs before settings are opened, the reverse of the order in
                // the contact and location dialogs.
                if (callback != null) {
                    callback.onConfirm(enableGotoSetting);
                }

                if (enableGotoSetting) {
                    PermissionHelper.openPermissionSettings(activity);
                }

                savePermissionClicks(tempList);
            }
        });

        ImageView audioIconView = (ImageView) view.findViewById(R.id.audio_img);
        ImageView videoIconView = (ImageView) view.findViewById(R.id.add_img1);
        ImageView cameraIconView = (ImageView) view.findViewById(R.id.camera_img);
        ImageView addIconView = (ImageView) view.findViewById(R.id.add_img2);
        ImageView fileIconView = (ImageView) view.findViewById(R.id.file_img);

        // All five icons start hidden and each case turns on the ones for its permissions.
        // showPermissionDialog sends only types 0 to 3 and 6 to 8 here, and every one of them has
        // a case.
        audioIconView.setVisibility(View.GONE);
        videoIconView.setVisibility(View.GONE);
        cameraIconView.setVisibility(View.GONE);
        addIconView.setVisibility(View.GONE);
        fileIconView.setVisibility(View.GONE);
        TextView summaryView = (TextView) view.findViewById(R.id.dialog_summary);
        switch (type) {
            case 0:
                tempList.add(4);
                audioIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.microphone_permission_2);
                break;
            case 1:
                tempList.add(3);
                cameraIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.camera_permission_2);
                break;
            case 2:
                tempList.add(2);
                fileIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.storage_permission);
                break;
            case 3:
                tempList.add(4);
                tempList.add(3);
                audioIconView.setVisibility(View.VISIBLE);
                videoIconView.setVisibility(View.VISIBLE);
                cameraIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.camera_and_microphone_permission);
                break;
            case 6:
                tempList.add(4);
                tempList.add(2);
                audioIconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.VISIBLE);
                fileIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.mircophone_and_storage_permission);
                break;
            case 7:
                tempList.add(3);
                tempList.add(2);
                cameraIconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.VISIBLE);
                fileIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.camera_and_storage_permission);
                break;
            case 8:
                tempList.add(4);
                tempList.add(3);
                tempList.add(2);
                audioIconView.setVisibility(View.VISIBLE);
                videoIconView.setVisibility(View.VISIBLE);
                cameraIconView.setVisibility(View.VISIBLE);
                addIconView.setVisibility(View.VISIBLE);
                fileIconView.setVisibility(View.VISIBLE);
                summaryView.setText(R.string.camera_audio_storage_permission_toast);
                break;
            default:
                break;
        }

        dialog.show();
        return dialog;
    }

    // 返回有效dialog type，显示权限弹框用
    public static int getPermissionDialogType(int type) {
        // Returns the dialog type that covers what is still missing for a request type, or -1 when
        // nothing is missing. Types 1, 3 and 16 use hasPermission, which is always true below API
        // 23. Types 4, 6 and 13 use checkPermission with useBySelf, so below API 23 they probe the
        // hardware. Types 2, 5 and 7 map straight to 2, 9 and 5, and any other request type gives
        // -1.
        switch (type) {
            case 1:
                boolean storage = hasPermission(AppEnv.getAppContext(), 2);
                boolean contact = hasPermission(AppEnv.getAppContext(), 7);
                boolean account = hasPermission(AppEnv.getAppContext(), 14);

                // For contacts, storage and accounts: none granted gives 12; contacts only gives
                // 11; storage only gives 14; accounts only gives 10; storage and accounts give 5;
                // contacts and storage give 13; contacts with accounts, with or without storage,
                // give 2.
                if (contact || storage || account) {
                    if (contact) {
                        if (storage || account) {
                            if (storage && !account) {
                                return 13;
                            } else {
                                return 2;
                            }
                        } else {
                            return 11;
                        }
                    } else {
                        if (storage) {
                            if (account) {
                                return 5;
                            } else {
                                return 14;
                            }
                        } else {
                            return 10;
                        }
                    }
                } else {
                    return 12;
                }
            case 2:
                return 2;
            case 3:
                boolean sdcard = hasPermission(AppEnv.getAppContext(), 2);
                boolean camera = hasPermission(AppEnv.getAppContext(), 10);

                // Neither storage nor camera granted gives 7; a granted camera gives 2 whether or
                // not storage is granted; storage alone gives 1.
                if (!sdcard && !camera) {
                    return 7;
                } else {
                    if (camera) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            case 4:
                boolean sd = checkPermission(AppEnv.getAppContext(), 2, true);
                boolean mic = checkPermission(AppEnv.getAppContext(), 11, true);

                // Neither storage nor microphone granted gives 6; a granted microphone gives 2;
                // storage alone gives 0.
                if (!sd && !mic) {
                    return 6;
                } else {
                    if (mic) {
                        return 2;
                    } else {
                        return 0;
                    }
                }
            case 5:
                return 9;
            case 6:
                boolean micCache = checkPermission(AppEnv.getAppContext(), 11, true);
                boolean sdcardCache = checkPermission(AppEnv.getAppContext(), 2, true);
                boolean cameraCache = checkPermission(AppEnv.getAppContext(), 10, true);

                // For microphone, storage and camera: none gives 8; microphone and storage give 1;
                // microphone and camera, or all three, give 2; microphone only gives 7; storage
                // and camera give 0; storage only gives 3; camera only gives 6.
                if (!micCache && !sdcardCache && !cameraCache) {
                    return 8;
                } else {
                    if (micCache) {
                        if (sdcardCache || cameraCache) {
                            if (sdcardCache && !cameraCache) {
                                return 1;
                            } else {
                                return 2;
                            }
                        } else {
                            return 7;
                        }
                    } else {
                        if (sdcardCache) {
                            if (cameraCache) {
                                return 0;
                            } else {
                                return 3;
                            }
                        } else {
                            return 6;
                        }
                    }
                }
            case 7:
                return 5;
            case 16:
                boolean contacts = hasPermission(AppEnv.getAppContext(), 7);
                boolean account2 = hasPermission(AppEnv.getAppContext(), 14);

                // Both missing gives 14, contacts missing alone gives 5, accounts missing alone
                // gives 13, and both granted gives -1.
                if (!contacts && !account2) {
                    return 14;
                } else {
                    if (!contacts) {
                        return 5;
                    }

                    if (!account2) {
                        return 13;
                    }

                    return -1;
                }
            case 13:
                boolean mic2 = checkPermission(AppEnv.getAppContext(), 11, true);
                boolean camera2 = checkPermission(AppEnv.getAppContext(), 10, true);
                // Both missing gives 3, only the microphone missing gives 0, only the camera
                // missing gives 1, and none missing gives -1.
                if (!mic2 && !camera2) {
                    return 3;
                } else if (!mic2) {
                    return 0;
                } else if (!camera2) {
                    return 1;
                }
                return -1;
            default:
                break;
        }

        return -1;
    }

    /**
     * True when every record code that addPermissionCodes gives for this dialog type is stored;
     * type 9 checks location's code 5. A null context gives false, and below API 23 the answer is
     * always true. Types without a case, including 4 and -1, give false. Example: stored "4,3,"
     * makes types 0, 1 and 3 true but 8 false, since code 2 is missing.
     */
    public static boolean isPermissionClicked(Context context, int type) {
        if (context == null) {
            return false;
        }

        if (!isRuntimePermissionRequired()) {
            return true;
        }

        String permissionClick = PreferenceUtils.getMainString(
            "key_permission_click", "");
        List<Integer> oldList = new ArrayList<>();
        // Parsed the same way as in savePermissionClicks: the empty piece after the trailing comma
        // is skipped, and a piece that is not a number is logged and dropped.
        if (!TextUtils.isEmpty(permissionClick)) {
            String[] strArray = permissionClick.split(",");
            for (int i = 0; i < strArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(strArray[i])) {
                        oldList.add(Integer.parseInt(strArray[i]));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        switch (type) {
            case 0:
                return oldList.contains(4);

            case 1:
                return oldList.contains(3);

            case 2:
                return oldList.contains(2);

            case 3:
                return oldList.contains(4)
                    && oldList.contains(3);

            case 5:
                return oldList.contains(7);

            case 6:
                return oldList.contains(4)
                    && oldList.contains(2);

            case 7:
                return oldList.contains(3)
                    && oldList.contains(2);

            case 8:
                return oldList.contains(4)
                    && oldList.contains(3)
                    && oldList.contains(2);

            case 9:
                return oldList.contains(5);

            case 10:
                return oldList.contains(7)
                    && oldList.contains(2);

            case 11:
                return oldList.contains(14)
                    && oldList.contains(2);

            case 12:
                return oldList.contains(14)
                    && oldList.contains(2)
                    && oldList.contains(7);

            case 13:
                return oldList.contains(14);

            case 14:
                return oldList.contains(14)
                    && oldList.contains(7);

            default:
                return false;
        }
    }

    /**
     * Reached only from checkPermission below API 23. Each listed type probes the hardware behind
     * its set; any other type, contacts and accounts among them, counts as usable.
     */
    private static boolean isPermissionUsable(Context context, int type) {
        switch (type) {
            case 2:
                return isStorageUsable();
            case 3:
                return isCameraUsable() && isStorageUsable();
            case 4:
                return isMicrophoneUsable() && isStorageUsable();
            case 5:
                return isLocationUsable();
            case 6:
                return isCameraUsable() && isMicrophoneUsable() && isStorageUsable();
            case 10:
                return isCameraUsable();
            case 11:
                return isMicrophoneUsable();
            default:
                return true;
        }
    }

    /**
     * 检查通知权限
     */
    public static boolean isNotificationEnabled() {
        // Reads the app-wide notification switch through the application context, so no Activity
        // is needed.
        return NotificationManagerCompat.from(AppEnv.getAppContext())
            .areNotificationsEnabled();
    }

    // 跳转到APP的系统权限设置页面
    public static void openAppSettings(Activity context) {
        // Opens this app's system details page. Any failure to start it, such as no matching
        // activity, is only printed.
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent()
                .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.fromParts("package",
                    Global.getApplicationContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openPermissionSettings(Activity context) {
        // The AppUtils device checks pick a vendor security screen first, and each vendor helper
        // falls back to openAppDetailSettings when its screen cannot be started. A null context
        // opens nothing on any of these paths.
        if (AppUtils.isXiaomi() && !AppUtils.isXiaomiOversea()) {
            openMiuiPermissionEditor(context);
        } else if (AppUtils.isMeizu()) {
            openMeizuSecurityCenter(context);
        } else {
            openAppDetailSettings(context);
        }
    }

    /**
     * Same intent as openAppSettings; the fallback target of both vendor helpers.
     */
    private static void openAppDetailSettings(Activity context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent()
                .setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
                .setData(Uri.fromParts("package",
                    Global.getApplicationContext().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开miui权限编辑器
     */
    private static void openMiuiPermissionEditor(Activity context) {
        // 依次尝试两个权限编辑页，都失败时打开应用详情页
        try {
            // The package name comes from the context, so a null context throws inside both tries
            // and ends in the fallback, which returns at once on null.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(intent);
            } catch (Exception e2) {
                openAppDetailSettings(context);
            }
        }
    }

    /**
     * 打开魅族安全中心
     */
    private static void openMeizuSecurityCenter(Activity context) {
        try {
            // A failure to start this screen, a null context included, is printed and falls back
            // to the app details page.
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", "com.cyvabex.im");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openAppDetailSettings(context);
        }
    }

    public static boolean isCameraUsable() {
        // From API 23 on this is only the camera permission check. Below that the camera is
        // actually opened, and its parameters are read and written back, so a blocked camera shows
        // up as a throw.
        if (isRuntimePermissionRequired()) {
            return hasPermission(AppEnv.getAppContext(), 10);
        } else {
            boolean canUse = true;
            Camera mCamera = null;

            try {
                // Camera.open() returns null when the device has no back-facing camera; the
                // NullPointerException from getParameters is then caught as a failure.
                mCamera = Camera.open();
                Camera.Parameters mParameters = mCamera.getParameters();
                mCamera.setParameters(mParameters);
            } catch (Exception e) {
                canUse = false;
                // Failure with exactly this message is still counted as usable.
                if (TextUtils.equals(e.getMessage(), "Fail to connect to camera service")) {
                    canUse = true;
                }
                FriendiumLog.warn(
                    "isCameraCanUse  Exception = " + e.getMessage());
            } catch (Error e) {
                canUse = false;
                FriendiumLog
                    .warn("isCameraCanUse  error = " + e.getMessage());
            } catch (Throwable e) {
                canUse = false;
                FriendiumLog.warn(
                    "isCameraCanUse  throwable = " + e.getMessage());
            }

            // Released on every path that opened it, so the probe does not keep hold of the
            // camera.
            if (mCamera != null) {
                mCamera.release();
            }

            return canUse;
        }
    }

    public static boolean isStorageUsable() {
        if (isRuntimePermissionRequired()) {
            return hasPermission(AppEnv.getAppContext(), 2);
        }

        boolean canUse = true;

        // The path joins fileDir and the file name with no separator added. Each call flips the
        // file's existence, deleting it if present and creating it otherwise. The results of
        // delete, mkdirs and createNewFile are ignored, so only a thrown exception or error gives
        // false.
        File file = new File(StoragePaths.fileDir + "test.txt");
        try {
            if (file.exists()) {
                file.delete();
            } else {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
        } catch (Exception e) {
            canUse = false;
            FriendiumLog.warn(
                "isFileCanUse  Exception = " + e.getMessage());
        } catch (Error e) {
            canUse = false;
            FriendiumLog.warn("isFileCanUse  Error = " + e.getMessage());
        } catch (Throwable e) {
            canUse = false;
            FriendiumLog
                .warn("isFileCanUse  Throwable = " + e.getMessage());
        }

        return canUse;
    }

    /**
     * Below API 23, this starts a real recording at 44100 Hz, stereo, 16-bit PCM with the minimum
     * buffer, then reads the state back. The result is true only when that state is recording; any
     * throw gives false.
     */
    public static boolean isMicrophoneUsable() {
        if (isRuntimePermissionRequired()) {
            return hasPermission(AppEnv.getAppContext(), 11);
        }

        AudioRecord instance;
        int recordingState = 0;
        try {
            // getMinBufferSize returns a negative error code for unsupported parameters; the
            // constructor then throws, and the check answers false.
            int mMinBufSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            instance = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mMinBufSize);
            instance.startRecording();

            FriendiumLog.warn(
                "AudioTest  getRecordingState= " + instance.getRecordingState());
            // Read before stop, because stop moves the recorder out of the recording state.
            recordingState = instance.getRecordingState();

            instance.stop();
            instance.release();

            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
        } catch (IllegalStateException e) {
            FriendiumLog.warn(
                "AudioTest  IllegalStateException= " + e.getMessage());
            e.printStackTrace();
        } catch (Error error) {
            FriendiumLog
                .warn("AudioTest  Error= " + error.getMessage());
        } catch (Throwable throwable) {
            FriendiumLog.warn(
                "AudioTest  Throwable= " + throwable.getMessage());
        }

        return false;
    }

    public static boolean isLocationUsable() {
        // No API-level branch, so this probe runs on every version. The last known location is
        // fetched only for its side effect and then discarded, so an exception such as a
        // SecurityException is what turns the answer false. No location service, or no enabled
        // provider, leaves the answer true.
        boolean canUse = true;

        try {
            LocationManager manager = (LocationManager) AppEnv
                .getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                String locationProvider = manager.getBestProvider(new Criteria(), true);
                if (!TextUtils.isEmpty(locationProvider)) {
                    manager.getLastKnownLocation(locationProvider);
                }
            }
        } catch (Exception e) {
            canUse = false;
            FriendiumLog.warn(
                "isLocationCanUse Exception = " + e.getMessage());
        } catch (Error e) {
            canUse = false;
            FriendiumLog.warn(
                "isLocationCanUse Error = " + e.getMessage());
        } catch (Throwable e) {
            canUse = false;
            FriendiumLog.warn(
                "isLocationCanUse Throwable = " + e.getMessage());
        }

        return canUse;
    }

    /**
     * Entry for pendingRequests: requestPermissionWithCallback overwrites requestCode with the
     * request type, and name holds whatever the caller passed. Both fields are package-private.
     */
    public abstract static class PermissionRequest {

        int requestCode;
        String name;

        public PermissionRequest(String name) {
            this.name = name;
        }
    }

    /**
     * Result of the explanation dialogs: onCancel when the close button is used, onConfirm(true)
     * when the settings screen is opened from a dialog, and onConfirm(false) when a first call
     * only records codes and shows no dialog.
     */
    public static abstract class PermissionCallback {

        protected abstract void onConfirm(boolean permit);

        protected abstract void onCancel();
    }
}
