/*
 * Converts between protobuf chat packets and the app's ChatMessage model in both directions, and
 * applies the side effects that some incoming packets carry. Incoming one-to-one packets go
 * through parsePushChatMessage. It locates the protobuf message, drops messages that do not
 * involve the current account, builds a base message with toChatMessage, and then fills a typed
 * extra from the msgExt bytes according to msgType. Group packets take the same path through
 * parseGroupPushMessage and toGroupChatMessage, with the buildGroup helpers handling system
 * notices. handleNotifyMessage applies recalls, typing, like, flow and live notifications to
 * ChatStore, ChatManager's shared maps, notifications and EventBus. The two buildSend methods
 * serialize a ChatMessage into a PacketData request, and the boolean main flag gates many of the
 * cache, database and event writes.
 */
package com.cyvabex.im.chat.util;

import android.content.Intent;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.ipc.MiLinkClientIpc;
import com.mi.milink.sdk.debug.MiLinkLog;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.GiftMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.UserInfo;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.group.ids.GroupIdHolders;
import com.cyvabex.im.library.crypto.DesUtil;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.log.LogUploader;
import com.cyvabex.im.library.pay.GiftManager;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoGroupMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatRelation;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.LocaleDateUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the two fields below, every method reads the current account id from AccountManager3
 * at call time. Direction, filtering and the "you" texts therefore depend on which account is
 * logged in when a packet is parsed, not when it was sent.
 */
public class ChatMessageParser {

    /**
     * Parses raw bytes as a single one-to-one ChatMessage. Only msgType 1 produces a result. No
     * recipient filter and no msgExt decoding are applied here, unlike parsePushChatMessage. Any
     * exception, including a malformed payload, is printed and yields null.
     */
    public ChatMessage parseChatMessage(PacketData packetData) {

        ChatMessage chatMessage = null;
        try {
            MiliaoChatMessage.ChatMessage pbMessage = MiliaoChatMessage.ChatMessage.parseFrom(packetData.getData());
            if (pbMessage == null) { // 消息解析为null的时候不做处理
                return null;
            }
            // Every type other than 1 falls through to the final return of null. Rich media
            // therefore has to go through parsePushChatMessage to get an extra attached.
            if (pbMessage.getMsgType() == 1) {
                chatMessage = toChatMessage(pbMessage);
                return chatMessage;
            }

        } catch (Exception e) {
            e.printStackTrace();
            chatMessage = null;
        }
        return chatMessage;
    }

    /**
     * Group id of the most recent group notice (SysMessageExt type 2), or of the most recent
     * message built by buildGroupSysMessageOfType. The notice branch also passes it to
     * getGroupInfoFromServer. The field is overwritten on each such parse and is never reset.
     */
    private long lastGroupId;
    /**
     * Body text of the last message built by buildGroupSysMessageOfType. It is an empty string
     * when that kind produced no text or when its payload failed to parse.
     */
    private String lastSysMessageText;

    /**
     * Source priority is packet, then packetData parsed as ChatMessagePush, then chatMessagePush;
     * the first non-null one wins. The result is a ChatMessage whose type, body and extra depend
     * on msgType. Null is returned for all-null input, for messages not involving the account, for
     * dropped or unknown system subtypes, and for any uncaught exception. main gates the cache
     * writes in the system branch only.
     */
    public ChatMessage parsePushChatMessage(MiliaoChatMessage.ChatMessage packet, PacketData packetData, MiliaoChatMessage.ChatMessagePush chatMessagePush, boolean main) {
        ChatMessage chatMessage = null;
        try {
            // A ready-made packet is used directly and skips the addressee check. That check only
            // runs when the message is unwrapped from a push, so the caller is responsible for
            // filtering pre-parsed packets.
            MiliaoChatMessage.ChatMessage pbMessage = packet;
            if (pbMessage == null) {
                if (packetData == null) {
                    if (chatMessagePush == null) {
                        return null;
                    }
                    pbMessage = chatMessagePush.getChatMsg();
                    // Keeps a message when the account is either receiver or sender. For account
                    // 42, from=42,to=7 and from=7,to=42 both pass, while from=7,to=9 is logged and
                    // dropped.
                    if (pbMessage.getTo() != AccountManager3.getInstance().getUuid() &&
                            pbMessage.getFrom() != AccountManager3.getInstance().getUuid()) {
                        FriendiumLog.info("processPushPbMessage 不是发给自己的单聊消息，忽略   getTo:" + (pbMessage.getTo()));
                        return null;
                    }
                } else {
                    MiliaoChatMessage.ChatMessagePush message = null;
                    message = MiliaoChatMessage.ChatMessagePush.parseFrom(packetData.getData());
                    if (message == null) {
                        return null;
                    }
                    pbMessage = message.getChatMsg();
                    if (pbMessage.getTo() != AccountManager3.getInstance().getUuid() &&
                            pbMessage.getFrom() != AccountManager3.getInstance().getUuid()) {
                        FriendiumLog.info("processPushPbMessage 不是发给自己的单聊消息，忽略   getTo:" + (pbMessage.getTo()));
                        return null;
                    }
                }
            }
            // For type 1, toChatMessage has already decrypted the body. The msgExt bytes are read
            // here as UTF-8 text and handed to ChatMessageUtils.parseExtra with type 1.
            // setExtWithExtra then stores both the raw string and the parsed object.
            if (pbMessage.getMsgType() == 1) {
                chatMessage = toChatMessage(pbMessage);

                // The extra is best effort. If it fails to parse, the error is printed and the
                // message is still returned with its body and no extra.
                try {
                    ByteString msgExt = pbMessage.getMsgExt();
                    if (msgExt != null) {
                        String strMsgExt = msgExt.toStringUtf8();
                        ExtMessage extra = ChatMessageUtils.parseExtra(strMsgExt, 1);
                        chatMessage.setExtWithExtra(strMsgExt, extra);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;

            } else if (pbMessage.getMsgType() == 24) {
                chatMessage = toChatMessage(pbMessage);
                try {
                    MiliaoMessageCommon.AddFriendReqMessage addFriendReqMessage = null;
                    // This split repeats in every media branch below. encryptType 0 means msgExt
                    // is the protobuf itself. encryptType 2 means the bytes are first decrypted
                    // with DesUtil.decryptBytes and the fixed key string, then parsed. Any other
                    // value, including 1, leaves the payload null, and the message is returned
                    // without an extra.
                    if (chatMessage.getEncryptType() == 0) {
                        addFriendReqMessage = MiliaoMessageCommon.AddFriendReqMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                // A decrypted payload that fails to parse is only printed. The
                                // payload stays null, so no UserInfo is attached and the body from
                                // toChatMessage is kept.
                                addFriendReqMessage = MiliaoMessageCommon.AddFriendReqMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (addFriendReqMessage != null) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.uid = addFriendReqMessage.getUid();
                        userInfo.avatar = addFriendReqMessage.getAvatar();
                        MixchatCommon.FullName fullname = addFriendReqMessage.getFullname();
                        // Generated protobuf getters return default instances rather than null for
                        // unset sub-messages. This check therefore passes even when the name is
                        // absent, and the fields receive empty strings.
                        if (fullname != null) {
                            userInfo.firstName = fullname.getFirstName();
                            userInfo.lastName = fullname.getLastName();
                        }
                        MixchatCommon.Phone phone = addFriendReqMessage.getPhone();
                        if (phone != null) {
                            userInfo.phoneNum = phone.getPhone();
                            userInfo.region = phone.getRegionCode();
                        }
                        chatMessage.setExtra(userInfo);
                        // Once the request decodes, the sender's body is replaced with a fixed
                        // localized string. The readable content of a friend request lives in the
                        // UserInfo extra.
                        String strBody = AppEnv.getAppContext().getResources().getString(R.string.this_person_wants_to_add_you);
                        chatMessage.setBody(strBody);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 2) {
                // Image messages copy ImageMessage fields one to one into ImageMsg, including
                // isOriginal. A missing or undecodable extension still returns the message, just
                // without an extra.
                chatMessage = toChatMessage(pbMessage);
                try {
                    MiliaoMessageCommon.ImageMessage imageMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        imageMessage = MiliaoMessageCommon.ImageMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                imageMessage = MiliaoMessageCommon.ImageMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (imageMessage != null) {
                        ImageMsg extraMsg = new ImageMsg();
                        extraMsg.mimeType = imageMessage.getMimeType();
                        extraMsg.md5 = imageMessage.getMd5();
                        extraMsg.fileName = imageMessage.getFileName();
                        extraMsg.size = imageMessage.getSize();
                        extraMsg.height = imageMessage.getHeight();
                        extraMsg.width = imageMessage.getWidth();
                        extraMsg.url = imageMessage.getUrl();
                        extraMsg.isOriginal = imageMessage.getIsOriginal();
                        chatMessage.setExtra(extraMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 5) {
                // Video messages follow the image pattern and also carry playTime and the cover
                // URL and MD5. The cover is kept separate from the main file URL.
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.VideoMessage videoMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        videoMessage = MiliaoMessageCommon.VideoMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                videoMessage = MiliaoMessageCommon.VideoMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (videoMessage != null) {
                        VideoMsg extraMsg = new VideoMsg();
                        extraMsg.mimeType = videoMessage.getMimeType();
                        extraMsg.playTime = videoMessage.getPlayTime();
                        extraMsg.md5 = videoMessage.getMd5();
                        extraMsg.fileName = videoMessage.getFileName();
                        extraMsg.size = videoMessage.getSize();
                        extraMsg.height = videoMessage.getHeight();
                        extraMsg.width = videoMessage.getWidth();
                        extraMsg.coverUrl = videoMessage.getCoverUrl();
                        extraMsg.coverMd5 = videoMessage.getCoverMd5();
                        extraMsg.url = videoMessage.getUrl();
                        chatMessage.setExtra(extraMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 3 ||
                    pbMessage.getMsgType() == 23) {// 语音消息
                // Types 3 and 23 share the AudioMessage layout. toChatMessage has already stored
                // the original msgType, so callers can still tell the two apart after the same
                // AudioMsg extra is attached.
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.AudioMessage audioMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        audioMessage = MiliaoMessageCommon.AudioMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                audioMessage = MiliaoMessageCommon.AudioMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (audioMessage != null) {
                        AudioMsg extraMsg = new AudioMsg();
                        extraMsg.mimeType = audioMessage.getMimeType();
                        extraMsg.duration = audioMessage.getDuration();
                        extraMsg.md5 = audioMessage.getMd5();
                        extraMsg.fileName = audioMessage.getFileName();
                        extraMsg.size = audioMessage.getSize();
                        extraMsg.url = audioMessage.getUrl();
                        chatMessage.setExtra(extraMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 9) {// 联系人名片消息
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.ContactCard cardMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        cardMessage = MiliaoMessageCommon.ContactCard.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                cardMessage = MiliaoMessageCommon.ContactCard.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (cardMessage != null) {
                        // Repeated protobuf fields are copied into arrays sized by their counts. A
                        // card with no phones or no emails yields a zero-length array, not null.
                        String[] phones = new String[cardMessage.getPhoneCount()];
                        for (int i = 0; i < cardMessage.getPhoneCount(); i++) {
                            phones[i] = cardMessage.getPhone(i);
                        }
                        String[] emails = new String[cardMessage.getEmailCount()];
                        for (int i = 0; i < cardMessage.getEmailCount(); i++) {
                            emails[i] = cardMessage.getEmail(i);
                        }
                        ExtContactCard cardMsg = new ExtContactCard();
                        cardMsg.phones = phones;
                        cardMsg.emails = emails;
                        cardMsg.name = cardMessage.getName();
                        cardMsg.firstName = cardMessage.getFirstName();
                        cardMsg.lastName = cardMessage.getLastName();
                        chatMessage.setExtra(cardMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 6) {// 用户名片消息
                // User cards carry a nested FullName and Phone, which are flattened into
                // ExtUserCardMsg alongside uid, icon, corp, age and sex.
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.UserCardMessage cardMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        cardMessage = MiliaoMessageCommon.UserCardMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                cardMessage = MiliaoMessageCommon.UserCardMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (cardMessage != null) {
                        ExtUserCardMsg cardMsg = new ExtUserCardMsg();
                        cardMsg.uid = cardMessage.getUid();
                        MixchatCommon.FullName fullname = cardMessage.getFullname();
                        if (fullname != null) {
                            cardMsg.firstName = fullname.getFirstName();
                            cardMsg.lastName = fullname.getLastName();
                        }
                        cardMsg.name = cardMessage.getName();
                        cardMsg.icon = cardMessage.getIcon();
                        cardMsg.corp = cardMessage.getCorp();
                        cardMsg.age = cardMessage.getAge();
                        cardMsg.sex = cardMessage.getSex();
                        MixchatCommon.Phone phone = cardMessage.getPhone();
                        if (phone != null) {
                            cardMsg.phone = phone.getPhone();
                            cardMsg.regionCode = phone.getRegionCode();
                        }
                        chatMessage.setExtra(cardMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 7) {// 位置消息
                // For location messages, toChatMessage has already decrypted the text body,
                // because type 7 is one of the two types with encrypted bodies. The structured
                // location in msgExt is decoded separately here.
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.LocationMessage locationMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        locationMessage = MiliaoMessageCommon.LocationMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                locationMessage = MiliaoMessageCommon.LocationMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (locationMessage != null) {
                        ExtLocationMsg locationMsg = new ExtLocationMsg();
                        locationMsg.sender = locationMessage.getBy();
                        locationMsg.locationName = locationMessage.getLocationName();
                        locationMsg.locationDetail = locationMessage.getLocationDetail();
                        try {
                            // Coordinates arrive as strings. Empty strings leave the
                            // ExtLocationMsg defaults in place. A malformed longitude throws
                            // before latitude is read, so both stay unset, but the name and detail
                            // are still attached because this try is nested.
                            if (!TextUtils.isEmpty(locationMessage.getLongitude())) {
                                locationMsg.longitude = Double.parseDouble(locationMessage.getLongitude());
                            }
                            if (!TextUtils.isEmpty(locationMessage.getLatitude())) {
                                locationMsg.latitude = Double.parseDouble(locationMessage.getLatitude());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        chatMessage.setExtra(locationMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return chatMessage;
            } else if (pbMessage.getMsgType() == 10) {// 文件消息
                // File messages map to ResourceMsg. The protobuf getter is spelled getAttachement,
                // so any new field must follow the generated names exactly.
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.FileMessage fileMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        fileMessage = MiliaoMessageCommon.FileMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                fileMessage = MiliaoMessageCommon.FileMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (fileMessage != null) {
                        ResourceMsg resourceMsg = new ResourceMsg();
                        resourceMsg.mimeType = fileMessage.getMimeType();
                        resourceMsg.url = fileMessage.getUrl();
                        resourceMsg.size = fileMessage.getFileSize();
                        resourceMsg.md5 = fileMessage.getMd5();
                        resourceMsg.fileName = fileMessage.getFileName();
                        resourceMsg.resid = fileMessage.getResid();
                        resourceMsg.attachment = fileMessage.getAttachement();
                        chatMessage.setExtra(resourceMsg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return chatMessage;
            } else if (pbMessage.getMsgType() == 61) {// 表情消息
                chatMessage = toChatMessage(pbMessage);

                try {
                    MiliaoMessageCommon.StickerMessage stickerMessage = null;
                    if (chatMessage.getEncryptType() == 0) {
                        stickerMessage = MiliaoMessageCommon.StickerMessage.parseFrom(pbMessage.getMsgExt());
                    } else if (chatMessage.getEncryptType() == 2) {
                        ByteString msgExt = pbMessage.getMsgExt();
                        if (msgExt != null) {
                            byte[] realChatMessage = DesUtil.decryptBytes(msgExt.toByteArray(), "385rkgvTiUM=");
                            try {
                                stickerMessage = MiliaoMessageCommon.StickerMessage.parseFrom(ByteString.copyFrom(realChatMessage));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (stickerMessage != null) {
                        MixchatStickerC2S.Sticker pbsticker = stickerMessage.getSticker();
                        ExtStickeyMsg extranMsg = new ExtStickeyMsg();
                        // A non-zero sticker id from src 0 is kept. From any other src it is
                        // forced negative, so id 15 with src 3 becomes -15. Without an id, the
                        // value is the negated absolute hash of the sticker URL. Negative ids
                        // therefore only arise from non-zero src or from URL hashing.
                        if (pbsticker.hasStickerId() && pbsticker.getStickerId() != 0) {
                            if (pbsticker.getSrc() == 0) {
                                extranMsg.stickerId = pbsticker.getStickerId();
                            } else {
                                extranMsg.stickerId = -Math.abs(pbsticker.getStickerId());
                            }
                        } else {
                            extranMsg.stickerId = -Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(pbsticker.getStickerUrl()));
                        }
                        extranMsg.size = pbsticker.getSize();
                        extranMsg.thumbnailUrl = pbsticker.getThumbnailUrl();
                        extranMsg.stickerUrl = pbsticker.getStickerUrl();
                        extranMsg.width = pbsticker.getWidth();
                        extranMsg.size = pbsticker.getLength();
                        extranMsg.type = pbsticker.getType();
                        extranMsg.src = pbsticker.getSrc();
                        chatMessage.setExtra(extranMsg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return chatMessage;
            } else if (pbMessage.getMsgType() == 15) {// 语音通话
                // The VoipMessage is parsed outside any inner try, so a bad payload reaches the
                // outer catch and the method returns null. The type becomes 99. A VoipMessage type
                // of 2 or less selects the one-to-one missed voice string, 3 to 5 the group one,
                // and larger values keep the body from toChatMessage.
                chatMessage = toChatMessage(pbMessage);
                MiliaoMessageCommon.VoipMessage voipMessage = MiliaoMessageCommon.VoipMessage.parseFrom(pbMessage.getMsgExt());
                chatMessage.setMessageType(99);
                if (voipMessage.getType() <= 2)
                    chatMessage.setBody(AppEnv.getAppContext().getResources().getString(R.string.missed_voice_call));
                else if (voipMessage.getType() >= 3 && voipMessage.getType() <= 5)
                    chatMessage.setBody(AppEnv.getAppContext().getResources().getString(R.string.missed_group_voice_call));
                return chatMessage;
            } else if (pbMessage.getMsgType() == 16) {// 视频通话
                // Video calls use the same thresholds as voice calls, with the video strings. A
                // VoipMessage type of 4 gives the group missed-video text.
                chatMessage = toChatMessage(pbMessage);
                MiliaoMessageCommon.VoipMessage voipMessage = MiliaoMessageCommon.VoipMessage.parseFrom(pbMessage.getMsgExt());
                chatMessage.setMessageType(99);
                if (voipMessage.getType() <= 2)
                    chatMessage.setBody(AppEnv.getAppContext().getResources().getString(R.string.missed_video_call));
                else if (voipMessage.getType() >= 3 && voipMessage.getType() <= 5)
                    chatMessage.setBody(AppEnv.getAppContext().getResources().getString(R.string.missed_group_video_call));

                return chatMessage;
            } else if (pbMessage.getMsgType() == 99) {// 系统消息
                try {
                    // System messages wrap a ChatSysMessageExt whose own msgExt holds a second
                    // protobuf chosen by its type. notShowNotification is copied onto every
                    // message built below. Subtypes other than 1 to 5 fall out of this chain and
                    // reach the final return of null.
                    MiliaoChatMessage.ChatSysMessageExt sysMessageExt = MiliaoChatMessage.ChatSysMessageExt.parseFrom(pbMessage.getMsgExt());
                    int notShowNotification = sysMessageExt.getNotShowNotification();
                    if (sysMessageExt.getType() == 1) { //新朋友加入
                        // The current account's own new-contact announcements are dropped before
                        // any inner parsing or cache write happens.
                        if (pbMessage.getFrom() == AccountManager3.getInstance().getUuid()) {  //丢掉自己的
                            return null;
                        }

                        MiliaoChatMessage.NewContactSysMessage newContactMsg = MiliaoChatMessage.NewContactSysMessage.parseFrom(sysMessageExt.getMsgExt());

                        chatMessage = toChatMessage(pbMessage);
                        chatMessage.setNotShowNotification(notShowNotification);
                        if (newContactMsg != null) {
                            // The sender is replaced by the new contact's uid, so the message is
                            // attributed to that contact rather than to the packet's from field.
                            // The wire body is also replaced by a localized string.
                            chatMessage.setSenderId(newContactMsg.getUid());
                            MixchatCommon.FullName fullName = newContactMsg.getFullName();
                            String strBody = AppEnv.getAppContext().getString(R.string.recently_joined_Friendium);
                            chatMessage.setBody(strBody);

                            //推送通知，更新好友关系到本地
                            if (fullName != null && !TextUtils.isEmpty(fullName.getFirstName())) {
                                // Cache writes require both a non-empty pushed first name and main
                                // being true. An existing UserCache entry is updated in place and
                                // marked as a friend. Otherwise a new entry is created with only
                                // these fields.
                                if (main) {
                                    UserCache userCache = UserCacheManager.getCached(newContactMsg.getUid());
                                    if (userCache == null) {
                                        userCache = new UserCache();
                                    }
                                    userCache.setUuid(newContactMsg.getUid());
                                    userCache.setFirstRemark(fullName.getFirstName());
                                    userCache.setLastRemark(fullName.getLastName());
                                    userCache.setOriginalPhone(newContactMsg.getPhone());
                                    userCache.setFriend(true);
                                    UserCacheManager.putCache(newContactMsg.getUid(), userCache);

                                    //检查本地是否已经保存
                                    if (ContactManager2.getFriendBuddy(newContactMsg.getUid()) == null) {
                                        ContactDetail c = new ContactDetail();
                                        c.setUuid(newContactMsg.getUid());
                                        c.setName(fullName.getFirstName());
                                        c.setAvatar(fullName.getLastName());
                                        c.setBio(newContactMsg.getPhone());

                                        ContactManager2.saveFriendBuddy(c);
                                    }
                                }
                            }

                            //同步所有通讯录
                            SyncContactManager.getInstance().requestSync();
                        }
                        // This return is reached after the contact sync request. Unlike the cache
                        // writes above, that request is issued whether main is true or false,
                        // provided the inner payload parsed.
                        return chatMessage;
                    } else if (sysMessageExt.getType() == 3) {//推荐好友
                        // The recommendation payload is parsed only as a check, and its result is
                        // discarded. A malformed payload throws InvalidProtocolBufferException,
                        // which the catch below handles, so the method returns null instead of a
                        // message.
                        MiliaoChatMessage.RecommandContactMessage.parseFrom(sysMessageExt.getMsgExt());
                        chatMessage = toChatMessage(pbMessage);
                        chatMessage.setNotShowNotification(notShowNotification);
                        String strBody = AppEnv.getAppContext().getString(R.string.chat_with_contact_now);
                        chatMessage.setBody(strBody);

                        return chatMessage;
                    } else if (sysMessageExt.getType() == 4) { //通讯录新增联系人
                        try {
                            // Contact-info handling has its own try, so a malformed ContactInfo is
                            // printed and the generic message below is still built and returned.
                            MixchatRelation.ContactInfo contactInfo = MixchatRelation.ContactInfo.parseFrom(sysMessageExt.getMsgExt());
                            if (contactInfo != null) {
                                UserCache userCache = UserCacheManager.getCached(contactInfo.getUid());
                                // The user cache is written only for a uid that is not already
                                // cached as a friend, that has a first name, and only when main is
                                // true.
                                if (userCache == null || !userCache.isFriend()) {
                                    if (!TextUtils.isEmpty(contactInfo.getFirstname())) {
                                        if (main) {
                                            if (userCache == null) {
                                                userCache = new UserCache();
                                            }
                                            userCache.setUuid(contactInfo.getUid());
                                            userCache.setFirstRemark(contactInfo.getFirstname());
                                            userCache.setLastRemark(contactInfo.getLastname());
                                            userCache.setOriginalPhone(contactInfo.getPhone());
                                            userCache.setFriend(true);
                                            UserCacheManager.putCache(contactInfo.getUid(), userCache);
                                        }
                                    }
                                }
                                //检查本地是否已经保存
                                if (ContactManager2.getFriendBuddy(contactInfo.getUid()) == null) {
                                    ContactDetail c = new ContactDetail();
                                    c.setUuid(contactInfo.getUid());
                                    c.setName(contactInfo.getFirstname());
                                    c.setAvatar(contactInfo.getLastname());
                                    c.setBio(contactInfo.getPhone());

                                    ContactManager2.saveFriendBuddy(c);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        chatMessage = toChatMessage(pbMessage);
                        chatMessage.setNotShowNotification(notShowNotification);
                        String strBody = AppEnv.getAppContext().getString(R.string.chat_with_contact_now);
                        chatMessage.setBody(strBody);

                        return chatMessage;
                    } else if (sysMessageExt.getType() == 2) { // 普通文本消息
                        // Text system messages are converted into ordinary type-1 messages whose
                        // body is the server text, so they flow through the same rendering as chat
                        // text.
                        MiliaoChatMessage.TextSysMessage textSysMessage = MiliaoChatMessage.TextSysMessage.parseFrom(sysMessageExt.getMsgExt());
                        if (textSysMessage != null) {
                            chatMessage = toChatMessage(pbMessage);
                            chatMessage.setNotShowNotification(notShowNotification);
                            chatMessage.setMessageType(1);
                            chatMessage.setBody(textSysMessage.getMsg());
                            return chatMessage;
                        }
                    } else if (sysMessageExt.getType() == 5) { //点赞或者评论等消息
                        // No inner payload is parsed for subtype 5. The message keeps the type 99
                        // and the body set by toChatMessage, plus the notification flag.
                        chatMessage = toChatMessage(pbMessage);
                        chatMessage.setNotShowNotification(notShowNotification);
                        return chatMessage;
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Only protobuf parse errors are caught here. Other exceptions reach the outer
                    // catch, and both paths end at the final null return.
                    e.printStackTrace();
                }
            } else { // 未知类型消息
                // Any msgType without a branch becomes type -1, and its wire body is replaced by a
                // localized placeholder. msgType 99 never reaches here because it has its own
                // branch.
                chatMessage = toChatMessage(pbMessage);
                chatMessage.setMessageType(-1);
                String strBody = AppEnv.getAppContext().getResources().getString(R.string.subscribe_xmpp_message_body);
                chatMessage.setBody(strBody);
                return chatMessage;
            }
        } catch (Exception e) {
            // Covers a malformed outer push, a failed VoipMessage parse and any other runtime
            // failure. Each is logged with its message only, and the packet is discarded.
            FriendiumLog.warn("processPushPbMessage Exception :" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the common one-to-one ChatMessage used by every branch above. The result has
     * conversation type 0 and the peer as target. The body is decrypted for text and location
     * types. The quote is copied as UTF-8 text and the forward flag is stored as 1 or 0. The
     * statType is derived from msgStatus combined with the message direction.
     */
    public ChatMessage toChatMessage(MiliaoChatMessage.ChatMessage pbMessage) {
        long uuid = AccountManager3.getInstance().getUuid();

        ChatMessage message = new ChatMessage();
        message.setConversationType(0);
        message.setSenderId(pbMessage.getFrom());
        // The target is always the peer. For account 42, both from=42,to=7 and from=7,to=42 give
        // target 7, so incoming and outgoing messages land in the same conversation.
        message.setTargetId(uuid == pbMessage.getFrom() ? pbMessage.getTo() : pbMessage.getFrom());
        message.setToId(pbMessage.getTo()); //消息的目的id
        message.setSequence(pbMessage.getSeq());
        message.setTimestamp(pbMessage.getTimestamp());
        message.setChatId(pbMessage.getCid());
        message.setMessageType(pbMessage.getMsgType());
        message.setThemeStyle(pbMessage.getStyle());

        message.setEncryptType(pbMessage.getEncryptType());
        // Only types 1 and 7 carry encrypted bodies. For other types the body is copied as is even
        // when encryptType is set, because their payload sits in msgExt and the branches in
        // parsePushChatMessage decrypt that themselves.
        if (pbMessage.getEncryptType() > 0 &&
                (pbMessage.getMsgType() == 1 || pbMessage.getMsgType() == 7)) { //为密文消息，需要进行解密
            // encryptType 1 and 2 both decrypt the string body with DesUtil and the fixed key
            // string. Any other positive value, for example 3 on a text message, resets
            // encryptType to 0 and turns the message into a type -1 placeholder.
            if (pbMessage.getEncryptType() == 1 || pbMessage.getEncryptType() == 2) {  // 普通聊天的加密
                String decryptText = DesUtil.decryptString(pbMessage.getMsgBody(), "385rkgvTiUM=");
                message.setBody(decryptText);
                message.setBody(decryptText);
            } else { //未知的加密类型处理
                message.setEncryptType(0);
                message.setMessageType(-1);
                String strBody = AppEnv.getAppContext().getResources().getString(R.string.subscribe_xmpp_message_body);
                message.setBody(strBody);
            }
        } else {
            message.setBody(pbMessage.getMsgBody());
            message.setBody(pbMessage.getMsgBody());
        }

        // An unset bytes field reads as an empty ByteString in generated protobuf code. Unquoted
        // messages therefore get an empty originalMessage string rather than none.
        ByteString quotePb = pbMessage.getQuote();
        if (quotePb != null) {
            message.setOriginalMessage(quotePb.toStringUtf8());
        }

        message.setIsForward(pbMessage.getForward() ? 1 : 0); // 设置是否被转发的值

        // statType 2 is set in four cases: msgStatus 1 on a message we sent, 2 on a message we
        // received, 3 or 10 in either direction, and 11 on a message we received. Everything else
        // gets 0. For example, status 1 on an incoming message stays 0.
        if (pbMessage.getMsgStatus() == 1 && pbMessage.getFrom() == AccountManager3.getInstance().getUuid())
            message.setStatType(2);
        else if (pbMessage.getMsgStatus() == 2 && pbMessage.getTo() == AccountManager3.getInstance().getUuid())
            message.setStatType(2);
        else if (pbMessage.getMsgStatus() == 3 || pbMessage.getMsgStatus() == 10)
            message.setStatType(2);
        else if (pbMessage.getMsgStatus() == 11 && pbMessage.getTo() == AccountManager3.getInstance().getUuid())
            message.setStatType(2);
        else
            message.setStatType(0);

        return message;
    }

    /**
     * Group counterpart of toChatMessage. It sets conversation type 1 with the group id as target
     * and enables notifications by default. It copies the visitor flag and decrypts the body of
     * any type when encryptType is positive. It takes the sender name, icon and group name from
     * the push fields.
     */
    public ChatMessage toGroupChatMessage(MiliaoGroupMessage.GroupMessage pbMessage, boolean sysMsg) {
        ChatMessage message = new ChatMessage();
        message.setConversationType(1);
        message.setSenderId(pbMessage.getFrom());
        message.setTargetId(pbMessage.getGroupId());
        message.setSequence(pbMessage.getMsgSeq());
        message.setTimestamp(pbMessage.getTimestamp());
        message.setChatId(pbMessage.getCid());
        message.setMessageType(pbMessage.getMsgType());
        // Reset to 0 here. The system-message builders overwrite it with the SysMessageExt value
        // after calling this method, so that setter must run after this call.
        message.setNotShowNotification(0);
        message.setThemeStyle(pbMessage.getStyle());
        message.setEncryptType(pbMessage.getEncryptType());

        ByteString quotePb = pbMessage.getQuote();
        if (quotePb != null) {
            message.setOriginalMessage(quotePb.toStringUtf8());
        }

        message.setIsForward(pbMessage.getForward() ? 1 : 0); // 设置是否被转发的值
        message.visitorMsg = pbMessage.getVisitorMsg();

        // Unlike the one-to-one path, decryption here is not limited to types 1 and 7. Any group
        // body with encryptType 1 or 2 is decrypted as a string, and other positive values turn
        // the message into a type -1 placeholder.
        if (pbMessage.getEncryptType() > 0) { //为密文消息，需要进行解密
            if (pbMessage.getEncryptType() == 1 || pbMessage.getEncryptType() == 2) {  // 普通群聊的加密
                String decryptText = DesUtil.decryptString(pbMessage.getMsgBody(), "385rkgvTiUM=");
                message.setBody(decryptText);
                message.setBody(decryptText);
            } else { //未知的加密类型处理
                message.setEncryptType(0);
                message.setMessageType(-1);
                String strBody = AppEnv.getAppContext().getResources().getString(R.string.subscribe_xmpp_message_body);
                message.setBody(strBody);
            }
        } else {
            message.setBody(pbMessage.getMsgBody());
            message.setBody(pbMessage.getMsgBody());
        }

        // Group statType is 2 only for msgStatus 4, 5 or 9, with no check on direction. For
        // example, status 4 gives 2 for both our own messages and others'.
        if (pbMessage.getMsgStatus() == 4 || pbMessage.getMsgStatus() == 5 || pbMessage.getMsgStatus() == 9)
            message.setStatType(2);
        else
            message.setStatType(0);

        // Sender display data comes straight from the push. Branches that know a better
        // attribution, such as notices and gifts, overwrite these fields afterwards.
        message.setSenderName(pbMessage.getPushNickname());
        message.setSenderIcon(pbMessage.getPushAvatar());
        message.setGroupName(pbMessage.getGroupName());

        return message;
    }

    /**
     * Group counterpart of parsePushChatMessage. It picks the GroupMessage from packet, then
     * packetData, then the push. From a push it uses only the first list element and filters
     * pushes addressed to someone else. It then dispatches on msgType, splitting type 99 by
     * SysMessageExt.type. Null means filtered, empty, failed, or a gift we sent ourselves.
     */
    public ChatMessage parseGroupPushMessage(MiliaoGroupMessage.GroupMessage packet, PacketData packetData, MiliaoGroupMessage.GroupMessagePush pbMessage, boolean main) {
        ChatMessage message = null;
        try {
            MiliaoGroupMessage.GroupMessage groupMessagePb = packet;
            if (groupMessagePb == null) {
                if (packetData == null) {
                    if (pbMessage == null) {
                        return null;
                    }
                    List<MiliaoGroupMessage.GroupMessage> groupMsgList = pbMessage.getGroupMsgList();
                    // An empty list ends processing here. Only element 0 is used, so further
                    // messages packed into the same push are not parsed by this call.
                    if (groupMsgList == null || groupMsgList.size() <= 0) {
                        return null;
                    }
                    groupMessagePb = groupMsgList.get(0);
                    // For an already parsed push, the addressee check applies only when main is
                    // true. The raw packetData path below always applies it.
                    if (main && pbMessage.getTo() != AccountManager3.getInstance().getUuid() &&
                            groupMsgList.get(0).getFrom() != AccountManager3.getInstance().getUuid()) {
                        FriendiumLog.warn("收到不是发给我的群聊系统消息，忽略");
                        return null;
                    }
                } else {
                    MiliaoGroupMessage.GroupMessagePush groupMessagePush = MiliaoGroupMessage.GroupMessagePush.parseFrom(packetData.getData());
                    if (groupMessagePush == null) {
                        FriendiumLog.warn("Group pushMsg = null");
                        return null;
                    }
                    List<MiliaoGroupMessage.GroupMessage> groupMsgList = groupMessagePush.getGroupMsgList();
                    if (groupMsgList == null || groupMsgList.size() <= 0) {
                        return null;
                    }

                    groupMessagePb = groupMsgList.get(0);
                    // Accepts a push addressed to the account, or one whose first message was sent
                    // by the account; anything else is logged and dropped.
                    if (groupMessagePush.getTo() != AccountManager3.getInstance().getUuid() &&
                            groupMsgList.get(0).getFrom() != AccountManager3.getInstance().getUuid()) {
                        FriendiumLog.warn("收到不是发给我的群聊系统消息，忽略");
                        return null;
                    }
                }
            }

            // SysMessageExt.type picks the handler. Types 1 and 4 go to buildGroupSysMessage, with
            // 4 selecting its join branch and 1 its create branch. Type 5 goes to the exit
            // builder, types 2 and 11 are handled inline, and every other value goes to
            // buildGroupSysMessageOfType.
            if (groupMessagePb.getMsgType() == 99) { //系统消息
                MiliaoGroupMessage.SysMessageExt sysMessageExt = MiliaoGroupMessage.SysMessageExt.parseFrom(groupMessagePb.getMsgExt());
                if (sysMessageExt == null) {
                    message = toGroupChatMessage(groupMessagePb, true);
                    FriendiumLog.warn("Group sysMsgExt == null,status=" + groupMessagePb.getMsgStatus());
                    return message;
                }

                if (sysMessageExt.getType() == 1 ||
                        sysMessageExt.getType() == 4) {
                    message = buildGroupSysMessage(sysMessageExt, groupMessagePb, sysMessageExt.getType() == 4, main);
                    return message;
                } else if (sysMessageExt.getType() == 5) { // exit group
                    return buildGroupExitMessage(groupMessagePb, main);
                } else if (sysMessageExt.getType() == 2) { // 系统群公告
                    // A notice update with empty text produces no message at all. Otherwise the
                    // body is the localized notice prefix followed by the notice text, and the
                    // type becomes 1 so it renders like text.
                    MiliaoGroupMessage.UpdateGroupInfoSysMessage updateGroupMsg = MiliaoGroupMessage.UpdateGroupInfoSysMessage.parseFrom(sysMessageExt.getMsgExt());
                    if (TextUtils.isEmpty(updateGroupMsg.getMsg())) {
                        return null;
                    }
                    message = toGroupChatMessage(groupMessagePb, true);
                    message.setNotShowNotification(sysMessageExt.getNotShowNotification());
                    message.body = AppEnv.getAppContext().getString(R.string.group_sys_msg_notice) + updateGroupMsg.getMsg();
                    message.setMessageType(1);

                    // The handler member replaces the push sender fields, so the notice is
                    // attributed to the member who changed it. The check that follows compares
                    // against this replaced sender id.
                    MiliaoGroupMessage.MemberInfo memberInfo = updateGroupMsg.getHandler();
                    if (memberInfo != null) {
                        message.setSenderName(memberInfo.getMemberNick());
                        message.setSenderIcon(memberInfo.getAvatar());
                        message.setSenderId(memberInfo.getMemberId());
                    }

                    // Recorded before the main check, so lastGroupId follows notices even during
                    // non-main parses.
                    lastGroupId = groupMessagePb.getGroupId();
                    if (main) {
                        //通知刷新界面
                        if(message.getSenderId() != AccountManager3.getInstance().getUuid()) {
                            GroupManager.INSTANCE.getGroupInfoFromServer(lastGroupId, null);
                        }
                        EventBus.getDefault().post(new EventParams.NicknameEvent(groupMessagePb.getGroupId(), updateGroupMsg.getMsg()));
                    }

                    return message;
                } else if (sysMessageExt.getType() == 11) { //开播提醒，开播结束提醒
                    // Live-status messages either post transient events or become text messages.
                    // The status value selects the wording and the side effects, and the text is
                    // built from the status user's name.
                    MiliaoGroupMessage.LiveStatusSysMessage statusMessage = MiliaoGroupMessage.LiveStatusSysMessage.parseFrom(sysMessageExt.getMsgExt());
                    if (statusMessage == null) {
                        return null;
                    }

                    // seq 为 0 时只发送事件，不生成消息
                    if (groupMessagePb.getMsgSeq() == 0) {
                        // Sequence 0 marks a status that is never stored. Status 4 posts a
                        // TransferProgressEvent with flag 0 and status 5 with flag 1, regardless
                        // of main. Any other status at sequence 0 is dropped silently.
                        if (statusMessage.getStatus() == 4) {
                            EventParams.TransferProgressEvent event = new EventParams.TransferProgressEvent(groupMessagePb.getGroupId(), 0, statusMessage.getUid(), statusMessage.getSeatid());
                            EventBus.getDefault().post(event);
                        } else if (statusMessage.getStatus() == 5) {
                            EventParams.TransferProgressEvent event = new EventParams.TransferProgressEvent(groupMessagePb.getGroupId(), 1, statusMessage.getUid(), statusMessage.getSeatid());
                            EventBus.getDefault().post(event);
                        }

                        return null;
                    }

                    message = toGroupChatMessage(groupMessagePb, true);
                    message.setNotShowNotification(sysMessageExt.getNotShowNotification());

                    // The body starts empty, so a status outside 0 to 3 yields a message with
                    // empty text rather than the wire body.
                    message.body = "";
                    long statusUid = statusMessage.getUid();
                    long groupId = groupMessagePb.getGroupId();
                    UserCache userCache = UserCacheManager.getCached(statusUid);
                    String displayName = null;
                    // For other users the display name prefers the locally cached contact name and
                    // falls back to the pushed fullname. The pushed name is also used for the
                    // current account, but that case takes the "you" strings below.
                    if (statusUid != AccountManager3.getInstance().getUuid() && userCache != null) {
                        displayName = AppUtils.getDisplayName(userCache);
                    } else {
                        displayName = statusMessage.getFullname();
                    }
                    // On start, main adds the group to ChatManager's shared syncIds set, sets
                    // subSystemType 4 and posts a FriendActionEvent. A non-main parse instead
                    // stores the same event in attachmentInfo.
                    if (statusMessage.getStatus() == 0) { //开播
                        if (main) {
                            ChatManager.getInstance().syncIds.add(groupId); //更新同步消息标志
                            message.setSubSystemType(4);
                            EventBus.getDefault().post(new EventParams.FriendActionEvent(groupId, statusUid, true));
                        } else {
                            message.attachmentInfo = new EventParams.FriendActionEvent(groupId, statusUid, true);
                        }

                        if (statusUid == AccountManager3.getInstance().getUuid()) {
                            message.body = AppEnv.getAppContext().getResources().getString(R.string.you_live_start);
                        } else {
                            message.body = String.format(AppEnv.getAppContext().getResources().getString(R.string.live_start), displayName);
                        }
                    } else if (statusMessage.getStatus() == 1) { //观看
                        // Join and leave post a ReadStateEvent carrying the seat id, true for
                        // joining and false for leaving. These events are posted only when main is
                        // true.
                        if (statusUid == AccountManager3.getInstance().getUuid()) {
                            message.body = AppEnv.getAppContext().getResources().getString(R.string.you_live_join);
                        } else {
                            message.body = String.format(AppEnv.getAppContext().getResources().getString(R.string.live_join), displayName);
                        }

                        if (main) {
                            EventParams.ReadStateEvent event = new EventParams.ReadStateEvent(groupId, statusUid, statusMessage.getSeatid(), true);
                            EventBus.getDefault().post(event);
                        }
                    } else if (statusMessage.getStatus() == 2) { //退出
                        // The leave case mirrors the join case above, with the leave strings and a
                        // false flag on the ReadStateEvent.
                        if (statusUid == AccountManager3.getInstance().getUuid()) {
                            message.body = AppEnv.getAppContext().getResources().getString(R.string.you_live_leave);
                        } else {
                            message.body = String.format(AppEnv.getAppContext().getResources().getString(R.string.live_leave), displayName);
                        }

                        if (main) {
                            EventParams.ReadStateEvent event = new EventParams.ReadStateEvent(groupId, statusUid, statusMessage.getSeatid(), false);
                            EventBus.getDefault().post(event);
                        }
                    } else if (statusMessage.getStatus() == 3) { //结束
                        // End is the inverse of start. It removes the group from syncIds and
                        // carries a FriendActionEvent with false, either posted or attached
                        // depending on main.
                        if (main) {
                            ChatManager.getInstance().syncIds.remove(groupId); //更新同步消息标志
                            EventBus.getDefault().post(new EventParams.FriendActionEvent(groupId, statusUid, false));
                        } else {
                            message.attachmentInfo = new EventParams.FriendActionEvent(groupId, statusUid, false);
                        }

                        if (statusUid == AccountManager3.getInstance().getUuid()) {
                            message.body = AppEnv.getAppContext().getResources().getString(R.string.you_live_end);
                        } else {
                            message.body = String.format(AppEnv.getAppContext().getResources().getString(R.string.live_end), displayName);
                        }
                    }

                    return message;
                } else {
                    return buildGroupSysMessageOfType(sysMessageExt.getType(), groupMessagePb, main);
                }
            } else if (groupMessagePb.getMsgType() == 1) { //文本消息
                // Group text messages decode msgExt as UTF-8 and parse the extra in the same way
                // as the one-to-one text branch.
                message = toGroupChatMessage(groupMessagePb, false);

                try {
                    if (groupMessagePb.getMsgExt() != null) {
                        String strMsgExt = groupMessagePb.getMsgExt().toStringUtf8();
                        ExtMessage extra = ChatMessageUtils.parseExtra(strMsgExt, 1);
                        message.setExtWithExtra(strMsgExt, extra);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return message;
            } else if (groupMessagePb.getMsgType() == 2) { //图片消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    // Group media extensions are parsed directly as protobuf, with no encryptType
                    // branch. A parse failure leaves the message without an extra.
                    MiliaoMessageCommon.ImageMessage imageMessage = MiliaoMessageCommon.ImageMessage.parseFrom(groupMessagePb.getMsgExt());
                    ImageMsg extraMsg = new ImageMsg();
                    extraMsg.mimeType = imageMessage.getMimeType();
                    extraMsg.md5 = imageMessage.getMd5();
                    extraMsg.fileName = imageMessage.getFileName();
                    extraMsg.size = imageMessage.getSize();
                    extraMsg.height = imageMessage.getHeight();
                    extraMsg.width = imageMessage.getWidth();
                    extraMsg.url = imageMessage.getUrl();
                    extraMsg.isOriginal = imageMessage.getIsOriginal();

                    message.setExtra(extraMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 5) { //视频消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    MiliaoMessageCommon.VideoMessage videoMessage = MiliaoMessageCommon.VideoMessage.parseFrom(groupMessagePb.getMsgExt());
                    VideoMsg extraMsg = new VideoMsg();
                    extraMsg.mimeType = videoMessage.getMimeType();
                    extraMsg.playTime = videoMessage.getPlayTime();
                    extraMsg.md5 = videoMessage.getMd5();
                    extraMsg.fileName = videoMessage.getFileName();
                    extraMsg.size = videoMessage.getSize();
                    extraMsg.height = videoMessage.getHeight();
                    extraMsg.width = videoMessage.getWidth();
                    extraMsg.coverUrl = videoMessage.getCoverUrl();
                    extraMsg.coverMd5 = videoMessage.getCoverMd5();
                    extraMsg.url = videoMessage.getUrl();
                    message.setExtra(extraMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 3 ||
                    groupMessagePb.getMsgType() == 23) {// 语音消息
                // Types 3 and 23 share the AudioMessage layout here too. The stored messageType
                // keeps whichever number arrived.
                message = toGroupChatMessage(groupMessagePb, false);

                try {
                    MiliaoMessageCommon.AudioMessage audioMessage = MiliaoMessageCommon.AudioMessage.parseFrom(groupMessagePb.getMsgExt());
                    AudioMsg extraMsg = new AudioMsg();
                    extraMsg.mimeType = audioMessage.getMimeType();
                    extraMsg.duration = audioMessage.getDuration();
                    extraMsg.md5 = audioMessage.getMd5();
                    extraMsg.fileName = audioMessage.getFileName();
                    extraMsg.size = audioMessage.getSize();
                    extraMsg.url = audioMessage.getUrl();
                    message.setExtra(extraMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 9) { //名片消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    MiliaoMessageCommon.ContactCard cardMessage = MiliaoMessageCommon.ContactCard.parseFrom(groupMessagePb.getMsgExt());
                    // The phone and email arrays are sized from the repeated field counts, so
                    // empty lists become zero-length arrays.
                    String[] phones = new String[cardMessage.getPhoneCount()];
                    for (int i = 0; i < cardMessage.getPhoneCount(); i++) {
                        phones[i] = cardMessage.getPhone(i);
                    }
                    String[] emails = new String[cardMessage.getEmailCount()];
                    for (int i = 0; i < cardMessage.getEmailCount(); i++) {
                        emails[i] = cardMessage.getEmail(i);
                    }
                    ExtContactCard cardMsg = new ExtContactCard();
                    cardMsg.phones = phones;
                    cardMsg.emails = emails;
                    cardMsg.name = cardMessage.getName();
                    cardMsg.firstName = cardMessage.getFirstName();
                    cardMsg.lastName = cardMessage.getLastName();
                    message.setExtra(cardMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 6) { //用户名片消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    // User cards in groups are flattened exactly as in the one-to-one path,
                    // including the nested FullName and Phone.
                    MiliaoMessageCommon.UserCardMessage cardMessage = MiliaoMessageCommon.UserCardMessage.parseFrom(groupMessagePb.getMsgExt());
                    ExtUserCardMsg cardMsg = new ExtUserCardMsg();
                    cardMsg.uid = cardMessage.getUid();
                    MixchatCommon.FullName fullname = cardMessage.getFullname();
                    if (fullname != null) {
                        cardMsg.firstName = fullname.getFirstName();
                        cardMsg.lastName = fullname.getLastName();
                    }
                    cardMsg.name = cardMessage.getName();
                    cardMsg.icon = cardMessage.getIcon();
                    cardMsg.corp = cardMessage.getCorp();
                    cardMsg.age = cardMessage.getAge();
                    cardMsg.sex = cardMessage.getSex();
                    MixchatCommon.Phone phone = cardMessage.getPhone();
                    if (phone != null) {
                        cardMsg.phone = phone.getPhone();
                        cardMsg.regionCode = phone.getRegionCode();
                    }
                    message.setExtra(cardMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 7) { //位置消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    MiliaoMessageCommon.LocationMessage locationMessage = MiliaoMessageCommon.LocationMessage.parseFrom(groupMessagePb.getMsgExt());
                    ExtLocationMsg locationMsg = new ExtLocationMsg();
                    locationMsg.sender = locationMessage.getBy();
                    locationMsg.locationName = locationMessage.getLocationName();
                    locationMsg.locationDetail = locationMessage.getLocationDetail();

                    // As in the one-to-one branch, a malformed longitude skips the latitude, but
                    // the location is still attached with its name and detail.
                    try {
                        if (!TextUtils.isEmpty(locationMessage.getLongitude())) {
                            locationMsg.longitude = Double.parseDouble(locationMessage.getLongitude());
                        }
                        if (!TextUtils.isEmpty(locationMessage.getLatitude())) {
                            locationMsg.latitude = Double.parseDouble(locationMessage.getLatitude());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    message.setExtra(locationMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return message;
            } else if (groupMessagePb.getMsgType() == 10) {// 文件消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    // Group file messages produce the same ResourceMsg fields as one-to-one file
                    // messages, including resid and the attachment string.
                    MiliaoMessageCommon.FileMessage fileMessage = MiliaoMessageCommon.FileMessage.parseFrom(groupMessagePb.getMsgExt());
                    fileMessage.getUrl();
                    ResourceMsg resourceMsg = new ResourceMsg();
                    resourceMsg.mimeType = fileMessage.getMimeType();
                    resourceMsg.url = fileMessage.getUrl();
                    resourceMsg.size = fileMessage.getFileSize();
                    resourceMsg.md5 = fileMessage.getMd5();
                    resourceMsg.fileName = fileMessage.getFileName();
                    resourceMsg.resid = fileMessage.getResid();
                    resourceMsg.attachment = fileMessage.getAttachement();
                    message.setExtra(resourceMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            } else if (groupMessagePb.getMsgType() == 11) {// @消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    // Only atType 1 copies the mentioned users. Type 2 and any other value keep
                    // atUsers as an empty list. Readers can iterate atUsers without a null check,
                    // and must use atType to tell mentions of everyone from specific users.
                    MiliaoMessageCommon.AtMessage atMessage = MiliaoMessageCommon.AtMessage.parseFrom(groupMessagePb.getMsgExt());
                    int type = atMessage.getAtType();
                    List<MiliaoMessageCommon.AtUserInfo> atUsers = atMessage.getAtUsersList();
                    List<AtMsg.AtUser> users = new ArrayList<>();
                    AtMsg msg = new AtMsg();
                    msg.atType = atMessage.getAtType();
                    msg.atUsers = users;
                    if (type == 1 && atUsers != null) { //指定@用户
                        for (MiliaoMessageCommon.AtUserInfo u : atUsers) {
                            AtMsg.AtUser user = new AtMsg.AtUser();
                            user.userId = u.getAtUserId();
                            user.userName = u.getAtUserName();
                            users.add(user);
                        }
                    }

                    message.setExtra(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return message;
            } else if (groupMessagePb.getMsgType() == 61) { //贴图消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    MiliaoMessageCommon.StickerMessage stickerMessage = MiliaoMessageCommon.StickerMessage.parseFrom(groupMessagePb.getMsgExt());
                    MixchatStickerC2S.Sticker pbsticker = stickerMessage.getSticker();
                    ExtStickeyMsg extranMsg = new ExtStickeyMsg();
                    // Uses the same id derivation as the one-to-one branch. A non-zero id from src
                    // 0 is kept, other sources are negated, and a missing id becomes the negated
                    // hash of the sticker URL.
                    if (pbsticker.hasStickerId() && pbsticker.getStickerId() != 0) {
                        if (pbsticker.getSrc() == 0) {
                            extranMsg.stickerId = pbsticker.getStickerId();
                        } else {
                            extranMsg.stickerId = -Math.abs(pbsticker.getStickerId());
                        }
                    } else {
                        extranMsg.stickerId = -Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(pbsticker.getStickerUrl()));
                    }
                    extranMsg.size = pbsticker.getSize();
                    extranMsg.thumbnailUrl = pbsticker.getThumbnailUrl();
                    extranMsg.stickerUrl = pbsticker.getStickerUrl();
                    extranMsg.width = pbsticker.getWidth();
                    extranMsg.size = pbsticker.getLength();
                    extranMsg.type = pbsticker.getType();
                    extranMsg.src = pbsticker.getSrc();
                    message.setExtra(extranMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return message;
            } else if (groupMessagePb.getMsgType() == 70) { //直播礼物消息
                message = toGroupChatMessage(groupMessagePb, false);
                try {
                    // Gift messages take their sender from the gift payload, not from the push.
                    // The sequence is forced to 0. Name, cover and Gift object come from
                    // GiftManager.getGift, and an unknown gift id leaves them unset while the
                    // message is still returned.
                    MiliaoGroupMessage.LivePressentMessage giftMessage = MiliaoGroupMessage.LivePressentMessage.parseFrom(groupMessagePb.getMsgExt());
                    if (giftMessage != null) {
                        GiftMsg gm = new GiftMsg();
                        gm.senderId = giftMessage.getUid();
                        gm.senderName = giftMessage.getUserName();
                        gm.senderIcon = giftMessage.getUserAvatar();
                        gm.anchorId = giftMessage.getAnchorId();
                        gm.giftId = giftMessage.getGiftId();
                        gm.type = giftMessage.getType();
                        gm.senderCount = giftMessage.getCount();
                        gm.source = 1;

                        Gift gift = GiftManager.getInstance().getGift(gm.giftId);
                        if (gift != null) {
                            gm.imgUrl = gift.getCoverUrl();
                            gm.giftName = gift.getLocalizedName();
                            gm.gift = gift;

                            FriendiumLog.error("--收到礼物 name=" + gm.giftName + ",count=" + giftMessage.getCount() + ",groupId=" + groupMessagePb.getGroupId() + "," + gm.senderName);
                        }

                        message.setSenderId(gm.senderId);
                        message.setSenderName(gm.senderName);
                        message.setSenderIcon(gm.senderIcon);
                        message.setExtra(gm);
                        message.setSequence(0L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This check runs after the try, so even when the gift payload failed to parse, a
                // message whose push sender is the current account returns null.
                if (message.getSenderId() == AccountManager3.getInstance().getUuid()) { //忽略自己赠送的礼物
                    return null;
                }
                return message;
            } else {
                // Unknown group types become type -1 with the localized placeholder. This branch
                // then falls through to the return of message at the end.
                message = toGroupChatMessage(groupMessagePb, false);
                message.setMessageType(-1);
                String strBody = AppEnv.getAppContext().getResources().getString(R.string.subscribe_xmpp_message_body);
                message.setBody(strBody);
            }
        } catch (Exception e) {
            // Any exception discards the packet, including a failed outer push parse, a bad
            // SysMessageExt, or an uncaught error in an inline system branch.
            FriendiumLog.warn("Group Exception:" + e.getMessage());
            return null;
        }
        return message;
    }

    //加入群聊或创建群聊的系统消息
    private ChatMessage buildGroupSysMessage(MiliaoGroupMessage.SysMessageExt sysMessageExt, MiliaoGroupMessage.GroupMessage groupMessage, boolean joinGroup, boolean main) {
        // Builds the create notice (joinGroup false) or the join notice (joinGroup true). Null is
        // returned for null input, for a payload with no joiners, and for a parse failure. The
        // join path also restores our own group and member state and may refresh the group.
        if (groupMessage == null) {
            return null;
        }

        long groupId = groupMessage.getGroupId();
        groupMessage.getMsgSeq();
        // Cached group info is read up front because the direct-join branch below increments its
        // member count in place.
        GroupInfo groupInfoCache = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
        FriendiumLog.warn("---insertGroupThreadsToDb groupInfoCache=" + (groupInfoCache == null ? 0 : groupInfoCache.getMemberCount()));

        if (sysMessageExt == null) {
            return null;
        }

        try {
            if (joinGroup) {
                MiliaoGroupMessage.JoinGroupSysMessage joinGroupSysMessage = MiliaoGroupMessage.JoinGroupSysMessage.parseFrom(sysMessageExt.getMsgExt());
                // Join payloads with zero joiners fall through to the null return. The caller then
                // returns null for the whole packet.
                if (joinGroupSysMessage != null && joinGroupSysMessage.getJoinersCount() > 0) {
                    int joinersCount = joinGroupSysMessage.getJoinersCount();
                    StringBuilder sbName = new StringBuilder();

                    boolean containsMine = false;
                    int byWay = joinGroupSysMessage.getByWay();
                    // 加入群聊
                    for (int i = 0; i < joinersCount; i++) {
                        long uid = joinGroupSysMessage.getJoiners(i).getMemberId();
                        // containsMine latches to true as soon as any joiner is the current
                        // account. Later joiners cannot reset it.
                        if (!containsMine) {
                            containsMine = uid == AccountManager3.getInstance().getUuid();
                        }
                        String name;
                        // The current account is named with its own display name rather than a
                        // "you" text. Other joiners go through the cache lookup in
                        // getMemberDisplayName.
                        if (uid == AccountManager3.getInstance().getUuid()) {
                            name = AccountManager3.getInstance().getDisplayName();
                        } else {
                            name = getMemberDisplayName(groupId, uid, joinGroupSysMessage.getJoiners(i).getMemberNick(), (byWay != 1 && sbName.length() == 0));
                        }
                        sbName.append(name);
                        // A separator is appended after every joiner except the last. The Chinese
                        // locale uses "、 " and all others use ", ", so joiners A, B and C become
                        // "A, B, C".
                        if (i != joinersCount - 1) { // means it is not the last, add a comma then.
                            if ("zh".equals(LocaleUtils.getLocale().getLanguage())) {
                                sbName.append("、 ");
                            } else {
                                sbName.append(", ");
                            }
                        }
                    }

                    // When the account rejoins, a cached memberLimit of -1 on the group and a role
                    // of -1 on our member record are both set back to 2 in cache and database.
                    // This happens only when main is true.
                    if (containsMine && main) {
                        // 自己重新加入群组时，恢复群和成员的状态
                        GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupId);
                        if (cachedGroupInfo != null) {
                            if (cachedGroupInfo.getMemberLimit() == -1) {
                                cachedGroupInfo.setMemberLimit(2);
                                GroupCacheManager.INSTANCE.putGroupInfo(cachedGroupInfo);
                                GroupDbHelper.INSTANCE.updateGroup(cachedGroupInfo);
                            }
                        }

                        GroupMember member = GroupCacheManager.INSTANCE.getMember(groupId, AccountManager3.getInstance().getUuid());
                        if (member != null && member.getRole() == -1) {
                            member.setRole(2);
                            GroupDbHelper.INSTANCE.updateGroupMemberInfo(member);
                            GroupCacheManager.INSTANCE.putMember(member);
                        }
                    }

                    String msgEnd;
                    long handlerId = joinGroupSysMessage.getHandler().getMemberId();
                    String handlerName = getMemberDisplayName(groupId, handlerId, joinGroupSysMessage.getHandler().getMemberNick(), true);

                    String msgGroupJoin;
                    // Invitations (byWay 1) have three wordings. One is for when we invited
                    // others, one for when only we were invited, and one for when someone invited
                    // several users. Every other byWay uses the direct-join wording below.
                    if (byWay == 1) { //邀请
                        if (handlerId == AccountManager3.getInstance().getUuid()) { //你邀请了一群用户加入群组
                            // Persian uses a separate plural string when more than one person was
                            // invited. The text is then bidi-wrapped in Persian and Arabic locales
                            // so mixed-direction names render in order.
                            if (joinersCount > 1 && LocaleDateUtils.isPersianLocale(AppEnv.getAppContext()))
                                msgGroupJoin = BidiUtils.formatBidiArg(R.string.group_sys_msg_add_you_1_Persian_more_ppl, sbName.toString());
                            else
                                msgGroupJoin = BidiUtils.formatBidiArg(R.string.group_sys_msg_add_you_1, sbName.toString());
                            if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext()) || LocaleDateUtils.isArabicLocale(AppEnv.getAppContext()))
                                msgGroupJoin = BidiUtils.wrapBidi(msgGroupJoin, 1);
                        } else if (containsMine && joinersCount == 1) { //你被某某邀请
                            msgGroupJoin = BidiUtils.formatBidiArg(R.string.group_sys_msg_add_you_2, handlerName);
                        } else { //某某邀请多名用户
                            String msg = BidiUtils.formatBidiArgs(R.string.group_sys_msg_add, handlerName, sbName.toString());
                            msgEnd = AppEnv.getAppContext().getResources().getString(R.string.group_sys_msg_add_end);
                            String text = msg + msgEnd;
                            if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext()) || LocaleDateUtils.isArabicLocale(AppEnv.getAppContext()))
                                text = BidiUtils.wrapBidi(text, 1);
                            msgGroupJoin = text;
                        }
                    } else { //群成员主动申请加入讨论组或者直接加入
                        // Only the direct-join path increments the cached member count, and only
                        // when main is true. For example, 10 members plus 2 joiners gives 12. The
                        // invite path leaves the count to the later refresh.
                        if (main && groupInfoCache != null && joinersCount > 0) {
                            groupInfoCache.setMemberCount(groupInfoCache.getMemberCount() + joinersCount);
                        }

                        if (joinersCount == 1 && containsMine) { //加入了这个讨论组
                            msgGroupJoin = AppEnv.getAppContext().getResources().getString(R.string.group_sys_msg_join_you);
                        } else { //加入了这个讨论组
                            String msg = sbName.toString() + AppEnv.getAppContext().getResources().getString(R.string.group_sys_msg_join);
                            if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext()) || LocaleDateUtils.isArabicLocale(AppEnv.getAppContext()))
                                msg = BidiUtils.wrapBidi(msg, 1);
                            msgGroupJoin = msg;
                        }
                    }

                    //是自己，那么更新群聊界面
                    if (containsMine && ChatManager.getInstance().isPendingPair(1, groupId) && main) {
                        // The ChatFlagEvent is posted only when we are among the joiners,
                        // isPendingPair(1, groupId) reports true, and main is true.
                        EventParams.ChatFlagEvent event = new EventParams.ChatFlagEvent(groupId, true);
                        EventBus.getDefault().post(event);
                    }

                    // The message is built only after the text is known. The notification flag
                    // comes from SysMessageExt, and the mute flag is copied from the join payload.
                    ChatMessage groupChatMessage = toGroupChatMessage(groupMessage, true);
                    groupChatMessage.setNotShowNotification(sysMessageExt.getNotShowNotification());
                    groupChatMessage.body = msgGroupJoin;
                    groupChatMessage.mute = joinGroupSysMessage.getMute();

                    // When main is true, a full group and member refresh follows every join
                    // notice, in addition to the local fixes made above.
                    if (main) {
                        //更新群信息和群成员
                        GroupManager.INSTANCE.updateGroupInfoAndMembers(groupId);
                    }

                    return groupChatMessage;
                }
            } else { // first created
                MiliaoGroupMessage.CreateGroupSysMessage createGroupSysMessage = MiliaoGroupMessage.CreateGroupSysMessage.parseFrom(sysMessageExt.getMsgExt());
                if (createGroupSysMessage != null && createGroupSysMessage.getJoinersCount() > 0) {
                    createGroupSysMessage.getJoinersCount();
                    long owner = createGroupSysMessage.getFrom().getMemberId();
                    // When we created the group, it is added to ChatManager's pendingReadIds
                    // regardless of main.
                    if (owner == AccountManager3.getInstance().getUuid()) {
                        ChatManager.getInstance().pendingReadIds.add(groupId);
                    }
                    String name = getMemberDisplayName(groupId, owner, createGroupSysMessage.getFrom().getMemberNick(), true);
                    String strCreatedGroup;
                    if (owner == AccountManager3.getInstance().getUuid()) { //你创建了群聊
                        strCreatedGroup = AppEnv.getAppContext().getString(R.string.group_create_msg_you);
                    } else { // UID创建了群聊
                        strCreatedGroup = String.format(AppEnv.getAppContext().getString(R.string.group_create_msg), name);
                    }

                    ChatMessage groupChatMessage = toGroupChatMessage(groupMessage, true);
                    groupChatMessage.setNotShowNotification(sysMessageExt.getNotShowNotification());
                    groupChatMessage.body = strCreatedGroup;
                    return groupChatMessage;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        // Reached on a parse failure or when there are zero joiners. The caller passes this null
        // through as the result for the packet.
        return null;
    }

    /**
     * Builds the left or kicked notice. It names every removed member and, when main is true,
     * tells GroupManager about each removal. It then reacts differently depending on whether the
     * last removed member is the current account. Only a parse failure makes it return null.
     */
    private ChatMessage buildGroupExitMessage(MiliaoGroupMessage.GroupMessage groupMessage, boolean main) {
        if (groupMessage == null) {
            return null;
        }

        groupMessage.getMsgSeq();
        groupMessage.getTimestamp();
        long groupId = groupMessage.getGroupId();

        StringBuilder sbnames = new StringBuilder();
        int notShowNotification = 0;
        List<Long> userList = new ArrayList<>();
        long memberId = 0L;
        // These defaults apply when the payload lists no removed members. byWay stays 1 and the
        // names stay empty, so such a message is worded as a departure with no names.
        int byWay = 1;
        String kickerName = "";
        long kickerId = 0L;

        try {
            // The SysMessageExt is parsed a second time from the raw message, because only the
            // GroupMessage is passed to this method.
            MiliaoGroupMessage.SysMessageExt sysMessageExt = MiliaoGroupMessage.SysMessageExt.parseFrom(groupMessage.getMsgExt());
            MiliaoGroupMessage.ExitGroupSysMessage exitMsgInfo = MiliaoGroupMessage.ExitGroupSysMessage.parseFrom(sysMessageExt.getMsgExt());
            notShowNotification = sysMessageExt.getNotShowNotification();
            if (exitMsgInfo != null && exitMsgInfo.getDeleteorsCount() > 0) {
                for (int i = 0; i < exitMsgInfo.getDeleteorsCount(); i++) {
                    userList.add(exitMsgInfo.getDeleteorsList().get(i).getMemberId());
                    // Each removal is reported to GroupManager individually while the names are
                    // being built. This happens only when main is true.
                    if (main) {
                        GroupManager.INSTANCE.handleMemberRemoved(groupId, exitMsgInfo.getDeleteorsList().get(i).getMemberId());
                    }
                    sbnames.append(getMemberDisplayName(groupId, exitMsgInfo.getDeleteorsList().get(i).getMemberId(), exitMsgInfo.getDeleteorsList().get(i).getMemberNick(), false));

                    // Separators go between names only. Chinese uses "、 ", right-to-left locales a
                    // bidi-wrapped separator, and all others ", ".
                    if (i < exitMsgInfo.getDeleteorsCount() - 1) {
                        if ("zh".equals(LocaleUtils.getLocale().getLanguage())) {
                            sbnames.append("、 ");
                        } else if (BidiUtils.isRtlLocale(AppEnv.getAppContext())) {
                            sbnames.append(BidiUtils.wrapBidi(" و ", 1));
                        } else {
                            sbnames.append(", ");
                        }
                    }
                }

                // memberId is the last removed member, so only that member decides the self branch
                // below. For account 42, removing [7, 42] takes the self path, while removing [42,
                // 7] does not.
                memberId = exitMsgInfo.getDeleteors(exitMsgInfo.getDeleteorsCount() - 1).getMemberId();

                // 是否被踢出来
                byWay = exitMsgInfo.getByWay();
                // A byWay of 2 marks a kick. The handler is then resolved as the kicker, and only
                // that case uses kickerName and kickerId.
                if (byWay == 2) {
                    kickerId = exitMsgInfo.getHandler().getMemberId();
                    kickerName = getMemberDisplayName(groupId, kickerId, exitMsgInfo.getHandler().getMemberNick(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        ChatMessage groupChatMessage = toGroupChatMessage(groupMessage, true);
        groupChatMessage.setNotShowNotification(notShowNotification);

        // When we left by ourselves (byWay 1), the message returns immediately with statType 2 and
        // the body from toGroupChatMessage. The text built below is never applied in that case.
        if (memberId == AccountManager3.getInstance().getUuid()) { //刚好被踢出来的人是自己
            if (byWay == 1) { //主动退出
                groupChatMessage.setStatType(2);
                groupChatMessage.setNotShowNotification(notShowNotification);

                return groupChatMessage;
            } else {
                // When we were kicked and isPendingPair(1, groupId) reports true, main clears the
                // cached notice, removes the group from ignoredIds and posts ChatFlagEvent(false).
                // A non-main parse instead marks subSystemType 1. Both then fall through to build
                // the text.
                if (ChatManager.getInstance().isPendingPair(1, groupId)) {
                    if (main) {
                        FriendiumLog.error("---收到在线push，踢除我");
                        GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId);
                        if (groupInfo != null) {
                            groupInfo.setNotice("");
                            ChatManager.getInstance().ignoredIds.remove(groupId);
                        }

                        //通知更新群聊界面
                        EventParams.ChatFlagEvent event = new EventParams.ChatFlagEvent(groupId, false);
                        EventBus.getDefault().post(event);
                    } else {
                        groupChatMessage.setSubSystemType(1);
                    }
                }
            }
        } else {
            // When another member left and main is true, a RangeEvent is posted if
            // isPendingPair(1, groupId) reports true, and the group and its members are refreshed.
            if (main) {
                if (ChatManager.getInstance().isPendingPair(1, groupId)) {
                    EventParams.RangeEvent event = new EventParams.RangeEvent(groupId, memberId);
                    EventBus.getDefault().post(event);
                }

                //更新群信息和群成员
                GroupManager.INSTANCE.updateGroupInfoAndMembers(groupId);
            }

        }

        // byWay 1 uses the left string with the joined names. byWay 2 uses either the "you kicked"
        // string or the kicker string. Any other byWay leaves the body empty.
        String updateText = "";
        if (byWay == 1) {
            String result = BidiUtils.formatBidiArg(R.string.gmsg_left_group, sbnames.toString());
            updateText = result;
        } else if (byWay == 2) {
            if (kickerId == AccountManager3.getInstance().getUuid()) { //你将群成员踢至群外
                String result = BidiUtils.formatBidiArg(R.string.group_exit_text_you1, sbnames.toString());
                updateText = result;
            } else { //群成员被KICKER踢至群外
                String result = BidiUtils.formatBidiArgs(R.string.group_exit_text, kickerName, sbnames.toString());
                updateText = result;
            }
        }

        if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext()) || LocaleDateUtils.isArabicLocale(AppEnv.getAppContext()))
            updateText = BidiUtils.wrapBidi(updateText, 1);
        groupChatMessage.body = updateText;
        return groupChatMessage;
    }

    /**
     * Resolves the display name of a member in this order. The current account gets the "you"
     * text. Otherwise the user cache is tried, then, when groupId is positive, the cached group
     * member nickname, and finally defaultNick.
     */
    public String getMemberDisplayName(long groupId, long uuid, String defaultNick, boolean full) {
        if (uuid == AccountManager3.getInstance().getUuid()) {
            // full selects between AppUtils.getYouText and getYouLowerCaseText. Callers pass true
            // for a name at the start of a sentence and false inside a list.
            return full ? AppUtils.getYouText() : AppUtils.getYouLowerCaseText();
        }

        String name = null;

        UserCache userCache = UserCacheManager.getCached(uuid);
        if (userCache != null) {
            name = AppUtils.getDisplayName(userCache);
        } else if (groupId > 0) {
            GroupMember member = GroupCacheManager.INSTANCE.getCachedMember(groupId, uuid);
            if (member != null) {
                name = StringUtils.emptyIfNull(member.getNickName());
            }
        }

        // Both an empty cache name and a missing one fall back to defaultNick passed through
        // StringUtils.emptyIfNull.
        if (TextUtils.isEmpty(name)) {
            name = StringUtils.emptyIfNull(defaultNick);
        }

        return name;
    }

    /**
     * 处理消息 title
     */
    private ChatMessage buildGroupSysMessageOfType(int kind, MiliaoGroupMessage.GroupMessage groupMessage, boolean main) {
        // kind is the SysMessageExt type that the caller has already read. The extension is parsed
        // again here to reach the notification flag and the inner payload. Any exception is
        // printed, and a message is still built from whatever text was computed before the
        // failure.
        String text = "";
        boolean handledSeq = false;
        int notShowNotification = 0;
        int newMsg = 0;

        try {
            MiliaoGroupMessage.SysMessageExt sysMessageExt = MiliaoGroupMessage.SysMessageExt.parseFrom(groupMessage.getMsgExt());
            notShowNotification = sysMessageExt.getNotShowNotification();

            // Ownership transfer shows either "you are the new owner" or the new owner's name.
            // When main is true, group info is refetched so the cached owner changes.
            if (kind == 6) { //群主转让
                MiliaoGroupMessage.TransferGroupOwnerSysMessage transferGroupOwnerSysMessage = MiliaoGroupMessage.TransferGroupOwnerSysMessage.parseFrom(sysMessageExt.getMsgExt());
                MiliaoGroupMessage.MemberInfo newOwner = transferGroupOwnerSysMessage.getNewOwner();
                String who = getMemberDisplayName(groupMessage.getGroupId(), newOwner.getMemberId(), newOwner.getMemberNick(), true);
                if (newOwner.getMemberId() == AccountManager3.getInstance().getUuid()) {
                    text = AppEnv.getAppContext().getString(R.string.group_sys_msg_new_owner_you);
                } else {
                    text = BidiUtils.formatBidiArg(R.string.group_sys_msg_new_owner, who);
                }

                if (main) {
                    GroupManager.INSTANCE.getGroupInfoFromServer(groupMessage.getGroupId(), null); //主动更新信息，群Owner变更了
                }

            } else if (kind == 8) { //群管理员变更
                // Admin changes produce no text, so the body is empty and statType becomes 2
                // through handledSeq. The payload is only inspected when main is true.
                handledSeq = true;
                if (main) {
                    boolean addAdmin = false;
                    try {
                        MiliaoGroupMessage.GroupMemberRoleChangeSysMessage roleChangeSysMessage = MiliaoGroupMessage.GroupMemberRoleChangeSysMessage.parseFrom(sysMessageExt.getMsgExt());
                        List<MiliaoGroupMessage.MemberInfo> admins = roleChangeSysMessage.getAdminsList();
                        if (admins != null && admins.size() > 0) {
                            for (MiliaoGroupMessage.MemberInfo info : admins) {
                                if (info == null)
                                    continue;
                                if (info.getMemberId() == AccountManager3.getInstance().getUuid()) {
                                    addAdmin = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When the account itself became an admin, the whole group info is refetched.
                    // Otherwise only the member list is reinitialised.
                    if (addAdmin) {
                        GroupManager.INSTANCE.getGroupInfoFromServer(groupMessage.getGroupId(), null); //主动更新信息，身份变化了
                    } else {
                        GroupCacheManager.INSTANCE.initGroupMembers(groupMessage.getGroupId(), null); //主动更新成员信息，身份变化了
                    }
                }
            } else if (kind == 3) { //群名称修改
                // Renames name the actor as "you" or by display name, followed by the new name.
                // When main is true, the new name is written to the database and then to the
                // cache.
                MiliaoGroupMessage.UpdateGroupInfoSysMessage updateGroupInfo = MiliaoGroupMessage.UpdateGroupInfoSysMessage.parseFrom(sysMessageExt.getMsgExt());
                MiliaoGroupMessage.MemberInfo memberInfo = updateGroupInfo.getHandler();
                String result;
                if (memberInfo.getMemberId() == AccountManager3.getInstance().getUuid()) {
                    result = BidiUtils.formatBidiArg(R.string.group_sys_msg_new_nick_you, updateGroupInfo.getMsg());
                } else {
                    String who = getMemberDisplayName(groupMessage.getGroupId(), memberInfo.getMemberId(), memberInfo.getMemberNick(), true);
                    result = BidiUtils.formatBidiArgs(R.string.group_sys_msg_new_nick, who, updateGroupInfo.getMsg());
                }
                text = result;

                if (main) {
                    //更新缓存和本地数据的群名
                    GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupMessage.getGroupId());
                    if (cachedGroupInfo != null && updateGroupInfo.getMsg() != null) {
                        cachedGroupInfo.setGroupName(updateGroupInfo.getMsg());
                        GroupDbHelper.INSTANCE.updateGroup(cachedGroupInfo);

                        GroupCacheManager.INSTANCE.putGroupInfo(cachedGroupInfo);

                        //修改群名之后，更新界面
                        if (ChatManager.getInstance().isPendingPair(1, groupMessage.getGroupId())) {
                            // The ConversationIdEvent is posted only when isPendingPair(1,
                            // groupId) reports true, after the cache and database already hold the
                            // new name.
                            EventBus.getDefault().post(new EventParams.ConversationIdEvent(groupMessage.getGroupId()));
                        }
                    }
                }
            } else if (kind == 9) { //变身超级群
                // The upgrade branch changes groupType only on the cached object, not in the
                // database. It and its GroupUpgrade event run regardless of main.
                text = AppEnv.getAppContext().getString(R.string.group_sys_msg_upgrade);

                GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupMessage.getGroupId());
                if (cachedGroupInfo != null) {
                    cachedGroupInfo.setGroupType(1);
                }

                EventBus.getDefault().post(new GroupIdHolders.GroupUpgrade(groupMessage.getGroupId()));

            } else if (kind == 10) { //群组禁言
                // Mute notices join the affected members' names with the locale separator and set
                // mine when the account is among them. The mute duration then picks the wording.
                MiliaoGroupMessage.DisabledChatGroupSysMessage disabledChatMsg = MiliaoGroupMessage.DisabledChatGroupSysMessage.parseFrom(sysMessageExt.getMsgExt());
                if (disabledChatMsg != null) {
                    StringBuilder sbnames = new StringBuilder();
                    List<MiliaoGroupMessage.MemberInfo> members = disabledChatMsg.getMembersList();
                    boolean mine = false;
                    if (members != null && members.size() > 0) {
                        for (int i = 0; i < members.size(); i++) {
                            if (!mine) {
                                mine = members.get(i).getMemberId() == AccountManager3.getInstance().getUuid();
                            }
                            sbnames.append(getMemberDisplayName(groupMessage.getGroupId(), members.get(i).getMemberId(), members.get(i).getMemberNick(), false));

                            if (i < members.size() - 1) {
                                if ("zh".equals(LocaleUtils.getLocale().getLanguage())) {
                                    sbnames.append("、 ");
                                } else if (BidiUtils.isRtlLocale(AppEnv.getAppContext())) {
                                    sbnames.append(BidiUtils.wrapBidi(" و ", 1));
                                } else {
                                    sbnames.append(", ");
                                }
                            }
                        }
                    }

                    // 0 lifts the mute, and -1 makes it permanent. A positive value of 7 or more
                    // uses the week string, while 1 to 6 uses the day string, so 10 gives week and
                    // 3 gives day. Any other negative value leaves the text empty.
                    int timeLimit = disabledChatMsg.getDisabledTime();
                    if (timeLimit == 0) { //解除禁言
                        String result;
                        if (mine) {
                            result = AppEnv.getAppContext().getString(R.string.gmsg_ban_cancel_you);
                        } else {
                            result = BidiUtils.formatBidiArg(R.string.gmsg_ban_cancel, sbnames.toString());
                        }
                        text = result;
                    } else if (timeLimit == -1) { //永久禁言
                        String result;
                        if (mine) {
                            result = AppEnv.getAppContext().getString(R.string.gmsg_ban_forever_you);
                        } else {
                            result = BidiUtils.formatBidiArg(R.string.gmsg_ban_forever, sbnames.toString());
                        }
                        text = result;
                    } else if (timeLimit > 0) { //禁言
                        if (timeLimit / 7 > 0) {
                            String result;
                            if (mine) {
                                result = AppEnv.getAppContext().getString(R.string.gmsg_ban_week_you);
                            } else {
                                result = BidiUtils.formatBidiArg(R.string.gmsg_ban_week, sbnames.toString());
                            }
                            text = result;
                        } else {
                            String result;
                            if (mine) {
                                result = AppEnv.getAppContext().getString(R.string.gmsg_ban_day_you);
                            } else {
                                result = BidiUtils.formatBidiArg(R.string.gmsg_ban_day, sbnames.toString());
                            }
                            text = result;
                        }
                    }

                    // When we are affected and main is true, the cached group's muted flag is set,
                    // the group is written, and a NotifyEvent is posted with the same flag.
                    if (mine && main) {
                        GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupMessage.getGroupId());
                        if (cachedGroupInfo != null) {
                            cachedGroupInfo.setMuted(timeLimit != 0);
                        }

                        GroupDbHelper.INSTANCE.updateGroup(cachedGroupInfo);

                        EventParams.NotifyEvent event = new EventParams.NotifyEvent(timeLimit != 0, groupMessage.getGroupId());
                        EventBus.getDefault().post(event);

                    } else if (mine) {
                        // When we are affected and main is false, the state is carried in
                        // subSystemType instead: 2 for a new mute and 3 for a lifted one.
                        if (timeLimit != 0) {
                            newMsg = 2;
                        } else {
                            newMsg = 3;
                        }
                    }
                }
            } else if (groupMessage.getMsgSeq() > 0) {
                // Unhandled kinds produce an empty body. Those with a positive sequence also get
                // statType 2 through handledSeq. Sequence 0 keeps the statType from
                // toGroupChatMessage.
                handledSeq = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The message is built after the try, so a payload that failed to parse still yields a
        // message with the text computed so far and the notification flag.
        ChatMessage groupChatMessage = toGroupChatMessage(groupMessage, true);
        groupChatMessage.body = text;
        groupChatMessage.setNotShowNotification(notShowNotification);
        groupChatMessage.setSubSystemType(newMsg);
        if (handledSeq) {
            groupChatMessage.setStatType(2);
        }

        // Records the group and the text for every message this method returns, including empty
        // text.
        lastGroupId = groupMessage.getGroupId();
        lastSysMessageText = text;

        return groupChatMessage;
    }

    /**
     * Dispatches MessageNotify packets by notifyType: 6 and 7 are recalls, 8 typing, 10 likes, 11
     * flow notifications and 12 live reminders. send is passed into the recall events. Nothing is
     * returned, and every failure is printed and swallowed.
     */
    public void handleNotifyMessage(PacketData packetData, boolean send) {
        try {
            MiliaoMessageCommon.MessageNotify messageNotify = MiliaoMessageCommon.MessageNotify.parseFrom(packetData.getData());
            if (messageNotify == null) {
                FriendiumLog.error("ChatMessageParserhandleNotifyMessage(), messageNotify == null");
                return;
            }

            // A one-to-one recall marks the recalled messages with statType 2. It fixes the
            // conversation preview and unread count when needed, and finally posts a
            // MultiSelectEvent.
            if (messageNotify.getNotifyType() == 6) { // 撤回单聊消息
                try {
                    MiliaoMessageCommon.RecallChatMessageNotify deleteChatMessageNotify = MiliaoMessageCommon.RecallChatMessageNotify.parseFrom(messageNotify.getNotifyExt());
                    // A recall with from 0 is ignored entirely. No notification, store or event
                    // changes are made.
                    if (0 != deleteChatMessageNotify.getFrom()) {
                        long currentUid = AccountManager3.getInstance().getUuid();

                        // The peer is the other party of the recall, so the same conversation is
                        // found whether we recalled a message or the peer did.
                        long friendId = (deleteChatMessageNotify.getFrom() == currentUid ?
                                deleteChatMessageNotify.getTo() : deleteChatMessageNotify.getFrom());
                        List<Long> del = deleteChatMessageNotify.getSeqArrList();

                        // all combines seqArr with delSeq when delSeq is positive. For example,
                        // seqArr [5, 6] with delSeq 7 gives [5, 6, 7]. A delSeq of 0 adds nothing.
                        List<Long> all = new ArrayList<>();
                        if(del != null) {
                            all.addAll(del);
                        }

                        if (deleteChatMessageNotify.getDelSeq() > 0) {
                            all.add(deleteChatMessageNotify.getDelSeq());
                        }

                        //删除通知栏相关记录
                        NotificationHelper.removeMessages(0, friendId, all);

                        //优先查找内存，查找不到，再去DB中找
                        BuddyPair buddyPair = new BuddyPair(0, friendId);
                        // ChatManager's in-memory conversation is preferred and ChatStore is the
                        // fallback. The conversation can still be null when neither has it.
                        ChatConversation conversation = ChatManager.getInstance().conversations.get(buddyPair);
                        if (conversation == null) {
                            conversation = ChatStore.getInstance().findConversation(0, friendId);
                        }

                        // The conversation's current preview message is captured before any
                        // change. It is used to decide whether the preview must be rebuilt and as
                        // the timestamp fallback.
                        ChatMessage lastMessageBeforeLastRead = null;
                        if (conversation != null) {
                            lastMessageBeforeLastRead = conversation.getMessage();
                        }

                        //本地未读消息中可能会有多条在撤回列表中
                        List<Long> allList = new ArrayList<>();
                        // allList starts as every recalled sequence and shrinks as local matches
                        // are found. What remains are recalls for messages never stored locally.
                        allList.addAll(all);
                        List<ChatMessage> localList = ChatStore.getInstance().findMessagesByIds(0, friendId, all);
                        int hit = 0;
                        boolean recall = false;
                        if (localList != null && !localList.isEmpty()) {
                            for (ChatMessage message : localList) {
                                // The value is boxed, so List.remove removes this sequence by
                                // value rather than treating it as an index.
                                allList.remove(Long.valueOf(message.getSequence()));

                                message.setStatType(2);

                                // hit counts recalled messages above the conversation's read
                                // sequence. With reads up to 10 and recalls of 9, 11 and 12, hit
                                // is 2.
                                if (conversation != null && conversation.getMyReadMsgSeq() < message.getSequence()) {
                                    hit++;
                                }

                                // The preview needs rebuilding when any recalled message is at or
                                // after the preview message's non-zero sequence. With preview 12
                                // and recalls of 11 and 12, recall becomes true.
                                if(!recall && lastMessageBeforeLastRead != null &&
                                        lastMessageBeforeLastRead.getSequence() != 0 && lastMessageBeforeLastRead.getSequence() <= message.getSequence() ) { // 撤回了已读任意一条消息
                                    recall = true;
                                }
                            }

                            ChatStore.getInstance().updateMessages(localList);
                        }

                        // Each missing sequence is stored as a type-1, statType-2 row stamped with
                        // the current time, so the recalled sequence still exists locally.
                        if (allList.size() > 0) { //本地没有的消息，需要插入表中
                            for (Long seq : allList) {
                                ChatMessage message = new ChatMessage();
                                message.setMessageType(1);
                                message.setConversationType(0);
                                message.setTargetId(friendId);
                                message.setStatType(2);
                                message.setSequence(seq.longValue());
                                message.setTimestamp(System.currentTimeMillis());

                                ChatStore.getInstance().saveMessage(message);
                            }
                            allList.clear();
                        }

                        if (recall) { //修改preview消息
                            // The new preview is the last stored message. With none left, the old
                            // timestamp is kept, sendState becomes 1 and the preview text becomes
                            // empty.
                            ChatMessage newLastMsg = ChatStore.getInstance().findLastMessage(0, friendId);
                            conversation.setMsgTimestamp(newLastMsg == null ? lastMessageBeforeLastRead.getTimestamp() : newLastMsg.getTimestamp());
                            conversation.setSendState(newLastMsg == null ? 1 : newLastMsg.getMessageType());
                            conversation.setExtra(newLastMsg == null ? "" : newLastMsg.getBody());
                            conversation.setMessage(newLastMsg);
                            conversation.prefix = ChatMessageUtils.getSenderName(conversation, newLastMsg);
                            conversation.setExtra(ChatMessageUtils.getMessagePreview(newLastMsg));

                            //更新未读数
                            if (hit > 0) {
                                // pushMode 1 selects lastUnreadCounts and any other value selects
                                // unreadCounts. The count drops by hit and is clamped at 0, so 5
                                // minus 2 gives 3 and 3 minus 5 gives 0.
                                boolean isOffline = conversation.getPushMode() == 1;
                                if (isOffline) {
                                    Integer unreadCount = ChatManager.getInstance().lastUnreadCounts.get(buddyPair);
                                    if (unreadCount != null && unreadCount.intValue() > 0)
                                        ChatManager.getInstance().lastUnreadCounts.put(buddyPair, (unreadCount.intValue() - hit > 0) ? (unreadCount.intValue() - hit) : 0);
                                } else {
                                    Integer unreadCount = ChatManager.getInstance().unreadCounts.get(buddyPair);
                                    if (unreadCount != null && unreadCount.intValue() > 0)
                                        ChatManager.getInstance().unreadCounts.put(buddyPair, (unreadCount.intValue() - hit > 0) ? (unreadCount.intValue() - hit) : 0);
                                }
                            }

                            // lastActive moves to the highest recalled sequence only when the
                            // recalls continue it, either starting at lastActive + 1 or containing
                            // lastActive. From 10, [11, 12] and [10, 12] both give 12, while [13,
                            // 14] leaves it at 10.
                            if(all.size() > 0) { //更新下syncSeq
                                if (all.size() > 1) {
                                    // This sorts all in place. The MultiSelectEvent below
                                    // therefore receives the sequences sorted whenever the preview
                                    // was rebuilt.
                                    Collections.sort(all);
                                }
                                long first = all.get(0);
                                long last = all.get(all.size() - 1);
                                if (conversation.getLastActive() < last) {
                                    if (first - conversation.getLastActive() != 1 && !all.contains(conversation.getLastActive())) { //收到多条撤回消息，必须连续！
                                    } else {
                                        conversation.setLastActive(last);
                                    }
                                }
                            }

                            // The conversation is written to the store and put back into
                            // ChatManager's map, so memory and database agree before the event is
                            // posted.
                            ChatStore.getInstance().updateConversation(conversation);
                            ChatManager.getInstance().putConversationByPair(buddyPair, conversation);

                            final EventParams.ConversationFlagEvent flagEvent = new EventParams.ConversationFlagEvent(conversation, send);
                            EventBus.getDefault().post(flagEvent);
                        }

                        // Posted for every recall with a non-zero from, even when no preview
                        // change was needed.
                        EventParams.MultiSelectEvent event = new EventParams.MultiSelectEvent(0, friendId, all, send);
                        EventBus.getDefault().post(event);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            } else if (messageNotify.getNotifyType() == 7) { // 撤回群聊消息
                try {
                    // The group recall mirrors the one-to-one handling above with conversation
                    // type 1 and the group id as key. It uses the same from-not-zero guard.
                    MiliaoMessageCommon.RecallGroupMessageNotify deleteGroupMessageNotify = MiliaoMessageCommon.RecallGroupMessageNotify.parseFrom(messageNotify.getNotifyExt());

                    if (0 != deleteGroupMessageNotify.getFrom()) {
                        long groupId = deleteGroupMessageNotify.getGroupId();
                        List<Long> del = deleteGroupMessageNotify.getSeqArrList();

                        List<Long> all = new ArrayList<>();
                        if(del != null) all.addAll(del);
                        if (deleteGroupMessageNotify.getDelSeq() > 0) {
                            all.add(deleteGroupMessageNotify.getDelSeq());
                        }
                        // Notification entries for the recalled group sequences are cleared before
                        // any store lookup.
                        NotificationHelper.removeMessages(1, groupId, all);

                        //优先查找内存，查找不到，再去DB中找
                        BuddyPair buddyPair = new BuddyPair(1, groupId);
                        ChatConversation conversation = ChatManager.getInstance().conversations.get(buddyPair);
                        if (conversation == null) {
                            conversation = ChatStore.getInstance().findConversation(1, groupId);
                        }

                        ChatMessage lastMessageBeforeLastRead = null;
                        if (conversation != null) {
                            lastMessageBeforeLastRead = conversation.getMessage();
                        }

                        //本地未读消息中可能会有多条在撤回列表中
                        List<Long> allList = new ArrayList<>();
                        allList.addAll(all);
                        List<ChatMessage> localList = ChatStore.getInstance().findMessagesByIds(1, groupId, all);
                        int hit = 0;
                        boolean recall = false;
                        if (localList != null && !localList.isEmpty()) {
                            for (ChatMessage message : localList) {
                                allList.remove(Long.valueOf(message.getSequence()));

                                message.setStatType(2);

                                // hit and recall follow the same rules as the one-to-one case.
                                // Only messages above myReadMsgSeq reduce the unread count.
                                if (conversation != null && conversation.getMyReadMsgSeq() < message.getSequence()) {
                                    hit++;
                                }

                                if(!recall && lastMessageBeforeLastRead != null &&
                                        lastMessageBeforeLastRead.getSequence() != 0 && lastMessageBeforeLastRead.getSequence() <= message.getSequence() ) { // 撤回了已读任意一条消息
                                    recall = true;
                                }
                            }

                            ChatStore.getInstance().updateMessages(localList);
                        }

                        if (allList.size() > 0) { //本地没有的消息，需要插入表中
                            for (Long seq : allList) {
                                ChatMessage message = new ChatMessage();
                                message.setMessageType(1);
                                message.setConversationType(1);
                                message.setTargetId(groupId);
                                message.setStatType(2);
                                message.setSequence(seq.longValue());
                                message.setTimestamp(System.currentTimeMillis());

                                ChatStore.getInstance().saveMessage(message);
                            }
                            allList.clear();
                        }

                        // The group preview is rebuilt from the last stored group message, with
                        // the same fallbacks as the one-to-one branch.
                        if (recall) { //修改preview消息
                            ChatMessage newLastMsg = ChatStore.getInstance().findLastMessage(1, groupId);
                            conversation.setMsgTimestamp(newLastMsg == null ? lastMessageBeforeLastRead.getTimestamp() : newLastMsg.getTimestamp());
                            conversation.setSendState(newLastMsg == null ? 1 : newLastMsg.getMessageType());
                            conversation.setExtra(newLastMsg == null ? "" : newLastMsg.getBody());
                            conversation.setMessage(newLastMsg);
                            conversation.prefix = ChatMessageUtils.getSenderName(conversation, newLastMsg);
                            conversation.setExtra(ChatMessageUtils.getMessagePreview(newLastMsg));

                            //更新未读数
                            if (hit > 0) {
                                boolean isOffline = conversation.getPushMode() == 1;
                                if (isOffline) {
                                    Integer unreadCount = ChatManager.getInstance().lastUnreadCounts.get(buddyPair);
                                    if (unreadCount != null && unreadCount.intValue() > 0)
                                        ChatManager.getInstance().lastUnreadCounts.put(buddyPair, (unreadCount.intValue() - hit > 0) ? (unreadCount.intValue() - hit) : 0);
                                } else {
                                    Integer unreadCount = ChatManager.getInstance().unreadCounts.get(buddyPair);
                                    if (unreadCount != null && unreadCount.intValue() > 0)
                                        ChatManager.getInstance().unreadCounts.put(buddyPair, (unreadCount.intValue() - hit > 0) ? (unreadCount.intValue() - hit) : 0);
                                }
                            }

                            // The continuity rule for lastActive is the same as above. Group
                            // recalls that leave a gap do not advance it.
                            if(all.size() > 0) { //更新下syncSeq
                                if (all.size() > 1) {
                                    Collections.sort(all);
                                }
                                long first = all.get(0);
                                long last = all.get(all.size() - 1);
                                if (conversation.getLastActive() < last) {
                                    if (first - conversation.getLastActive() != 1 && !all.contains(conversation.getLastActive())) { //收到多条撤回消息，必须连续！
                                    } else {
                                        conversation.setLastActive(last);
                                    }
                                }
                            }

                            ChatStore.getInstance().updateConversation(conversation);
                            ChatManager.getInstance().putConversationByPair(buddyPair, conversation);

                            final EventParams.ConversationFlagEvent flagEvent = new EventParams.ConversationFlagEvent(conversation, send);
                            EventBus.getDefault().post(flagEvent);
                        }

                        // Group recalls post MultiSelectEvent with conversation type 1, whatever
                        // the recall flag.
                        EventParams.MultiSelectEvent event = new EventParams.MultiSelectEvent(1, groupId, all, send);
                        EventBus.getDefault().post(event);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            } else if (messageNotify.getNotifyType() == 8) { //单聊正在输入通知提醒
                // A typing notification is forwarded as an OffsetEvent carrying the sender and the
                // value 1. Nothing is stored.
                MiliaoMessageCommon.ComposingMessageNotify composingMessageNotify =
                        MiliaoMessageCommon.ComposingMessageNotify.parseFrom(messageNotify.getNotifyExt());

                final EventParams.OffsetEvent event = new EventParams.OffsetEvent(composingMessageNotify.getFrom(), 1);
                EventBus.getDefault().post(event);
            } else if (messageNotify.getNotifyType() == 10) { //点赞匿名卡片详情
                // A like notification is passed on unchanged inside a LikeNotifyEvent.
                AnonymousBottle.GiveLikeNotify likeNotify = AnonymousBottle.GiveLikeNotify.parseFrom(messageNotify.getNotifyExt());
                EventParams.LikeNotifyEvent event = new EventParams.LikeNotifyEvent(likeNotify);
                EventBus.getDefault().post(event);
            } else if (messageNotify.getNotifyType() == 11) { //流程通知消息
                // A flow notification opens MainActivity at page index 1, with the message id as
                // discover_id.
                MiliaoMessageCommon.MsgFlowNotify msgFlowNotify = MiliaoMessageCommon.MsgFlowNotify.parseFrom(messageNotify.getNotifyExt());
                if (msgFlowNotify == null) {
                    return;
                }

                Intent intent = new Intent(AppEnv.getAppContext(), MainActivity.class);
                intent.putExtra("intent_page_index", 1);
                intent.putExtra("discover_id", msgFlowNotify.getMsgId());
                NotificationHelper.showFlowNotify(msgFlowNotify, intent);
            } else if (messageNotify.getNotifyType() == 12) { //日常开播提醒
                // Live reminders make sure the group is known to the cache before the chat is
                // opened from the notification.
                MiliaoMessageCommon.LiveNotify liveNotify = MiliaoMessageCommon.LiveNotify.parseFrom(messageNotify.getNotifyExt());
                if (liveNotify != null) {
                    // When the group is not cached, a minimal GroupInfo is cached with groupType 2
                    // and a member count of 0, using the pushed name. An existing cache entry is
                    // left untouched.
                    if (GroupCacheManager.INSTANCE.getCachedGroupInfo(liveNotify.getGroupId()) == null) { //缓存中没有该群时，存入直播群信息
                        final GroupInfo groupInfo = new GroupInfo();
                        groupInfo.setGroupId(liveNotify.getGroupId());
                        groupInfo.setIntroduction(StringUtils.emptyIfNull(liveNotify.getGroupAvatar()));
                        groupInfo.setGroupName(StringUtils.emptyIfNull(liveNotify.getGroupName()));
                        groupInfo.setGroupType(2);
                        groupInfo.setMemberCount(0); //将成员个数置为0

                        GroupCacheManager.INSTANCE.putGroupInfo(groupInfo);
                    }

                    // The intent opens the group chat, and the group id is added to ChatManager's
                    // groupIds before the notification is shown.
                    Intent intent = new Intent(AppEnv.getAppContext(), MessageChatActivity.class);
                    intent.putExtra("extra_buddy_type", 1);
                    intent.putExtra("extra_target", liveNotify.getGroupId());
                    intent.putExtra("extra_is_offline", false);
                    intent.putExtra("live_square", true);
                    intent.putExtra("extra_is_search", false);

                    ChatManager.getInstance().groupIds.add(liveNotify.getGroupId());
                    NotificationHelper.showSimple(liveNotify.getTitle(), liveNotify.getContent(), intent);
                }
            }
        } catch (Exception e) {
            // Also catches failures of the outer parse and of the notify types 8 to 12, which have
            // no inner try.
            e.printStackTrace();
        }
    }

    /**
     * Applies a remote log command addressed to the current account. opt 2 changes log levels, opt
     * 1 and 3 upload logs for the given date, and opt 4 and 5 upload call logs.
     */
    public void handleLogSetting(MiliaoChatMessage.ChatLogSetting pbMessage) {
        // A missing message or a missing account manager is logged and ignored.
        if (pbMessage == null || AccountManager3.getInstance() == null) {
            FriendiumLog.error("logSettingTest  MLAccount = null");
            return;
        }

        // Commands addressed to another uid are logged and ignored.
        if (pbMessage.getTo() != AccountManager3.getInstance().getUuid()) {
            FriendiumLog.error("logSettingTest  getTo not me :" + pbMessage.getTo());
            return;
        }

        int logLevel = pbMessage.getLogLevel(); //日志级别
        String date = pbMessage.getLogDate(); //日志时间
        int opt = pbMessage.getOpt(); //操作 1上传自己app的日志，2修改日志级别， 3上传milink日志

        // logLevel 1 sets INFO for this app's logger and lower MiLink trace levels. Any other
        // value switches to VERBOSE and the higher MiLink levels.
        if (opt == 2) {
            if (logLevel != 1) {
                FriendiumLog.setLevel(android.util.Log.VERBOSE);
                MiLinkLog.setLogcatTraceLevel(0x38);
                MiLinkClientIpc.setMilinkLogLevel(0x3e);
            } else {
                FriendiumLog.setLevel(android.util.Log.INFO);
                MiLinkLog.setLogcatTraceLevel(0x30);
                MiLinkClientIpc.setMilinkLogLevel(0x30);
            }
        } else if (opt == 1) {
            // opt 1 uploads the app log and opt 3 the MiLink log, both for the date given in the
            // command.
            LogUploader.uploadAppLog(date);
        } else if (opt == 3) {
            LogUploader.uploadMilinkLog(date);
        } else if (opt == 4 || opt == 5) {
            // opt 4 uploads only over Wi-Fi, while opt 5 uploads on any connection. Both pass opt
            // through to uploadVoipLog.
            if (!HostResolver.isWifiConnected() && opt == 4) {
                return;
            }

            LogUploader.uploadVoipLog(opt, date);
        }
    }

    /**
     * 单聊消息发送数据构造
     */
    public PacketData buildSendChatMessageData(ChatMessage chatMessage, boolean retry, int kind, boolean anonymous) {
        // Builds the one-to-one send request. retry becomes the resend flag, kind is passed
        // through, and anonymous picks the command. The extra is cast according to messageType, so
        // a mismatched extra throws ClassCastException to the caller.
        final MiliaoChatMessage.SendChatMessageRequest.Builder request = MiliaoChatMessage.SendChatMessageRequest.newBuilder();
        request.setMsgType(chatMessage.getMessageType());
        // The same fixed app id is sent by the group builder.
        request.setFromAppid(10004);
        // The body is encrypted only for encryptType 2 with types 1 or 7. Every other combination
        // sends the stored body text as is.
        if (chatMessage.getEncryptType() == 2 &&
                (chatMessage.getMessageType() == 1 || chatMessage.getMessageType() == 7)) { //为密文消息，需要进行加密
            String encryptText = DesUtil.encryptString(chatMessage.getBody(), "385rkgvTiUM=");
            request.setMsgBody(encryptText);
        } else {
            request.setMsgBody(chatMessage.getBody());
        }
        request.setFrom(AccountManager3.getInstance().getUuid());
        request.setTo(chatMessage.getTargetId());
        request.setCid(chatMessage.getChatId());
        request.setResend(retry);
        request.setKind(kind);
        request.setForward(chatMessage.getIsForward() == 1); //设置是否被转发的值
        request.setEncryptType(chatMessage.getEncryptType());

        // An empty or missing quote leaves the field unset. Otherwise the quote text is sent as
        // UTF-8 bytes.
        if (!TextUtils.isEmpty(chatMessage.getOriginalMessage())) {
            try {
                String strQuote = chatMessage.getOriginalMessage();
                request.setQuote(ByteString.copyFrom(strQuote.getBytes("UTF-8")));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // A style of 0 is replaced by ThemeUtils.getDefaultStyle(), so the request never carries
        // style 0.
        int reqStyle = chatMessage.getThemeStyle();
        if (reqStyle == 0) {
            reqStyle = ThemeUtils.getDefaultStyle();
        }
        request.setStyle(reqStyle);

        //文本消息，banner消息等，写入内容
        if (chatMessage.getMessageType() == 1) {
            // Text messages send an extension only when their extra is a BannerMsg. Other text
            // messages send the body alone.
            ExtMessage msg = chatMessage.getExtra();
            if (msg != null && msg instanceof BannerMsg) {
                BannerMsg bannerMsg = (BannerMsg) msg;
                String data = chatMessage.getExt();

                // Animation banners (type 2 with data) send a freshly built JSON object in place
                // of the stored ext, shaped as {"type":2,"data":{"animationType":…}}.
                if (bannerMsg.type == 2 && bannerMsg.data != null) { //动画类型的特殊处理
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", bannerMsg.type);

                        JSONObject dataJson = new JSONObject();
                        dataJson.put("animationType", bannerMsg.data.animationType);
                        object.put("data", dataJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    data = object.toString();
                }

                // A null ext on a non-animation banner throws inside this try, and the request is
                // sent without an extension.
                try {
                    request.setMsgExt(ByteString.copyFrom(data.getBytes("UTF-8")));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (chatMessage.getMessageType() == 2) {
            // Images send their metadata in msgExt with an empty body. GIF mime types always send
            // isOriginal false, so "image/gif" is never marked original.
            ImageMsg extraMsg = (ImageMsg) chatMessage.getExtra();
            MiliaoMessageCommon.ImageMessage.Builder builder = MiliaoMessageCommon.ImageMessage.newBuilder();
            builder.setFileName(extraMsg.fileName);
            builder.setHeight(extraMsg.height);
            builder.setWidth(extraMsg.width);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            // The long size is narrowed to int for the protobuf field.
            builder.setSize((int) extraMsg.size);

            // An empty or missing URL is sent as an empty string.
            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }
            if (extraMsg.mimeType != null && extraMsg.mimeType.contains("gif")) {
                builder.setIsOriginal(false);
            } else {
                builder.setIsOriginal(extraMsg.isOriginal);
            }

            request.setMsgBody("");

            // encryptType 2 encrypts the serialized extension with DesUtil.encryptBytes and the
            // fixed key string, which is the inverse of the receive path. Any other value sends
            // the protobuf bytes unencrypted.
            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }

        } else if (chatMessage.getMessageType() == 5) {
            // Video sends the cover fields and playTime along with the file metadata. A missing
            // cover URL becomes an empty string.
            MiliaoMessageCommon.VideoMessage.Builder builder = MiliaoMessageCommon.VideoMessage.newBuilder();
            VideoMsg extraMsg = (VideoMsg) chatMessage.getExtra();

            if (TextUtils.isEmpty(extraMsg.coverUrl)) {
                builder.setCoverUrl("");
            } else {
                builder.setCoverUrl(extraMsg.coverUrl);
            }
            builder.setFileName(extraMsg.fileName);
            builder.setHeight(extraMsg.height);
            builder.setWidth(extraMsg.width);
            builder.setMimeType(extraMsg.mimeType);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setCoverMd5(StringUtils.emptyIfNull(extraMsg.coverMd5));
            builder.setPlayTime(extraMsg.playTime);
            builder.setSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            request.setMsgBody("");

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }

        } else if (chatMessage.getMessageType() == 3 || chatMessage.getMessageType() == 23) { //语音消息发送
            // Types 3 and 23 both send an AudioMessage with a duration. The stored messageType
            // tells them apart on the wire.
            MiliaoMessageCommon.AudioMessage.Builder builder = MiliaoMessageCommon.AudioMessage.newBuilder();
            AudioMsg extraMsg = (AudioMsg) chatMessage.getExtra();
            builder.setDuration(extraMsg.duration);
            builder.setFileName(extraMsg.fileName);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            builder.setSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            request.setMsgBody("");

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }

        } else if (chatMessage.getMessageType() == 10) { //文件消息
            // File messages send resid, extension and attachment as empty strings. Only name, MD5,
            // mime type, size and URL carry values.
            MiliaoMessageCommon.FileMessage.Builder builder = MiliaoMessageCommon.FileMessage.newBuilder();
            ResourceMsg extraMsg = (ResourceMsg) chatMessage.getExtra();
            builder.setFileName(extraMsg.fileName);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            builder.setFileSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            builder.setResid("");
            builder.setExtension("");
            builder.setAttachement("");

            request.setMsgBody("");

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }
        } else if (chatMessage.getMessageType() == 61) { //表情包消息
            // Sticker messages send the stored stickerId as is, including negative ids produced on
            // receive. size is sent as the length field.
            ExtStickeyMsg extraMsg = (ExtStickeyMsg) chatMessage.getExtra();
            MiliaoMessageCommon.StickerMessage.Builder builder = MiliaoMessageCommon.StickerMessage.newBuilder();
            MixchatStickerC2S.Sticker.Builder bild = MixchatStickerC2S.Sticker.newBuilder();

            bild.setStickerId(extraMsg.stickerId);
            bild.setStickerUrl(extraMsg.stickerUrl);
            bild.setThumbnailUrl(extraMsg.thumbnailUrl);
            bild.setType(extraMsg.type);
            bild.setWidth(extraMsg.width);
            bild.setLength(extraMsg.size);
            bild.setSrc(extraMsg.src);
            builder.setSticker(bild);

            request.setMsgBody("");

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }
        } else if (chatMessage.getMessageType() == 7) { //地址位置消息
            // Location sends coordinates as decimal strings, so 39.9 becomes "39.9". The body is
            // not cleared here, and for encryptType 2 it was encrypted above.
            MiliaoMessageCommon.LocationMessage.Builder builder = MiliaoMessageCommon.LocationMessage.newBuilder();
            ExtLocationMsg extraMsg = (ExtLocationMsg) chatMessage.getExtra();
            builder.setLatitude(extraMsg.latitude + "");
            builder.setLongitude(extraMsg.longitude + "");
            builder.setBy(extraMsg.sender);
            builder.setLocationName(extraMsg.locationName);
            builder.setLocationDetail(extraMsg.locationDetail);

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }
        } else if (chatMessage.getMessageType() == 9) { //联系人名片消息
            // Null phone entries are skipped, so an array like ["123", null] sends one phone.
            ExtContactCard extraMsg = (ExtContactCard) chatMessage.getExtra();
            MiliaoMessageCommon.ContactCard.Builder builder = MiliaoMessageCommon.ContactCard.newBuilder();
            builder.setName(extraMsg.name);

            String[] phones = extraMsg.phones;
            for (String s : phones) {
                if (s != null) {
                    builder.addPhone(s);
                }
            }
            request.setMsgBody("");
            builder.setFirstName(StringUtils.emptyIfNull(extraMsg.firstName));
            builder.setLastName(StringUtils.emptyIfNull(extraMsg.lastName));

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }
        } else if (chatMessage.getMessageType() == 6) { //用户名片消息
            // User cards rebuild the nested FullName and Phone messages from the flat
            // ExtUserCardMsg fields.
            MiliaoMessageCommon.UserCardMessage.Builder builder = MiliaoMessageCommon.UserCardMessage.newBuilder();
            ExtUserCardMsg extraMsg = (ExtUserCardMsg) chatMessage.getExtra();
            builder.setUid(extraMsg.uid);
            builder.setName(StringUtils.emptyIfNull(extraMsg.name));
            builder.setIcon(StringUtils.emptyIfNull(extraMsg.icon));
            builder.setCorp(StringUtils.emptyIfNull(extraMsg.corp));
            MixchatCommon.FullName fullName = MixchatCommon.FullName.newBuilder()
                    .setFirstName(extraMsg.firstName)
                    .setLastName(extraMsg.lastName)
                    .build();
            builder.setFullname(fullName);
            builder.setAge(extraMsg.age);
            builder.setSex(StringUtils.emptyIfNull(extraMsg.sex));
            MixchatCommon.Phone phone = MixchatCommon.Phone.newBuilder()
                    .setPhone(extraMsg.phone)
                    .setRegionCode(StringUtils.emptyIfNull(extraMsg.regionCode))
                    .build();
            builder.setPhone(phone);

            request.setMsgBody("");

            if (chatMessage.getEncryptType() == 2) {
                ByteString contentPb = builder.build().toByteString();
                if (contentPb != null) {
                    byte[] realPushMessage = DesUtil.encryptBytes(contentPb.toByteArray(), "385rkgvTiUM=");
                    try {
                        request.setMsgExt(ByteString.copyFrom(realPushMessage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                request.setMsgExt(builder.build().toByteString());
            }

        }else if (chatMessage.getMessageType() == 24) { //添加好友消息
            // Unlike the media branches above, the add-friend extension is always serialized as
            // plain protobuf whatever encryptType says.
            MiliaoMessageCommon.AddFriendReqMessage.Builder builder = MiliaoMessageCommon.AddFriendReqMessage.newBuilder();
            UserInfo extraMsg = (UserInfo) chatMessage.getExtra();
            builder.setUid(extraMsg.uid);
            builder.setAvatar(extraMsg.avatar);
            MixchatCommon.FullName fullName = MixchatCommon.FullName.newBuilder()
                    .setFirstName(extraMsg.firstName)
                    .setLastName(extraMsg.lastName)
                    .build();
            builder.setFullname(fullName);
            MixchatCommon.Phone phone = MixchatCommon.Phone.newBuilder()
                    .setPhone(extraMsg.phoneNum)
                    .setRegionCode(StringUtils.emptyIfNull(extraMsg.region))
                    .build();
            builder.setPhone(phone);

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        }

        // Anonymous sends use a separate command with the same payload layout.
        PacketData packetData = new PacketData();
        if (!anonymous) {
            packetData.setCommand("miliao.chat.sendMsg");
        } else {
            packetData.setCommand("anonymous.chat.sendMsg");
        }
        packetData.setData(request.build().toByteArray());
        return packetData;
    }

    /**
     * 群聊消息发送数据构造
     */
    public PacketData buildSendGroupMessageData(ChatMessage chatMessage, boolean retry, int kind) {
        // Builds the group send request with the same per-type extension layout as the one-to-one
        // builder. No branch here encrypts, so the body and extension are sent as stored even when
        // encryptType is set.
        final MiliaoGroupMessage.SendGroupMessageRequest.Builder request = MiliaoGroupMessage.SendGroupMessageRequest.newBuilder();
        request.setFromAppid(10004);
        request.setMsgType(chatMessage.getMessageType());
        // The stored body is sent by default. Media branches below overwrite it with an empty
        // string, and the @ branch overwrites it with its own content.
        request.setMsgBody(chatMessage.getBody());
        request.setFrom(AccountManager3.getInstance().getUuid());
        request.setGroupId(chatMessage.getTargetId());
        request.setCid(chatMessage.getChatId());
        request.setResend(retry);
        request.setForward(chatMessage.getIsForward() == 1); //设置是否被转发的值
        request.setEncryptType(chatMessage.getEncryptType());

        // The quote handling matches the one-to-one builder: UTF-8 bytes, left unset when empty.
        if (!TextUtils.isEmpty(chatMessage.getOriginalMessage())) {
            try {
                String strQuote = chatMessage.getOriginalMessage();
                request.setQuote(ByteString.copyFrom(strQuote.getBytes("UTF-8")));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        int reqStyle = chatMessage.getThemeStyle();
        if (reqStyle == 0) {
            reqStyle = ThemeUtils.getDefaultStyle();
        }
        request.setStyle(reqStyle);

        // Banner extras are handled the same way as in the one-to-one builder. Non-banner text
        // messages send no extension.
        if (chatMessage.getMessageType() == 1) {
            ExtMessage msg = chatMessage.getExtra();
            if (msg != null && msg instanceof BannerMsg) {
                BannerMsg bannerMsg = (BannerMsg) msg;
                String data = chatMessage.getExt();

                if (bannerMsg.type == 2 && bannerMsg.data != null) { //动画类型的特殊处理
                    JSONObject object = new JSONObject();
                    try {
                        object.put("type", bannerMsg.type);

                        JSONObject dataJson = new JSONObject();
                        dataJson.put("animationType", bannerMsg.data.animationType);
                        object.put("data", dataJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    data = object.toString();
                }

                try {
                    request.setMsgExt(ByteString.copyFrom(data.getBytes("UTF-8")));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } else if (chatMessage.getMessageType() == 2) {
            // Group images use the same fields and GIF rule as one-to-one, always as plain
            // protobuf.
            ImageMsg extraMsg = (ImageMsg) chatMessage.getExtra();
            MiliaoMessageCommon.ImageMessage.Builder builder = MiliaoMessageCommon.ImageMessage.newBuilder();
            builder.setFileName(extraMsg.fileName);
            builder.setHeight(extraMsg.height);
            builder.setWidth(extraMsg.width);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            builder.setSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }
            if (extraMsg.mimeType != null && extraMsg.mimeType.contains("gif")) {
                builder.setIsOriginal(false);
            } else {
                builder.setIsOriginal(extraMsg.isOriginal);
            }

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 5) {
            // Group video sends the same fields as the one-to-one video branch.
            MiliaoMessageCommon.VideoMessage.Builder builder = MiliaoMessageCommon.VideoMessage.newBuilder();
            VideoMsg extraMsg = (VideoMsg) chatMessage.getExtra();

            if (TextUtils.isEmpty(extraMsg.coverUrl)) {
                builder.setCoverUrl("");
            } else {
                builder.setCoverUrl(extraMsg.coverUrl);
            }
            builder.setFileName(extraMsg.fileName);
            builder.setHeight(extraMsg.height);
            builder.setWidth(extraMsg.width);
            builder.setMimeType(extraMsg.mimeType);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setCoverMd5(StringUtils.emptyIfNull(extraMsg.coverMd5));
            builder.setPlayTime(extraMsg.playTime);
            builder.setSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 3 || chatMessage.getMessageType() == 23) { //语音消息发送
            // Group audio sends the same fields as the one-to-one audio branch, for both types 3
            // and 23.
            MiliaoMessageCommon.AudioMessage.Builder builder = MiliaoMessageCommon.AudioMessage.newBuilder();
            AudioMsg extraMsg = (AudioMsg) chatMessage.getExtra();
            builder.setDuration(extraMsg.duration);
            builder.setFileName(extraMsg.fileName);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            builder.setSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 10) { //文件消息
            // Group files leave resid, extension and attachment empty, as the one-to-one builder
            // does.
            MiliaoMessageCommon.FileMessage.Builder builder = MiliaoMessageCommon.FileMessage.newBuilder();
            ResourceMsg extraMsg = (ResourceMsg) chatMessage.getExtra();
            builder.setFileName(extraMsg.fileName);
            builder.setMd5(StringUtils.emptyIfNull(extraMsg.md5));
            builder.setMimeType(extraMsg.mimeType);
            builder.setFileSize((int) extraMsg.size);

            if (TextUtils.isEmpty(extraMsg.url)) {
                builder.setUrl("");
            } else {
                builder.setUrl(extraMsg.url);
            }

            builder.setResid("");
            builder.setExtension("");
            builder.setAttachement("");

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 61) { //表情包消息
            ExtStickeyMsg extraMsg = (ExtStickeyMsg) chatMessage.getExtra();
            MiliaoMessageCommon.StickerMessage.Builder builder = MiliaoMessageCommon.StickerMessage.newBuilder();
            MixchatStickerC2S.Sticker.Builder bild = MixchatStickerC2S.Sticker.newBuilder();

            bild.setStickerId(extraMsg.stickerId);
            // The group sticker branch passes both URLs through StringUtils.emptyIfNull before
            // setting them.
            bild.setStickerUrl(StringUtils.emptyIfNull(extraMsg.stickerUrl));
            bild.setThumbnailUrl(StringUtils.emptyIfNull(extraMsg.thumbnailUrl));
            bild.setType(extraMsg.type);
            bild.setWidth(extraMsg.width);
            bild.setLength(extraMsg.size);
            bild.setSrc(extraMsg.src);
            builder.setSticker(bild);

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 7) { //地址位置消息
            MiliaoMessageCommon.LocationMessage.Builder builder = MiliaoMessageCommon.LocationMessage.newBuilder();
            ExtLocationMsg extraMsg = (ExtLocationMsg) chatMessage.getExtra();
            builder.setLatitude(extraMsg.latitude + "");
            builder.setLongitude(extraMsg.longitude + "");
            builder.setBy(extraMsg.sender);
            builder.setLocationName(extraMsg.locationName);
            builder.setLocationDetail(extraMsg.locationDetail);
            // The group location body is not cleared, so the stored body is sent alongside the
            // structured location.
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 9) { //联系人名片消息
            // Null phones are skipped here too. The name goes through StringUtils.emptyIfNull
            // before being set.
            ExtContactCard extraMsg = (ExtContactCard) chatMessage.getExtra();
            MiliaoMessageCommon.ContactCard.Builder builder = MiliaoMessageCommon.ContactCard.newBuilder();
            builder.setName(StringUtils.emptyIfNull(extraMsg.name));

            String[] phones = extraMsg.phones;
            for (String s : phones) {
                if (s != null) {
                    builder.addPhone(s);
                }
            }
            request.setMsgBody("");
            builder.setFirstName(StringUtils.emptyIfNull(extraMsg.firstName));
            builder.setLastName(StringUtils.emptyIfNull(extraMsg.lastName));
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 6) { //用户名片消息
            // Group user cards mirror the one-to-one layout field for field.
            MiliaoMessageCommon.UserCardMessage.Builder builder = MiliaoMessageCommon.UserCardMessage.newBuilder();
            ExtUserCardMsg extraMsg = (ExtUserCardMsg) chatMessage.getExtra();
            builder.setUid(extraMsg.uid);
            builder.setName(StringUtils.emptyIfNull(extraMsg.name));
            builder.setIcon(StringUtils.emptyIfNull(extraMsg.icon));
            builder.setCorp(StringUtils.emptyIfNull(extraMsg.corp));
            builder.setAge(extraMsg.age);
            builder.setSex(StringUtils.emptyIfNull(extraMsg.sex));
            MixchatCommon.FullName fullName = MixchatCommon.FullName.newBuilder()
                    .setFirstName(extraMsg.firstName)
                    .setLastName(extraMsg.lastName)
                    .build();
            builder.setFullname(fullName);
            MixchatCommon.Phone phone = MixchatCommon.Phone.newBuilder()
                    .setPhone(extraMsg.phone)
                    .setRegionCode(StringUtils.emptyIfNull(extraMsg.regionCode))
                    .build();
            builder.setPhone(phone);

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        } else if (chatMessage.getMessageType() == 11) { //@消息
            // An @ message with atType 1 sends the mentioned users, and atType 2 marks everyone.
            // Any other atType sends an AtMessage with its type left at the default.
            MiliaoMessageCommon.AtMessage.Builder builder = MiliaoMessageCommon.AtMessage.newBuilder();
            AtMsg msg = (AtMsg) chatMessage.getExtra();

            // User names go through StringUtils.emptyIfNull, and an empty user list sends atType 1
            // with no users.
            if (msg != null) {
                if (msg.atType == 1) { //指定@用户
                    builder.setAtType(1);
                    List<AtMsg.AtUser> users = msg.atUsers;
                    if (users != null && users.size() > 0) {
                        List<MiliaoMessageCommon.AtUserInfo> infos = new ArrayList<>();
                        for (AtMsg.AtUser u : users) {
                            MiliaoMessageCommon.AtUserInfo.Builder b = MiliaoMessageCommon.AtUserInfo.newBuilder();
                            b.setAtUserId(u.userId);
                            b.setAtUserName(StringUtils.emptyIfNull(u.userName));
                            infos.add(b.build());
                        }

                        builder.addAllAtUsers(infos);
                    }
                } else if (msg.atType == 2) { //@所有人
                    // Mentioning everyone needs no user list. Only the type is set.
                    builder.setAtType(2);
                }
            } else {
                // Without an AtMsg extra, the type set at the top of the method is overwritten
                // with 1, so the request goes out as plain text that still carries an empty
                // AtMessage extension.
                request.setMsgType(1); //没有@信息时，类型改成文本消息
            }

            // A null body is replaced by the literal "[@]", so the request body is never null for
            // @ messages.
            String content = chatMessage.getBody();
            if (content == null) {
                content = "[@]";
            }

            request.setMsgBody(content);
            request.setMsgExt(builder.build().toByteString());
        }else if (chatMessage.getMessageType() == 24) { //添加好友消息
            // As in the one-to-one builder, the add-friend extension is sent as plain protobuf.
            MiliaoMessageCommon.AddFriendReqMessage.Builder builder = MiliaoMessageCommon.AddFriendReqMessage.newBuilder();
            UserInfo extraMsg = (UserInfo) chatMessage.getExtra();
            builder.setUid(extraMsg.uid);
            builder.setAvatar(extraMsg.avatar);
            MixchatCommon.FullName fullName = MixchatCommon.FullName.newBuilder()
                    .setFirstName(extraMsg.firstName)
                    .setLastName(extraMsg.lastName)
                    .build();
            builder.setFullname(fullName);
            MixchatCommon.Phone phone = MixchatCommon.Phone.newBuilder()
                    .setPhone(extraMsg.phoneNum)
                    .setRegionCode(StringUtils.emptyIfNull(extraMsg.region))
                    .build();
            builder.setPhone(phone);

            request.setMsgBody("");
            request.setMsgExt(builder.build().toByteString());
        }

        // Every group send uses the same command, and retry only sets the resend flag inside the
        // request.
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.group.sendMsg");
        packetData.setData(request.build().toByteArray());
        return packetData;
    }

}
