/*
 * Wraps two blocking group-management requests that are sent as protobuf packets over MiLink.
 * createLiveGroup builds a create request for the current user, stores the group it gets back in
 * the local group database, and returns it. getTagList asks for the group type list in the app's
 * language and turns it into TagBean objects for GroupTagCache. Both return null on a missing
 * response, a non-zero return code or a parse error, and log each outcome.
 */
package com.cyvabex.im.group.ui.creat;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.creat.tag.TagBean;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：creat live room pb 辅助类
 */
public class LiveCreatPbHelper {

    /**
     * 调用网络接口创建群
     */
    public static GroupInfo createLiveGroup(String groupName, String avatar, String bio, int type) {
        long uin = AccountManager3.getInstance().getUuid();

        FriendiumLog.warn("【LiveCreatPbHelper】creatLiveGroup  uin = " + uin + " , name = " + groupName + " , avatar = " + avatar + " , bio = " + bio + " , type = " + type);

        // The user id, type and name are always sent. Avatar and bio are added only when
        // non-empty, so blank values are left out of the request.
        GroupC2S.CreateLiveGroupReq.Builder reqBuild = GroupC2S.CreateLiveGroupReq.newBuilder()
                .setUid(uin)
                .setType(type)
                .setGroupname(groupName);
        if (!TextUtils.isEmpty(avatar)) {
            reqBuild.setAvatar(avatar);
        }
        if (!TextUtils.isEmpty(bio)) {
            reqBuild.setBio(bio);
        }
        PacketData reqPacket = new PacketData();
        // The command string picks the server handler; the request body is the serialized
        // protobuf.
        reqPacket.setCommand("mixchat.groupmanage.createLiveGroup");
        reqPacket.setData(reqBuild.build().toByteArray());

        // A null packet means no response arrived, and it is reported to the caller as null.
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqPacket);
        if (rspData == null) {
            FriendiumLog.error("【LiveCreatPbHelper】creatLiveGroup  rspData = null");
            return null;
        }
        try {
            GroupC2S.CreateLiveGroupRsp rsp = GroupC2S.CreateLiveGroupRsp.parseFrom(rspData.getData());
            // A return code of 0 is the only success case; any other code falls through to the
            // final return null.
            if (rsp != null && rsp.getRetCode() == 0) {
                // 成功,缓存到本地
                GroupInfo gi = GroupUtil.INSTANCE.toGroupInfo(rsp.getInfo());
                // The new group is written to the local database before it is returned, so later
                // group lookups see it.
                GroupDbHelper.INSTANCE.updateGroup(gi);
                FriendiumLog.warn("【LiveCreatPbHelper】creatLiveGroup  success  groupId = " + gi.getGroupId());
                return gi;
            } else {
                // 失败
                FriendiumLog.error("【LiveCreatPbHelper】creatLiveGroup  fail  rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<TagBean> getTagList() {
        long uin = AccountManager3.getInstance().getUuid();

        // The language id is sent so the server returns tag names in the user's locale.
        int language = LocaleUtils.getLanguageId(AppEnv.getAppContext());
        FriendiumLog.warn("【LiveCreatPbHelper】getTagList  uin = " + uin + " , lang = " + language);

        GroupC2S.GetGroupTypeListReq req = GroupC2S.GetGroupTypeListReq.newBuilder()
                .setUid(uin)
                .setLanguage(language)
                .build();

        PacketData reqPacket = new PacketData();
        reqPacket.setCommand("mixchat.groupmanage.getGroupTypeList");
        reqPacket.setData(req.toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqPacket);
        if (rspData == null) {
            FriendiumLog.error("【LiveCreatPbHelper】getTagList  rspData = null");
            return null;
        }
        try {
            GroupC2S.GetGroupTypeListRsp rsp = GroupC2S.GetGroupTypeListRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                // Each GroupTypeInfo becomes one TagBean: its type becomes typeId and its type
                // flag becomes tagName.
                List<GroupC2S.GroupTypeInfo> infoList = rsp.getInfoList();
                // 转换成标签数据
                List<TagBean> data = new ArrayList<>();
                if (infoList != null) {
                    for (GroupC2S.GroupTypeInfo info : infoList) {
                        TagBean tag = new TagBean();
                        tag.typeId = info.getType();
                        tag.tagName = info.getTypeFlag();
                        data.add(tag);
                    }
                }
                FriendiumLog.warn("【LiveCreatPbHelper】getTagList  success  size = " + data.size());
                // A successful reply with no entries gives an empty list, not null, which
                // GroupTagCache.fetchTags treats as "clear the tags" rather than "keep the old
                // ones".
                return data;
            } else {
                // 失败
                FriendiumLog.error("【LiveCreatPbHelper】getTagList  fail  rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }


        return null;
    }
}
