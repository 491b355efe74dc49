/*
 * Wraps the sticker service's request and reply calls and turns the sticker protobuf messages into
 * the app's AnimeInfo and AnimeItem models. Each network method follows the same path: it builds a
 * request carrying the account's uuid, wraps it in a PacketData under a command string, waits on
 * MiLinkClientAdapter.sendSync, parses the reply and checks its return code. On a missing reply, a
 * non-zero code or a caught parse error, the method logs and returns null, false or a negative
 * code instead of throwing. toAnimeInfo and toAnimeItem do the conversion and also read local
 * package and repository state. The async wrappers run these blocking calls on AsyncExecutor's
 * pool and hand results back through AsyncTask or UploadCallback.
 */
package com.cyvabex.im.sticker;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.bean.GroupInfoDetail;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.proto.MixchatStickerC2S.LANG;
import com.cyvabex.im.proto.MixchatStickerC2S.Sticker;
import com.cyvabex.im.proto.MixchatStickerC2S.StickerGroup;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo.AnimeItem;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeDetailActivity;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 表情数据接口类
 **/
public class StickerYplayUtils {

    /**
     * 获取表情商店的数据列表
     * mixchat.sticker.GetOnlineGroupList
     *
     * @return List<AnimeInfo>
     */
    public static List<AnimeInfo> getStoreGroupList() {
        // The store request carries the account's uuid, its language enum and a country resolved
        // from the account's region and phone number. resolveCountry may return null, and each use
        // below guards for that.
        long uin = AccountManager3.getInstance().getUuid();
        LANG lang = getCurrentLang();
        CountryInfo country = CountryCodes.resolveCountry(AccountManager3.getInstance().getRegion(), AccountManager3.getInstance().getPhoneNumber());

        FriendiumLog.warn("StickerYplayUtils   getStoreGroupList   lang:" + lang + "   uin:" + uin + "   CountryCode:" + (country == null ? "null" : country.iso));
        MixchatStickerC2S.GetOnlineStickerGroupListReq.Builder req = MixchatStickerC2S.GetOnlineStickerGroupListReq.newBuilder();
        req.setUin(uin);
        req.setLang(lang);
        // If no country can be resolved, "US" is sent, so the request always carries a country
        // code.
        req.setCountryCode(country == null ? "US" : country.iso);
        // Asks for up to 999 groups in one call. This method makes no follow-up request for more.
        req.setLimit(999);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.GetOnlineGroupList");
        packet.setData(req.build().toByteArray());

        // sendSync blocks until the reply arrives. A null result covers the case where no reply
        // came back at all.
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getStoreGroupList   fail : rspData = null");
            return null;
        }

        try {
            MixchatStickerC2S.GetOnlineStickerGroupListRsp rsp = MixchatStickerC2S.GetOnlineStickerGroupListRsp.parseFrom(rspData.getData());
            // A successful code with an empty group list counts as failure here and returns null.
            // getMyGroupList and getDownloadList handle that case differently: they return an
            // empty list, so only they let a caller tell "no groups" apart from "request failed".
            if (rsp != null && rsp.getRetCode() == 0 && rsp.getStickerGroupList() != null
                    && !rsp.getStickerGroupList().isEmpty()) {
                List<AnimeInfo> animeInfoList = new ArrayList<>();
                for (StickerGroup item : rsp.getStickerGroupList()) {
                    // toAnimeInfo returns null only for a null group, so this check just keeps
                    // nulls out of the result.
                    AnimeInfo animeInfo = toAnimeInfo(item);
                    if (animeInfo != null) {
                        animeInfoList.add(animeInfo);
                    }
                }
                FriendiumLog.debug("StickerYplayUtils   getStoreGroupList   success  rsp " + rsp.toString());
                return animeInfoList;
            }
            else {
                // For the empty-list case this logs a return code of 0, because the code was fine
                // and only the list was empty.
                FriendiumLog.error("StickerYplayUtils   getStoreGroupList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
                return null;
            }
        }
        catch (Exception e) {
            // Any exception, including a malformed protobuf, is logged and mapped to null rather
            // than passed to the caller.
            FriendiumLog.error("StickerYplayUtils   getStoreGroupList   fail : Exception " + e.getMessage());
            return null;
        }
    }

    /**
     * 上报下载
     * @param groupId 组id
     */
    public static boolean uploadDownloadRecord(long groupId) {
        // Uses the same uuid, language and country resolution as getStoreGroupList, so the
        // download record is tagged with the account's current locale.
        long uin = AccountManager3.getInstance().getUuid();
        LANG lang = getCurrentLang();
        CountryInfo country = CountryCodes.resolveCountry(
                AccountManager3.getInstance().getRegion(),
                AccountManager3.getInstance().getPhoneNumber());

        FriendiumLog.warn("StickerYplayUtils   uploadDownloadReq   groupId:" + groupId + "   uin:" + uin
        + " , lang = " + lang + " , country = " + (country == null ? "null" : country.iso));
        MixchatStickerC2S.AddStickerGroupDownloadHistoryReq.Builder req =
                MixchatStickerC2S.AddStickerGroupDownloadHistoryReq.newBuilder();
        req.setUin(uin);
        req.setGroupId(groupId);
        req.setLang(lang);
        // Same "US" fallback as the store request when the country cannot be resolved.
        req.setCountryCode(country == null ? "US" : country.iso);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.uploadGroupDownloadRecord");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   uploadDownloadReq   fail : rspData = null");
            return false;
        }

        try {
            MixchatStickerC2S.AddStickerGroupDownloadHistoryRsp rsp = MixchatStickerC2S.AddStickerGroupDownloadHistoryRsp.parseFrom(rspData.getData());
            // Returns true only when the reply parses and carries return code 0. Every other path
            // falls through to the final false.
            if (rsp != null && rsp.getRetCode() == 0) {
                return true;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   uploadDownloadReq   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   uploadDownloadReq   fail : Exception " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs uploadDownloadRecord on the executor pool. AsyncTask delivers the boolean to
     * onPostExecute on the main thread, and from there it goes to onUploaded. That body is empty,
     * so this method gives its caller no outcome; callers that need it call uploadDownloadRecord
     * directly from a background thread.
     */
    public static void uploadDownloadRecordAsync(long groupId) {
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // groupId is captured from the enclosing call, so each task reports the id it was
                // created with.
                return uploadDownloadRecord(groupId);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onUploaded(result);
            }

            protected void onUploaded(Boolean result) {

            }
        }, new Void[0]);
    }

    /**
     * 获取"我的"列表
     * mixchat.sticker.getMyGroupList
     *
     * @return List<AnimeInfo>
     */
    public static List<AnimeInfo> getMyGroupList() {
        // Only the uin is sent for this list; it carries no language or country, unlike the store
        // and download-record requests.
        long uin = AccountManager3.getInstance().getUuid();

        FriendiumLog.warn("StickerYplayUtils   getMyGroupList  uin:" + uin);
        MixchatStickerC2S.GetMyStickerGroupListReq.Builder req = MixchatStickerC2S.GetMyStickerGroupListReq.newBuilder();
        req.setUin(uin);


        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.getMyGroupList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getMyGroupList   fail : rspData = null");
            return null;
        }

        try {
            MixchatStickerC2S.GetMyStickerGroupListRsp rsp = MixchatStickerC2S.GetMyStickerGroupListRsp.parseFrom(rspData.getData());

            // With code 0 the method returns a list even when the server sent no groups. That
            // empty list means "none", while null means the request failed.
            if (rsp != null && rsp.getRetCode() == 0) {
                List<AnimeInfo> animeInfoList = new ArrayList<>();
                for (StickerGroup group : rsp.getStickerGroupList()) {
                    AnimeInfo animeInfo = toAnimeInfo(group);
                    if (animeInfo != null) {
                        animeInfoList.add(animeInfo);
                        // Logs each converted group id, so the server's ordering can be checked in
                        // the log.
                        FriendiumLog.warn("getMyGroupList  id = " + animeInfo.getId());
                    }
                }
                return animeInfoList;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   getMyGroupList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
                return null;
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   getMyGroupList   fail : Exception " + e.getMessage());
            return null;
        }
    }

    /**
     * 获取已下载的数据列表
     * mixchat.sticker.getGroupDownloadHistory
     *
     * @return List<AnimeInfo>
     */
    public static List<AnimeInfo> getDownloadList() {
        long uin = AccountManager3.getInstance().getUuid();
        FriendiumLog.warn("StickerYplayUtils   getDownloadList  uin:" + uin);
        MixchatStickerC2S.GetStickerGroupDownloadHistoryReq.Builder req = MixchatStickerC2S.GetStickerGroupDownloadHistoryReq.newBuilder();
        req.setUin(uin);
        // Asks for up to 999 download-history groups in one call.
        req.setLimit(999);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.getGroupDownloadHistory");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getDownloadList   fail : rspData = null");
            return null;
        }

        try {
            // The reply is parsed as GetDownloadStickerHistoryRsp, which is the reply type paired
            // with this request's command.
            MixchatStickerC2S.GetDownloadStickerHistoryRsp rsp = MixchatStickerC2S.GetDownloadStickerHistoryRsp.parseFrom(rspData.getData());

            if (rsp != null && rsp.getRetCode() == 0) {
                List<AnimeInfo> animeInfoList = new ArrayList<>();
                for (StickerGroup group : rsp.getStickerGroupList()) {
                    AnimeInfo animeInfo = toAnimeInfo(group);
                    if (animeInfo != null) {
                        animeInfoList.add(animeInfo);
                    }
                }
                // 按下载时间从新到旧排序
                if (animeInfoList.size() > 1) {
                    // Bubble sort in place. Each pass swaps a neighbour pair when the later one
                    // has the larger downloadTime, which sinks the smallest remaining time to slot
                    // size-i-1. Example: times [5, 9, 7]. Pass 0 swaps 5 and 9, giving [9, 5, 7],
                    // then swaps 5 and 7, giving [9, 7, 5]. Pass 1 makes no swap. Equal times are
                    // never swapped, so ties keep the server's order.
                    int size = animeInfoList.size();
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < size - i - 1; j++) {
                            if (animeInfoList.get(j+1).getDownloadTime() > animeInfoList.get(j).getDownloadTime()) {
                                AnimeInfo info = animeInfoList.get(j);
                                animeInfoList.set(j, animeInfoList.get(j + 1));
                                animeInfoList.set(j + 1, info);
                            }
                        }
                    }
                }
                return animeInfoList;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   getDownloadList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
                return null;
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   getDownloadList   fail : Exception " + e.getMessage());
            return null;
        }
    }

    /**
     * 更新我的列表
     * mixchat.sticker.updateMyMyGroupList
     * @param groupIdList 组id
     * @return true：成功。 false：失败
     */
    public static boolean updateMyList(List<Long> groupIdList) {
        // A null list is rejected before any network call. An empty list is not rejected and is
        // sent as a request with no group ids.
        if (groupIdList == null) {
            return false;
        }
        long uin = AccountManager3.getInstance().getUuid();

        FriendiumLog.warn("StickerYplayUtils   updateMyList   groupIds:" + Arrays.toString(groupIdList.toArray()) + "   uin:" + uin);
        MixchatStickerC2S.UpdateMyStickerGroupListReq.Builder req = MixchatStickerC2S.UpdateMyStickerGroupListReq.newBuilder();
        req.setUin(uin);
        // The ids are added in list order, and duplicates are sent exactly as given.
        req.addAllGroupId(groupIdList);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.updateMyMyGroupList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   updateMyList   fail : rspData = null");
            return false;
        }

        try {
            MixchatStickerC2S.UpdateMyStickerGroupListRsp rsp = MixchatStickerC2S.UpdateMyStickerGroupListRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                return true;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   updateMyList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   updateMyList   fail : Exception " + e.getMessage());
        }
        return false;
    }

    /**
     * 移除表情组，不会删除客户端本地的，只能从服务器移除
     * mixchat.sticker.deleteMyGroupList
     * @param groupIdList 组id
     */
    public static boolean removeMyGroups(List<Long> groupIdList) {
        // A null list returns false with no request sent. The server-side removal leaves any
        // locally stored sticker files untouched.
        if (groupIdList == null) {
            return false;
        }
        long uin = AccountManager3.getInstance().getUuid();
        MixchatStickerC2S.DeleteMyStickerGroupListReq.Builder req = MixchatStickerC2S.DeleteMyStickerGroupListReq.newBuilder();
        req.setUin(uin);
        req.addAllGroupId(groupIdList);

        // This call is logged at error level even on the normal path.
        FriendiumLog.error("StickerYplayUtils   removeMyAnime   uin:" + uin + "   idList:" + Arrays.toString(groupIdList.toArray()));

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.deleteMyGroupList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   removeMyAnime   fail : rspData == null");
            return false;
        }

        try {
            MixchatStickerC2S.DeleteMyStickerGroupListRsp rsp = MixchatStickerC2S.DeleteMyStickerGroupListRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.debug("removeMyAnime  success");
                return true;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   removeMyAnime   fail :" + (rsp == null ? "rsp == null" : rsp.getRetCode()));
            }
        }
        catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("StickerYplayUtils   removeMyAnime   fail : Exception:" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取收藏表情列表
     * mixchat.sticker.getMyFavoriteList
     *
     * @return List<AnimeItem>
     */
    public static List<AnimeInfo.AnimeItem> getCollectionList() {
        long uin = AccountManager3.getInstance().getUuid();
        FriendiumLog.warn("StickerYplayUtils   getCollectionList  uin:" + uin);

        // Fetches the account's favourite stickers as a flat list of items rather than groups.
        MixchatStickerC2S.GetMyFavoriteStickerListReq.Builder req = MixchatStickerC2S.GetMyFavoriteStickerListReq.newBuilder();
        req.setUin(uin);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.getMyFavoriteList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getCollectionList   fail : rspData = null");
            return null;
        }

        try {
            MixchatStickerC2S.GetMyFavoriteStickerListRsp rsp =
                    MixchatStickerC2S.GetMyFavoriteStickerListRsp.parseFrom(rspData.getData());

            if (rsp != null && rsp.getRetCode() == 0) {
                List<AnimeInfo.AnimeItem> animeInfoList = new ArrayList<>();
                // Each Sticker goes through toAnimeItem, which gives stickers with a non-zero src,
                // or with no id, a non-positive local id.
                for (MixchatStickerC2S.Sticker group : rsp.getStickerList()) {
                    AnimeInfo.AnimeItem animeInfo = toAnimeItem(group);
                    if (animeInfo != null) {
                        animeInfoList.add(animeInfo);
                    }
                }
                // A success is logged at error level together with the item count.
                FriendiumLog.error("StickerYplayUtils   getCollectionList   success : animeInfoList = " + animeInfoList.size());
                return animeInfoList;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   getCollectionList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
                return null;
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   getCollectionList   fail : Exception " + e.getMessage());
            return null;
        }
    }

    public static boolean updateMyCollectionList(List<AnimeInfo.AnimeItem> animeItems) {
        // Only null is rejected, despite the wording of the log. An empty list is sent as a
        // request with no stickers.
        if (animeItems == null) {
            FriendiumLog.error("StickerYplayUtils   updateMyCollectionList   fail : animeItems  isEmpty");
            return false;
        }
        long uin = AccountManager3.getInstance().getUuid();
        MixchatStickerC2S.UpdateMyFavoriteStickerListReq.Builder req = MixchatStickerC2S.UpdateMyFavoriteStickerListReq.newBuilder();
        req.setUin(uin);
        // Maps each item back onto Sticker fields, reversing toAnimeItem: gifUrl becomes
        // thumbnailUrl, url becomes stickerUrl and height becomes length. The local ids are sent
        // as they are, including any that toAnimeItem negated.
        for (AnimeInfo.AnimeItem item : animeItems) {
            MixchatStickerC2S.Sticker.Builder sticker = MixchatStickerC2S.Sticker.newBuilder();
            sticker.setStickerId(item.getId());
            sticker.setStickerUrl(item.getUrl());
            sticker.setThumbnailUrl(item.getGifUrl());
            sticker.setWidth(item.getWidth());
            sticker.setLength(item.getHeight());
            sticker.setType(item.getType());
            // The (int) cast keeps only the low 32 bits of the long size, so a size above
            // 2,147,483,647 would arrive as a different, possibly negative, value.
            sticker.setSize((int) item.getSize());
            sticker.setSrc(item.getSrc());
            req.addSticker(sticker);
        }

        FriendiumLog.error("StickerYplayUtils   updateMyCollectionList   req = " + req.toString());
        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.updateMyFavoriteList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   updateMyCollectionList   fail : rspData = null");
            return false;
        }

        try {
            MixchatStickerC2S.UpdateMyFavoriteStickerListRsp rsp = MixchatStickerC2S.UpdateMyFavoriteStickerListRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                return true;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   updateMyCollectionList   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   updateMyCollectionList   fail : Exception " + e.getMessage());
        }
        return false;
    }

    /**
     * 添加收藏
     * mixchat.sticker.addMyFavoriteList
     *
     * @param addItem AnimeItem
     */
    public static int addCollect(AnimeItem addItem) {
        // Returns 0 on success and -1 when there is no reply, the reply is null or it fails to
        // parse. Any other value is the server's non-zero return code. addItem must not be null,
        // because its getters are called right away. addCollectAndCache checks for null first, and
        // addCollectAsync always passes an item it has just built.
        long uin = AccountManager3.getInstance().getUuid();

        MixchatStickerC2S.AddMyFavoriteStickerReq.Builder req = MixchatStickerC2S.AddMyFavoriteStickerReq.newBuilder();
        req.setUin(uin);
        // The sticker fields are filled with the same mapping as updateMyCollectionList, so a
        // favourite added here matches one sent in a full-list update.
        MixchatStickerC2S.Sticker.Builder sticker = MixchatStickerC2S.Sticker.newBuilder();
        sticker.setStickerId(addItem.getId());
        sticker.setStickerUrl(addItem.getUrl());
        sticker.setSize((int) addItem.getSize());
        sticker.setThumbnailUrl(addItem.getGifUrl());
        sticker.setWidth(addItem.getWidth());
        sticker.setLength(addItem.getHeight());
        sticker.setType(addItem.getType());
        sticker.setSrc(addItem.getSrc());
        req.addSticker(sticker);

        FriendiumLog.error("StickerYplayUtils   addCollect   uin:" + uin + "   itemId:" + addItem.toString());
        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.addMyFavoriteList");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   addCollect   fail : rspData == null");
            return -1;
        }

        try {
            MixchatStickerC2S.AddMyFavoriteStickerRsp rsp = MixchatStickerC2S.AddMyFavoriteStickerRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.warn("StickerYplayUtils   addCollect   success");
                return 0;
            }
            else {
                FriendiumLog.error("StickerYplayUtils   addCollect   fail :" + (rsp == null ? "rsp == null" : rsp.getRetCode()));
                // Returns the server's code itself, so callers can react to specific refusal codes
                // instead of a bare failure.
                return rsp == null ? -1 : rsp.getRetCode();
            }

        }
        catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("StickerYplayUtils   addCollect   fail : Exception:" + e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Adds a favourite on the server and then mirrors it locally. First it refetches the whole
     * favourites list and saves it to AnimeItemRepository. Then it makes sure both image files
     * exist on disk, taking them from Fresco's cache when it can and downloading them otherwise.
     * It returns addCollect's code: 0, -1 or the server's code.
     */
    public static int addCollectAndCache(AnimeItem addItem) {
        if (addItem == null) {
            return -1;
        }
        int result = addCollect(addItem);
        if (result == 0) {
            // After a successful add the list is refetched, so the local store matches the
            // server's list rather than only gaining the new item.
            List<AnimeItem> collectedItemList = getCollectionList();
            if (collectedItemList == null) {
                collectedItemList = new ArrayList<>();
            }
            // If the refetch fails (null) or comes back empty, only addItem is saved, with false
            // as the second argument. A non-empty server list is saved with true.
            if (collectedItemList.isEmpty()) {
                collectedItemList.add(addItem);
                AnimeItemRepository.getInstance().saveItems(collectedItemList, false);
            }
            else {
                AnimeItemRepository.getInstance().saveItems(collectedItemList, true);
            }
            //保存到本地...
            String pngFilePath = AnimeUtils.getItemPngPath(0L, addItem);
            String gifFilePath = AnimeUtils.getItemGifPath(0L, addItem);
            File pngFile = new File(pngFilePath);
            File gifFile = new File(gifFilePath);

            // The file at the png path is filled from the item's gifUrl, and the file at the gif
            // path from its url. A file that already exists with non-zero length is kept; a
            // missing or zero-length file is filled again.
            if (!pngFile.exists() || pngFile.length() == 0) {
                // If Fresco already has the image on disk, that cached copy is used and no
                // download happens. A failed copy is only printed, and this method does not retry
                // it.
                File temp = FrescoUtils.getCachedFile(addItem.getGifUrl());
                if (temp != null && temp.exists()) {
                    try {
                        IOUtils.copyFile(temp, pngFile);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    DownloadUtils.downloadFile(addItem.getGifUrl(), pngFile);
                }
            }
            if (!gifFile.exists() || gifFile.length() == 0) {
                File temp = FrescoUtils.getCachedFile(addItem.getUrl());
                if (temp != null && temp.exists()) {
                    try {
                        IOUtils.copyFile(temp, gifFile);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    DownloadUtils.downloadFile(addItem.getUrl(), gifFile);
                }
            }
        }

        // This check runs whether or not addCollect succeeded. When the item is not on disk under
        // group 0L and the host is online, it asks StickerDownloadManager to refetch the sticker
        // lists.
        if (!AnimemojiManager.isItemDownloaded(0L, addItem) && HostResolver.isOnline()) {
            StickerDownloadManager.getInstance().fetchStickerLists();
        }
        return result;
    }

    /**
     * Uploads a local image, then adds the uploaded URL as a favourite sticker, reporting each
     * stage to UploadCallback. An empty path returns at once and the callback is never called. The
     * size is read here on the calling thread; File.length gives 0 for a missing file.
     */
    public static void addCollectAsync(String filePath, int width, int height, int sticker_type, UploadCallback callback) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        long size = file.length();
        FriendiumLog.warn("addCollect  addCollectAsyn size = " + size + " , path = " + filePath);
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread, so onStart fires there before any upload
                // work begins.
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                // The current time in milliseconds is used as the upload id, so two uploads
                // started in the same millisecond would share an id.
                long id = System.currentTimeMillis();
                // Every call into UploadCallback from the upload's callbacks goes through
                // AppEnv.getHandler().post. The receiver therefore gets them on that handler's
                // thread, not on the thread the upload calls back on.
                UploadManager.uploadImage(id, filePath, true, new TransferTask() {
                    @Override
                    public void start() {
                        // The start callback is handled like a failure: it logs that the image
                        // upload failed and posts onResult(-1).
                        FriendiumLog.warn("addCollect  上传表情图片失败");
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(-1);
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(long id, long current, float percent) {
                        // Each progress update is logged and then passed to the callback, but only
                        // if a callback was given.
                        FriendiumLog.warn("setProgressTest onUploaded percent = " + percent);
                        if (callback != null) {
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(id, current, percent);
                                }
                            });
                        }
                    }

                    @Override
                    public void pause() {
                        // The pause callback is handled like a cancel: it posts onResult(-1).
                        FriendiumLog.warn("addCollect  上传表情图片onCancel");
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(-1);
                                }
                            }
                        });
                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void onComplete(String downloadUrl, String extension) {

                        // First posts a full progress value of 1.0f, and only then starts the
                        // collect request, so the progress display completes before the network
                        // round trip.
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onProgress(0, 0, 1.0f);
                                }
                            }
                        });
                        AnimeInfo.AnimeItem addItem = new AnimeInfo.AnimeItem();
                        // The id is the negated absolute hash of the download URL. When the server
                        // later returns this sticker with that id and a non-zero src, toAnimeItem
                        // computes -abs of the same value and gets the same id back.
                        addItem.setId(-Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(downloadUrl)));
                        String url = downloadUrl;
                        addItem.setUrl(url);
                        // The thumbnail URL comes from AppUtils.toImageUrl applied to the uploaded
                        // URL.
                        addItem.setGifUrl(AppUtils.toImageUrl(url, 0));
                        addItem.setSize(size);
                        addItem.setWidth(width);
                        addItem.setHeight(height);
                        addItem.setType(sticker_type);
                        // A src of 1 is a non-zero src, which makes toAnimeItem keep this
                        // sticker's id negative when it comes back from the server.
                        addItem.setSrc(1);

                        // addCollect blocks on the network here, on whatever thread the upload's
                        // onComplete runs on.
                        int result = addCollect(addItem);
                        if (result == 0) {
                            //保存到本地...
                            List<AnimeItem> collectedItemList = getCollectionList();
                            if (collectedItemList == null) {
                                collectedItemList = new ArrayList<>();
                            }
                            if (collectedItemList.isEmpty()) {
                                collectedItemList.add(addItem);
                                AnimeItemRepository.getInstance().saveItems(collectedItemList, false);
                            }
                            else {
                                AnimeItemRepository.getInstance().saveItems(collectedItemList, true);
                            }

                            String pngFilePath = AnimeUtils.getItemPngPath(0L, addItem);
                            String gifFilePath = AnimeUtils.getItemGifPath(0L, addItem);
                            File pngFile = new File(pngFilePath);
                            File gifFile = new File(gifFilePath);

                            if (!pngFile.exists() || pngFile.length() == 0) {
                                File temp = FrescoUtils.getCachedFile(addItem.getGifUrl());
                                if (temp != null && temp.exists()) {
                                    try {
                                        IOUtils.copyFile(temp, pngFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    DownloadUtils.downloadFile(addItem.getGifUrl(), pngFile);
                                }
                            }
                            if (!gifFile.exists() || gifFile.length() == 0) {
                                try {
                                    // The gif path is filled from the original local file instead
                                    // of Fresco's cache or a download, because that file is the
                                    // image that was just uploaded.
                                    IOUtils.copyFile(file, gifFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The result is posted only after the local caching above, so a receiver
                        // that sees 0 finds the item saved in the repository.
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(result);
                                }
                            }
                        });
                        // This event is posted on every completion, whether addCollect succeeded
                        // or not.
                        EventBus.getDefault().post(new EventParams.AnimeSelectEvent(1, -1));
                        if (!AnimemojiManager.isItemDownloaded(0L, addItem) && HostResolver.isOnline()) {
                            StickerDownloadManager.getInstance().fetchStickerLists();
                        }

                    }
                });
                // This value only goes to the empty finish hook. The real outcome reaches the
                // caller through UploadCallback.onResult.
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                finish(result);
            }

            protected void finish(Integer result) {

            }
        }, new Void[0]);
    }

    /**
     * 获取背景图
     * mixchat.sticker.GetOnlineBackground
     *
     * @return List<GroupInfoDetail>
     */
    public static List<GroupInfoDetail> getWallpaperList() {
        // Fetches chat background images and packs each one into a GroupInfoDetail: the background
        // id goes into updateTime, the image url into notice and the thumbnail into title. Readers
        // of this list must read those fields.
        FriendiumLog.warn("StickerYplayUtils   getWallpaperList start");

        MixchatStickerC2S.GetOnlineBackgroundReq.Builder req = MixchatStickerC2S.GetOnlineBackgroundReq.newBuilder();
        req.setUid(AccountManager3.getInstance().getUuid());

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.GetOnlineBackground");
        packet.setData(req.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getWallpaperList fail, rspData = null");
            return null;
        }

        try {
            MixchatStickerC2S.GetOnlineBackgroundRsp rsp = MixchatStickerC2S.GetOnlineBackgroundRsp.parseFrom(rspData.getData());
            // This reply reports its status through getRet, not the getRetCode used by the sticker
            // replies.
            if (rsp != null && rsp.getRet() == 0) {
                List<MixchatStickerC2S.Background> datas = rsp.getBackgroundList();
                // A successful reply with no backgrounds falls through to the final return null,
                // so the caller sees it the same as a failure.
                if (datas != null && !datas.isEmpty()) {
                    List<GroupInfoDetail> wallpapers = new ArrayList<>();
                    for (MixchatStickerC2S.Background background : datas) {
                        GroupInfoDetail wallpaper = new GroupInfoDetail();
                        wallpaper.setUpdateTime(background.getId());
                        wallpaper.setNotice(background.getUrl());
                        wallpaper.setTitle(background.getThumbnail());
                        wallpapers.add(wallpaper);
                    }
                    FriendiumLog.error("StickerYplayUtils   getWallpaperList success, datas = " + datas.size());
                    return wallpapers;
                }
            }
            else {
                FriendiumLog.error("StickerYplayUtils   getWallpaperList fail, rsp = " + (rsp == null ? "null" : rsp.getRet()));

            }
        }
        catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            FriendiumLog.error("StickerYplayUtils   getWallpaperList Exception = " + e.getMessage());
            return null;
        }
        return null;

    }

    /**
     * Receives the stages of addCollectAsync. onStart runs on the main thread before work begins.
     * onProgress and onResult are posted through AppEnv's handler. onResult gets -1 from the start
     * or pause upload callbacks, or addCollect's code after the upload completes.
     */
    public interface UploadCallback {
        void onStart();

        void onResult(int result);

        void onProgress(long id, long current, float percent);
    }

    /**
     * Picks the first matching prefix of the app language, and the order matters. Because "zh-TW"
     * is tested before "zh", "zh-TW" maps to zh_tw, while "zh-CN" maps to zh. "pt-BR" maps to pt.
     * An empty string or an unlisted language such as "ja" stays en. startsWith is case-sensitive,
     * so "zh-tw" would map to zh.
     */
    public static MixchatStickerC2S.LANG getCurrentLang() {
        String language = LocaleUtils.getLanguageOrDefault(AppEnv.getAppContext());
        LANG lang = LANG.en;
        if (!TextUtils.isEmpty(language)) {
            if (language.startsWith("zh-TW")) {
                lang = LANG.zh_tw;
            } else if (language.startsWith("zh")) {
                lang = LANG.zh;
            } else if (language.startsWith("ar")) {
                lang = LANG.ar;
            } else if (language.startsWith("es")) {
                lang = LANG.es;
            } else if (language.startsWith("fr")) {
                lang = LANG.fr;
            } else if (language.startsWith("pt")) {
                lang = LANG.pt;
            } else if (language.startsWith("de")) {
                lang = LANG.de;
            } else if (language.startsWith("nl")) {
                lang = LANG.nl;
            } else if (language.startsWith("sv")) {
                lang = LANG.sv;
            } else if (language.startsWith("fa")) {
                lang = LANG.fa;
            } else if (language.startsWith("am")) {
                lang = LANG.am;
            } else if (language.startsWith("my")) {
                lang = LANG.my;
            } else if (language.startsWith("da")) {
                lang = LANG.da;
            } else if (language.startsWith("fi")) {
                lang = LANG.fi;
            } else if (language.startsWith("it")) {
                lang = LANG.it;
            } else if (language.startsWith("no")) {
                lang = LANG.no;
            } else if (language.startsWith("ru")) {
                lang = LANG.ru;
            } else if (language.startsWith("uk")) {
                lang = LANG.uk;
            } else if (language.startsWith("hi")) {
                lang = LANG.hi;
            }
        }
        return lang;

    }

    /**
     * Builds the local id from three cases. Example: stickerId 42 with src 0 gives 42. stickerId
     * 42 with src 1 gives -42, and -42 with src 1 also gives -42. A missing or zero id gives the
     * negated absolute hash of the sticker URL. So any non-zero src, and any sticker without an
     * id, ends up with a non-positive id.
     */
    public static AnimeItem toAnimeItem(Sticker sticker) {
        if (sticker == null) {
            return null;
        }
        AnimeInfo.AnimeItem animeItem = new AnimeInfo.AnimeItem();

        if (sticker.hasStickerId() && sticker.getStickerId() != 0) {
            if (sticker.getSrc() == 0) {
                animeItem.setId(sticker.getStickerId());
            } else {
                animeItem.setId(-Math.abs(sticker.getStickerId()));
            }
        } else {
            animeItem.setId(-Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(sticker.getStickerUrl())));
        }

        // The mapping here is the reverse of the request builders: thumbnailUrl becomes gifUrl,
        // stickerUrl becomes url and length becomes height.
        animeItem.setGifUrl(sticker.getThumbnailUrl());
        animeItem.setUrl(sticker.getStickerUrl());
        animeItem.setSize(sticker.getSize());
        animeItem.setWidth(sticker.getWidth());
        animeItem.setHeight(sticker.getLength());
        animeItem.setType(sticker.getType());
        animeItem.setSrc(sticker.getSrc());
        return animeItem;
    }

    /**
     * Converts one server group. It keeps one name per language number and converts each sticker
     * with toAnimeItem. It then adds local state: localStatus is 2 when AnimemojiManager reports
     * the package COMPLETE and 1 otherwise, and collected is true when AnimeInfoRepository already
     * holds this group id. count is the number of stickers that converted. The list methods call
     * this for every group they return.
     */
    public static AnimeInfo toAnimeInfo(StickerGroup groupInfo) {
        if (groupInfo == null) {
            return null;
        }

        AnimeInfo animeInfo = new AnimeInfo(groupInfo.getGroupId());
        List<MixchatStickerC2S.StickerGroupDesc> stickerGroupDescList = groupInfo.getStickerGroupDescList();
        List<AnimeInfo.AnimeName> names = new ArrayList<>();
        for (MixchatStickerC2S.StickerGroupDesc stickerGroupDesc : stickerGroupDescList) {
            AnimeInfo.AnimeName name = new AnimeInfo.AnimeName();
            name.setLang(stickerGroupDesc.getLang().getNumber());
            name.setName(stickerGroupDesc.getDesc());
            names.add(name);
        }
        animeInfo.setNames(names);

        List<Sticker> stickerList = groupInfo.getStickerList();
        List<AnimeInfo.AnimeItem> items = new ArrayList<>();
        for (Sticker info : stickerList) {
            AnimeInfo.AnimeItem animeItem = toAnimeItem(info);
            if (animeItem != null) {
                items.add(animeItem);
            }
        }
        animeInfo.setItems(items);
        animeInfo.setDownloadUrl(groupInfo.getDownloadUrl());
        animeInfo.setBannerUrl(groupInfo.getBannerUrl());
        animeInfo.setCoverUrl(groupInfo.getCoverUrl());
        animeInfo.setChatIconUrl(groupInfo.getChatIconUrl());
        animeInfo.setMd5(groupInfo.getMd5());
        animeInfo.setSize(groupInfo.getSize());
        animeInfo.setStatus(groupInfo.getStatus());
        animeInfo.setOnlineTime(groupInfo.getOnlineTime());
        animeInfo.setDownloadTime(groupInfo.getDownloadTime());
        // An unset author comes back from protobuf as a default message, so the name is empty
        // rather than null.
        animeInfo.setAuthorName(groupInfo.getAuthor().getName());
        if (AnimemojiManager.getPackageState(AppEnv.getAppContext(), groupInfo.getGroupId()) == AnimemojiManager.PackageState.COMPLETE) {
            animeInfo.setLocalStatus(2);
        }
        else {
            animeInfo.setLocalStatus(1);
        }
        if (AnimeInfoRepository.getInstance().getGroupInfo(groupInfo.getGroupId()) != null) {
            animeInfo.setCollected(true);
        }
        else {
            animeInfo.setCollected(false);
        }
        animeInfo.setCount(items.size());
        return animeInfo;

    }

    /**
     * Returns the name whose language matches getCurrentLang. If there is none, it returns the
     * name whose language number is 0, and if neither exists, "". When several names share a
     * language, the last one in the list wins, because the loop never breaks.
     */
    public static String getGroupName(AnimeInfo animeInfo) {
        if (animeInfo == null) {
            return "";
        }
        String name = "";
        String enName = "";
        List<AnimeInfo.AnimeName> nameList = animeInfo.getNames();
        if (nameList == null) {
            return name;
        }
        for (AnimeInfo.AnimeName mAnimeName : nameList) {
            if (mAnimeName.getLang() == getCurrentLang().getNumber()) {
                name = mAnimeName.getName();
            }
            if (mAnimeName.getLang() == 0) {
                enName = mAnimeName.getName();
            }
        }
        return TextUtils.isEmpty(name) ? enName : name;
    }

    /**
     * Shows a loading dialog, fetches the group detail on the pool, then opens AnimeDetailActivity
     * with the group under the "anime" extra. A null result instead shows one of two toasts,
     * chosen by whether HostResolver reports the host online.
     */
    public static void showAnimeDetail(final Activity activity, long groupId) {
        AsyncTask<Void, Void, AnimeInfo> loadTask = new AsyncTask<Void, Void, AnimeInfo>() {

            private LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is created in onPreExecute, on the main thread, before the background
                // fetch starts.
                loadingDialog = LoadingDialog.showLoading(activity, null, activity.getString(R.string.processing));
            }

            @Override
            protected AnimeInfo doInBackground(Void... params) {
                return StickerYplayUtils.getStickerGroupDetail(groupId);
            }

            @Override
            protected void onPostExecute(AnimeInfo result) {
                showResult(result);
            }

            protected void showResult(AnimeInfo result) {
                // Dismisses the dialog only while it is showing and the activity is not finishing,
                // so no dismiss is attempted on a window that is going away.
                if (loadingDialog != null && loadingDialog.isShowing() && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (result != null) {
                    Intent intent = new Intent();
                    intent.putExtra("anime", result);
                    intent.setClass(activity, AnimeDetailActivity.class);
                    // setFlags replaces any existing flags with FLAG_ACTIVITY_CLEAR_TOP, so an
                    // AnimeDetailActivity already in the task is brought to the top and the
                    // activities above it are cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                else {
                    // Both toasts follow a null result. The offline toast applies when
                    // HostResolver reports no network; otherwise the other message covers a reply
                    // that failed or was refused.
                    if (!HostResolver.isOnline()) {
                        ToastUtils.showShortToast(R.string.network_unavailable);
                    }
                    else {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                }
            }
        };
        AsyncExecutor.executeOnPool(1, loadTask, new Void[0]);
    }

    /**
     * Fetches a single group by id and converts it with toAnimeInfo, so the result carries the
     * same local status and collected flags as the list methods. It returns null when there is no
     * reply, a non-zero code or an exception.
     */
    public static AnimeInfo getStickerGroupDetail(long groupId) {
        long uin = AccountManager3.getInstance().getUuid();

        FriendiumLog.warn("StickerYplayUtils   getStickerGroupDetail   groupId:" + groupId + "   uin:" + uin);

        MixchatStickerC2S.GetStickerGroupDetailReq.Builder reqBuilder = MixchatStickerC2S.GetStickerGroupDetailReq.newBuilder();
        reqBuilder.setUin(uin);
        reqBuilder.setGroupId(groupId);

        PacketData packet = new PacketData();
        packet.setCommand("mixchat.sticker.GetGroupDetail");
        packet.setData(reqBuilder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packet);
        if (rspData == null) {
            FriendiumLog.error("StickerYplayUtils   getStickerGroupDetail   fail : rspData = null");
            return null;
        }

        try {
            MixchatStickerC2S.GetStickerGroupDetailRsp rsp = MixchatStickerC2S.GetStickerGroupDetailRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                return toAnimeInfo(rsp.getStickerGroup());
            }
            else {
                FriendiumLog.error("StickerYplayUtils   getStickerGroupDetail   fail :  " + (rsp == null ? "rsp = null" : rsp.getRetCode()));
                return null;
            }
        }
        catch (Exception e) {
            FriendiumLog.error("StickerYplayUtils   getStickerGroupDetail   fail : Exception " + e.getMessage());
            return null;
        }
    }
}
