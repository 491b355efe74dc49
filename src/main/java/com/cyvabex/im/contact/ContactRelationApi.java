/*
 * Wraps the relation service calls. Each blocking method builds a protobuf request, sets a command
 * string on a PacketData, sends it with MiLinkClientAdapter.sendSync and parses the reply body,
 * returning null when no reply packet comes back. The async variants run those same methods from
 * doInBackground on AsyncExecutor pool 1. They show a LoadingDialog first. On a code 0 reply they
 * update ContactManager2's friend or block lists and post a ToggleStateEvent, then dismiss the
 * dialog and hand a boolean to ResultCallback on the UI thread. getContactList keeps a per-user
 * timestamp in PreferenceUtils between calls so that a later request can ask only for changes.
 */
package com.cyvabex.im.contact;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MixchatRelation;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Every method is static, so callers use the class without an instance.
 */
public class ContactRelationApi {

    private static int sCounter = 0;

    /**
     * Returns null without sending anything when actions is null or empty, and null when no reply
     * packet arrives. Otherwise it returns the parsed response, whose code the caller still has to
     * check. isForce is sent as the recoverDeletedContacts flag. A malformed body throws
     * InvalidProtocolBufferException to the caller.
     */
    public static MixchatRelation.UpdatePhoneContactsResponse updatePhoneContacts(long uid, List<MixchatRelation.PhoneContactAction> actions, boolean isForce) throws InvalidProtocolBufferException {
        if (actions == null || actions.size() == 0) {
            return null;
        }
        MixchatRelation.UpdatePhoneContactsRequest.Builder builder = MixchatRelation.UpdatePhoneContactsRequest.newBuilder();
        builder.addAllActions(actions);
        builder.setUid(uid);
        builder.setRecoverDeletedContacts(isForce);
        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.updatePhoneContacts");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
        if (rsp == null) {
            Log.e("RelationYplayUtils", "uploadContacts fail: rsp == null");
            return null;
        } else {
            // The MNS code is only logged; the body is parsed whatever its value.
            Log.e("RelationYplayUtils", "uploadContacts" +
                    "  rsp: " + rsp.getMnsCode());
            return MixchatRelation.UpdatePhoneContactsResponse.parseFrom(rsp.getData());
        }
    }


    /**
     * Requests up to 9999 contacts newer than the timestamp chosen below. On code 0 it stores the
     * server's returned timestamp, so the next call can be incremental.
     */
    public static MixchatRelation.GetContactListResponse getContactList(long uid) throws InvalidProtocolBufferException {
        long timestamp = PreferenceUtils.getUserLong("key_user_contact_ts", 0L);
        long ts = 0;//最后一次获取通讯录的时间戳
        List<ContactDetail> contactDetails = ContactManager2.getAllFriendBuddies();
        // The stored timestamp is used only when the local friend list has two or more entries;
        // with null, zero or one entry ts stays 0, which asks from the start. Example: 5 local
        // buddies and a stored 12345 send 12345, while 1 local buddy sends 0 whatever is stored.
        if (contactDetails != null && contactDetails.size() != 0 && contactDetails.size() != 1) {
            ts = timestamp;
        } else { // 本地获取的为空的做特殊处理
            ts = 0;
        }
        Log.w("RelationYplayUtils", "getContactList uin:" + uid + "   ts = " + ts);
        MixchatRelation.GetContactListRequest.Builder builder = MixchatRelation.GetContactListRequest.newBuilder();
        builder.setUid(uid);
        builder.setCount(9999);
        builder.setTimestamp(ts);
        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.getContactList");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
        if (rsp == null) {
            Log.w("RelationYplayUtils", "getContactList fail: rsp == null");
            return null;
        }
        Log.w("RelationYplayUtils", "getContactList rsp: " + rsp.getMnsCode());
        MixchatRelation.GetContactListResponse response = MixchatRelation.GetContactListResponse.parseFrom(rsp.getData());
        // The timestamp is written only for code 0, so a failed reply keeps the old value and the
        // next call asks from the same point again.
        if (response != null && response.getCode() == 0) {
            PreferenceUtils.setUserLong("key_user_contact_ts", response.getTimestamp());
        }
        return response;
    }

    /**
     * The request's own uid is the current account's uuid from AccountManager3. The uid parameter
     * is sent as the contact id only when it is positive, so 0 or a negative value adds by phone
     * alone. An empty phone, first name or last name leaves that field unset.
     */
    public static MixchatRelation.AddContactResponse addContact(long uid, String phone, String countryCode, String firstname, String lastname) throws InvalidProtocolBufferException {
        FriendiumLog.error("RelationYplayUtils   addContact uin:" + uid + "   phone:" + phone + "   countryCode:" + countryCode);
        MixchatRelation.AddContactRequest.Builder builder = MixchatRelation.AddContactRequest.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        if (uid > 0) {
            builder.setContactId(uid);
        }
        if (!TextUtils.isEmpty(phone)) {
            builder.setPhone(phone);
        }
        if (!TextUtils.isEmpty(firstname)) {
            builder.setFirstname(firstname);
        }
        if (!TextUtils.isEmpty(lastname)) {
            builder.setLastname(lastname);
        }
        // With no country code, the account's region is sent instead; the locale's zip code is
        // only written to the log.
        if (TextUtils.isEmpty(countryCode)) {
            builder.setRegionCode(AccountManager3.getInstance().getRegion());
            Log.w("RelationYplayUtils", "addContact countryCode = null  getCountryCode:" + LocaleUtils.getCountryZipCode(AppEnv.getAppContext()));
        } else {
            builder.setRegionCode(countryCode);
        }
        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.addContact");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);

        if (rsp == null) {
            FriendiumLog.error("RelationYplayUtils  addContact fail: rsp == null");
            return null;
        } else {
            // A malformed body throws InvalidProtocolBufferException out of this method before
            // anything is returned.
            MixchatRelation.AddContactResponse rspData = MixchatRelation.AddContactResponse.parseFrom(rsp.getData());
            FriendiumLog.error("RelationYplayUtils   addContact rspData = " + (rspData == null ? "null" : rspData.getCode()));
            return MixchatRelation.AddContactResponse.parseFrom(rsp.getData());
        }
    }


    /**
     * Returns null when no reply packet arrives. It leaves local contact state untouched either
     * way, so callers update ContactManager2 themselves, as deleteContactAsync does.
     */
    public static MixchatRelation.DelContactResponse deleteContact(long uid, long contactUid) throws InvalidProtocolBufferException {
        MixchatRelation.DelContactRequest.Builder builder = MixchatRelation.DelContactRequest.newBuilder();
        builder.setUid(uid);
        builder.setContactUid(contactUid);

        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.delContact");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);

        if (rsp == null) {
            return null;
        } else {
            return MixchatRelation.DelContactResponse.parseFrom(rsp.getData());
        }
    }

    /**
     * Deletes using the current account's uuid and removes the friend from ContactManager2 only on
     * code 0. Reports true for code 0 and false for a null reply, a nonzero code or a parse
     * failure. The Activity both builds the dialog and is checked with isFinishing before the
     * dialog is dismissed.
     */
    public static void deleteContactAsync(Activity context, long contactUid, ResultCallback callback) {
        AsyncTask task = new AsyncTask<Void, Void, MixchatRelation.DelContactResponse>() {

            // Assigned in onPreExecute and read in deliverResult, both on the UI thread, so no
            // locking is needed.
            private LoadingDialog loadingDialog;

            @Override
            protected MixchatRelation.DelContactResponse doInBackground(Void... params) {
                long myUUid = AccountManager3.getInstance().getUuid();
                try {
                    MixchatRelation.DelContactResponse rspData = deleteContact(myUUid, contactUid);

                    // The local removal runs on the worker thread before onPostExecute, so the
                    // friend is already gone locally by the time onResult(true) is called.
                    if (rspData != null && rspData.getCode() == 0) {
                        ContactManager2.removeFriend(contactUid);
                    }
                    return rspData;
                } catch (InvalidProtocolBufferException e) {

                }
                // Reached only after a parse failure; the null result makes deliverResult report
                // false.
                return null;
            }

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(context, null, context.getString(R.string.user_info_menu_delete_title));
            }

            @Override
            protected void onPostExecute(MixchatRelation.DelContactResponse rspData) {
                deliverResult(rspData);
            }

            protected void deliverResult(MixchatRelation.DelContactResponse rspData) {
                // Dismissal is skipped once the Activity is finishing or the dialog is no longer
                // showing.
                if (loadingDialog != null && loadingDialog.isShowing() && !context.isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (rspData != null && rspData.getCode() == 0) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        };
        // All four async methods here submit to pool id 1; the empty Void array gives
        // doInBackground no arguments.
        AsyncExecutor.executeOnPool(1, task, new Void[0]);
    }


    /**
     * Returns null when no reply packet arrives. Local block state is left to the caller.
     */
    public static MixchatRelation.BlockUserResponse blockUser(long uid, long blockUid) throws InvalidProtocolBufferException {
        MixchatRelation.BlockUserRequest.Builder builder = MixchatRelation.BlockUserRequest.newBuilder();
        builder.setUid(uid);
        builder.setBlockUid(blockUid);

        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.blockUser");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);

        if (rsp == null) {
            return null;
        } else {
            return MixchatRelation.BlockUserResponse.parseFrom(rsp.getData());
        }
    }

    /**
     * The request is sent with the current account's uuid; the uid parameter is not read. On code
     * 0 the user is added to ContactManager2's block list, and ToggleStateEvent(blockUid, true) is
     * posted on the default EventBus from the worker thread.
     */
    public static void blockUserAsync(Activity context, long uid, long blockUid, final ResultCallback callback) {
        AsyncTask task = new AsyncTask<Void, Void, MixchatRelation.BlockUserResponse>() {

            private LoadingDialog dialog;

            @Override
            protected MixchatRelation.BlockUserResponse doInBackground(Void... params) {
                long myUUid = AccountManager3.getInstance().getUuid();
                try {
                    MixchatRelation.BlockUserResponse rspData = blockUser(myUUid, blockUid);

                    if (rspData != null && rspData.getCode() == 0) {
                        // The local block list is updated before the event is posted, so
                        // subscribers that read ContactManager2 see the new state.
                        ContactManager2.addBlockBuddy(blockUid);
                        EventParams.ToggleStateEvent toggleStateEvent = new EventParams.ToggleStateEvent(blockUid, true);
                        EventBus.getDefault().post(toggleStateEvent);
                    }

                    return rspData;
                } catch (InvalidProtocolBufferException e) {

                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                dialog = LoadingDialog.showLoading(context, null, context.getString(R.string.loading));
            }

            @Override
            protected void onPostExecute(MixchatRelation.BlockUserResponse rspData) {
                deliverResult(rspData);
            }

            protected void deliverResult(MixchatRelation.BlockUserResponse rspData) {
                if (dialog != null && dialog.isShowing() && !context.isFinishing()) {
                    dialog.dismiss();
                }

                if (rspData != null && rspData.getCode() == 0) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

            }
        };
        AsyncExecutor.executeOnPool(1, task, new Void[0]);
    }


    /**
     * Gets one call per async task, from onPostExecute on the UI thread, when it is non-null. true
     * means code 0 from the server, or in reportUserAsync a true result from reportUser.
     */
    public interface ResultCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Mirror of blockUserAsync: on code 0 the user is removed from the local block list and
     * ToggleStateEvent(blockUid, false) is posted.
     */
    public static void unblockUserAsync(Activity context, long blockUid, final ResultCallback callback) {
        AsyncTask task = new AsyncTask<Void, Void, MixchatRelation.UnblockUserResponse>() {

            private LoadingDialog dialog;

            @Override
            protected MixchatRelation.UnblockUserResponse doInBackground(Void... params) {
                long myUUid = AccountManager3.getInstance().getUuid();
                try {
                    MixchatRelation.UnblockUserResponse rspData = unblockUser(myUUid, blockUid);

                    if (rspData != null && rspData.getCode() == 0) {
                        ContactManager2.removeBlockBuddy(blockUid);
                        EventParams.ToggleStateEvent toggleStateEvent = new EventParams.ToggleStateEvent(blockUid, false);
                        EventBus.getDefault().post(toggleStateEvent);
                    }

                    return rspData;
                } catch (InvalidProtocolBufferException e) {

                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                dialog = LoadingDialog.showLoading(context, null, context.getString(R.string.loading));
            }

            @Override
            protected void onPostExecute(MixchatRelation.UnblockUserResponse rspData) {
                deliverResult(rspData);
            }

            protected void deliverResult(MixchatRelation.UnblockUserResponse rspData) {
                super.onPostExecute(rspData);
                if (dialog != null && dialog.isShowing() && !context.isFinishing()) {
                    dialog.dismiss();
                }

                if (rspData != null && rspData.getCode() == 0) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

            }
        };
        AsyncExecutor.executeOnPool(1, task, new Void[0]);
    }

    //举报用户
    public static boolean reportUser(long mid, long userId, int type) {
        // Returns false without a request when either id is zero or negative. It also returns
        // false for a missing reply, a nonzero code or an unparseable body, and true only for code
        // 0. Unlike the other calls, it catches the parse exception itself instead of throwing it.
        Log.w("reportUser", "mid:" + mid + "  userId:" + userId + "  type:" + type);
        if (mid <= 0 || userId <= 0) {
            return false;
        }
        MixchatRelation.AccuseUserRequest.Builder reqBuilder = MixchatRelation.AccuseUserRequest.newBuilder();
        reqBuilder.setUid(mid);
        reqBuilder.setPeer(userId);
        reqBuilder.setType(type);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.relation.accuseUser");
        reqData.setData(reqBuilder.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            Log.w("reportUser", "rspData == null");
            return false;
        } else {
            try {
                MixchatRelation.AccuseUserResponse response = MixchatRelation.AccuseUserResponse.parseFrom(rspData.getData());
                if (response == null || response.getCode() != 0) {
                    Log.w("reportUser", "fail:" + (response == null ? "rsp == null" : response.getCode()));
                    return false;
                }
                Log.w("reportUser", "success");
                return true;
            } catch (InvalidProtocolBufferException e) {
                Log.w("reportUser", "Exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The uid parameter is not read; the current account's uuid is sent. A successful report also
     * adds peerUid to the local block list and posts ToggleStateEvent(peerUid, true), the same
     * steps blockUserAsync takes, although no block request is sent here.
     */
    public static void reportUserAsync(Activity context, long uid, long peerUid, int type, final ResultCallback callback) {
        AsyncTask task = new AsyncTask<Void, Void, Boolean>() {

            private LoadingDialog dialog;

            @Override
            protected Boolean doInBackground(Void... params) {
                long myUUid = AccountManager3.getInstance().getUuid();
                try {

                    boolean result = reportUser(myUUid, peerUid, type);
                    if (result) {
                        ContactManager2.addBlockBuddy(peerUid);
                        EventParams.ToggleStateEvent toggleStateEvent = new EventParams.ToggleStateEvent(peerUid, true);
                        EventBus.getDefault().post(toggleStateEvent);
                    }

                    return result;
                } catch (Exception e) {

                }
                // Any exception, including one thrown by the local block update or the event post,
                // turns into a false result.
                return false;
            }

            @Override
            protected void onPreExecute() {
                dialog = LoadingDialog.showLoading(context, null, context.getString(R.string.report));
            }

            @Override
            protected void onPostExecute(Boolean rspData) {
                deliverResult(rspData);
            }

            protected void deliverResult(Boolean rspData) {
                if (dialog != null && dialog.isShowing() && !context.isFinishing()) {
                    dialog.dismiss();
                }

                if (rspData) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }

            }
        };
        AsyncExecutor.executeOnPool(1, task, new Void[0]);
    }

    /**
     * Returns null when no reply packet arrives. Local block state is updated only by the caller,
     * as unblockUserAsync does.
     */
    public static MixchatRelation.UnblockUserResponse unblockUser(long uid, long blockUid) throws InvalidProtocolBufferException {
        MixchatRelation.UnblockUserRequest.Builder builder = MixchatRelation.UnblockUserRequest.newBuilder();
        builder.setUid(uid);
        builder.setBlockUid(blockUid);

        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.unblockUser");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);

        if (rsp == null) {
            return null;
        } else {
            return MixchatRelation.UnblockUserResponse.parseFrom(rsp.getData());
        }
    }


    /**
     * Builds the body with the GetContactListRequest message (uid and count 1000), sends it under
     * the getBlockingList command and parses the reply as GetBlockingListResponse.
     */
    public static MixchatRelation.GetBlockingListResponse getBlockingList(long uid) throws InvalidProtocolBufferException {
        MixchatRelation.GetContactListRequest.Builder builder = MixchatRelation.GetContactListRequest.newBuilder();
        builder.setUid(uid);
        builder.setCount(1000);

        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.getBlockingList");
        data.setData(builder.build().toByteArray());

        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
        if (rsp == null) {
            return null;
        } else {
            return MixchatRelation.GetBlockingListResponse.parseFrom(rsp.getData());
        }
    }

    /**
     * firstname and lastname are set unconditionally, and protobuf builders throw
     * NullPointerException on null strings, so both must be non-null. This differs from
     * addContact, which skips empty names.
     */
    public static MixchatRelation.RemarkContactResponse remarkContact(long uid, long contact, String firstname, String lastname) throws InvalidProtocolBufferException {
        MixchatRelation.RemarkContactRequest.Builder builder = MixchatRelation.RemarkContactRequest.newBuilder();
        builder.setUid(uid);
        builder.setContact(contact);
        builder.setFirstname(firstname);
        builder.setLastname(lastname);

        PacketData data = new PacketData();
        data.setCommand("mixchat.relation.remarkContact");
        data.setData(builder.build().toByteArray());
        PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
        if (rsp == null) {
            return null;
        } else {
            return MixchatRelation.RemarkContactResponse.parseFrom(rsp.getData());
        }
    }
}
