// Part of the in-process server replacement (see MiLinkServer): mixchat.sticker.* (store
// catalogue, each user's groups, download history and favourite stickers, chat backgrounds).
// The store's catalogue is data/stickers.json, read once when a command first needs it: per group
// its id, names per language, author, online time, the placeholder art's shape and colour and the
// number of stickers (ids groupId * 1000 + 1.., the app takes id / 1000 as the group). The art is
// made then (one solid shape a picture) and put on the loopback HTTP server (HttpArea) under
// files/sticker/: the pack <groupId>.zip with <groupId>/cover.png, banner.png, chatIcon.png and
// <groupId>/<stickerId>.gif and .png (the layout the app unzips and looks for), and each piece
// on its own. More groups and chat backgrounds can be put in with addGroup/addBackground.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.MixchatStickerC2S;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import com.mi.milink.sdk.server.http.HttpArea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StickerArea implements MiLinkServer.Area {
    public static final int NO_GROUP = 1;
    private static final String P = "mixchat.sticker.";

    private static final int STICKER_SIZE = 120;

    /** data/stickers.json */
    private static final class Catalogue {
        List<Group> groups;
    }

    private static final class Group {
        long groupId;
        List<Desc> stickerGroupDesc;
        String author;
        long onlineTime;
        String shape;
        String color;
        int stickers;
    }

    private static final class Desc {
        String lang;
        String desc;
    }

    private final Map<Long, MixchatStickerC2S.StickerGroup> catalogue = new LinkedHashMap<>();
    private boolean loaded;
    private final List<MixchatStickerC2S.Background> backgrounds = new ArrayList<>();
    private final Map<Long, List<Long>> mine = new HashMap<>();
    private final Map<Long, Map<Long, Long>> downloads = new HashMap<>();
    private final Map<Long, List<MixchatStickerC2S.Sticker>> favorites = new HashMap<>();
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on(P + "GetOnlineGroupList", this::online);
        s.on(P + "GetGroupDetail", this::detail);
        s.on(P + "uploadGroupDownloadRecord", this::download);
        s.on(P + "getGroupDownloadHistory", this::downloadHistory);
        s.on(P + "getMyGroupList", this::myGroups);
        s.on(P + "updateMyMyGroupList", this::updateMine);
        s.on(P + "deleteMyGroupList", this::deleteMine);
        s.on(P + "getMyFavoriteList", this::favorites);
        s.on(P + "updateMyFavoriteList", this::updateFavorites);
        s.on(P + "addMyFavoriteList", this::addFavorite);
        s.on(P + "GetOnlineBackground", this::backgrounds);
    }

    public void addGroup(MixchatStickerC2S.StickerGroup group) {
        synchronized (server) {
            catalogue().put(group.getGroupId(), group);
        }
    }

    /** The store's groups, read from data/stickers.json on first use (the HTTP server is up by then). */
    private Map<Long, MixchatStickerC2S.StickerGroup> catalogue() {
        if (loaded) {
            return catalogue;
        }
        loaded = true;
        Catalogue data = PayArea.read("data/stickers.json", Catalogue.class);
        for (Group g : data.groups) {
            try {
                catalogue.put(g.groupId, publish(g));
            } catch (IOException e) {
                throw new IllegalStateException("sticker art not served", e);
            }
        }
        return catalogue;
    }

    /** Makes a group's art and pack, puts them on the HTTP server, and returns the group as the app gets it. */
    private MixchatStickerC2S.StickerGroup publish(Group g) throws IOException {
        String dir = "sticker/" + g.groupId + "/";
        MixchatStickerC2S.StickerGroup.Builder b = MixchatStickerC2S.StickerGroup.newBuilder()
                .setGroupId(g.groupId)
                .setAuthor(MixchatStickerC2S.Author.newBuilder().setName(g.author))
                .setOnlineTime(g.onlineTime);
        for (Desc d : g.stickerGroupDesc) {
            b.addStickerGroupDesc(MixchatStickerC2S.StickerGroupDesc.newBuilder()
                    .setLang(MixchatStickerC2S.LANG.valueOf(d.lang)).setDesc(d.desc));
        }
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            String[] pictures = {"cover", "banner", "chatIcon"};
            for (String name : pictures) {
                byte[] png = HttpArea.picture(g.shape, g.color, "banner".equals(name) ? 3 * STICKER_SIZE : STICKER_SIZE, STICKER_SIZE, "png");
                entry(zip, g.groupId + "/" + name + ".png", png);
                HttpArea.put(dir + name + ".png", png);
            }
            for (int i = 1; i <= g.stickers; i++) {
                long sid = g.groupId * 1000 + i;
                byte[] gif = HttpArea.picture(g.shape, g.color, STICKER_SIZE, STICKER_SIZE, "gif");
                byte[] png = HttpArea.picture(g.shape, g.color, STICKER_SIZE, STICKER_SIZE, "png");
                entry(zip, g.groupId + "/" + sid + ".gif", gif);
                entry(zip, g.groupId + "/" + sid + ".png", png);
                b.addSticker(MixchatStickerC2S.Sticker.newBuilder()
                        .setStickerId(sid)
                        .setSrc(0)
                        .setStickerUrl(HttpArea.put(dir + sid + ".gif", gif))
                        .setThumbnailUrl(HttpArea.put(dir + sid + ".png", png))
                        .setSize(gif.length + png.length)
                        .setWidth(STICKER_SIZE)
                        .setLength(STICKER_SIZE));
            }
        }
        byte[] pack = zipBytes.toByteArray();
        return b.setDownloadUrl(HttpArea.put("sticker/" + g.groupId + ".zip", pack))
                .setCoverUrl(HttpArea.baseUrl() + "/files/" + dir + "cover.png")
                .setBannerUrl(HttpArea.baseUrl() + "/files/" + dir + "banner.png")
                .setChatIconUrl(HttpArea.baseUrl() + "/files/" + dir + "chatIcon.png")
                .setMd5(HttpArea.md5(pack))
                .setSize(pack.length)
                .build();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }


    public void addBackground(MixchatStickerC2S.Background background) {
        synchronized (server) {
            backgrounds.add(background);
        }
    }

    private <T> List<T> listOf(Map<Long, List<T>> m, long uid) {
        List<T> l = m.get(uid);
        if (l == null) {
            l = new ArrayList<>();
            m.put(uid, l);
        }
        return l;
    }

    private MessageLite online(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.GetOnlineStickerGroupListReq req = MixchatStickerC2S.GetOnlineStickerGroupListReq.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : Integer.MAX_VALUE;
        MixchatStickerC2S.GetOnlineStickerGroupListRsp.Builder rsp = MixchatStickerC2S.GetOnlineStickerGroupListRsp.newBuilder().setRetCode(0);
        for (MixchatStickerC2S.StickerGroup g : catalogue().values()) {
            if (rsp.getStickerGroupCount() < limit) {
                rsp.addStickerGroup(g);
            }
        }
        return rsp.build();
    }

    private MessageLite detail(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.StickerGroup g = catalogue().get(MixchatStickerC2S.GetStickerGroupDetailReq.parseFrom(c.data).getGroupId());
        if (g == null) {
            return c.fail(NO_GROUP, MixchatStickerC2S.GetStickerGroupDetailRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        return MixchatStickerC2S.GetStickerGroupDetailRsp.newBuilder().setRetCode(0).setStickerGroup(g).build();
    }

    private MessageLite download(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        long gid = MixchatStickerC2S.AddStickerGroupDownloadHistoryReq.parseFrom(c.data).getGroupId();
        if (!catalogue().containsKey(gid)) {
            return c.fail(NO_GROUP, MixchatStickerC2S.AddStickerGroupDownloadHistoryRsp.newBuilder().setRetCode(NO_GROUP).build());
        }
        Map<Long, Long> d = downloads.get(c.uid);
        if (d == null) {
            d = new LinkedHashMap<>();
            downloads.put(c.uid, d);
        }
        d.put(gid, server.now() / 1000); // the app reads the download time in seconds
        List<Long> my = listOf(mine, c.uid);
        if (!my.contains(gid)) {
            my.add(gid);
        }
        return MixchatStickerC2S.AddStickerGroupDownloadHistoryRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite downloadHistory(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.GetStickerGroupDownloadHistoryReq req = MixchatStickerC2S.GetStickerGroupDownloadHistoryReq.parseFrom(c.data);
        int limit = req.getLimit() > 0 ? req.getLimit() : Integer.MAX_VALUE;
        MixchatStickerC2S.GetDownloadStickerHistoryRsp.Builder rsp = MixchatStickerC2S.GetDownloadStickerHistoryRsp.newBuilder().setRetCode(0);
        Map<Long, Long> d = downloads.get(c.uid);
        if (d != null) {
            for (Map.Entry<Long, Long> e : d.entrySet()) {
                MixchatStickerC2S.StickerGroup g = catalogue().get(e.getKey());
                if (g != null && rsp.getStickerGroupCount() < limit) {
                    rsp.addStickerGroup(g.toBuilder().setDownloadTime(e.getValue()));
                }
            }
        }
        return rsp.build();
    }

    private MessageLite myGroups(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.GetMyStickerGroupListReq.parseFrom(c.data);
        MixchatStickerC2S.GetMyStickerGroupListRsp.Builder rsp = MixchatStickerC2S.GetMyStickerGroupListRsp.newBuilder().setRetCode(0);
        for (long gid : listOf(mine, c.uid)) {
            MixchatStickerC2S.StickerGroup g = catalogue().get(gid);
            if (g != null) {
                rsp.addStickerGroup(g);
            }
        }
        return rsp.build();
    }

    /** The new order of the user's groups. */
    private MessageLite updateMine(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        List<Long> ids = MixchatStickerC2S.UpdateMyStickerGroupListReq.parseFrom(c.data).getGroupIdList();
        List<Long> my = listOf(mine, c.uid);
        my.clear();
        for (long gid : ids) {
            if (catalogue().containsKey(gid) && !my.contains(gid)) {
                my.add(gid);
            }
        }
        return MixchatStickerC2S.UpdateMyStickerGroupListRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite deleteMine(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        listOf(mine, c.uid).removeAll(MixchatStickerC2S.DeleteMyStickerGroupListReq.parseFrom(c.data).getGroupIdList());
        return MixchatStickerC2S.DeleteMyStickerGroupListRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite favorites(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.GetMyFavoriteStickerListReq.parseFrom(c.data);
        return MixchatStickerC2S.GetMyFavoriteStickerListRsp.newBuilder().setRetCode(0)
                .addAllSticker(listOf(favorites, c.uid)).build();
    }

    /** The whole new list of favourites. */
    private MessageLite updateFavorites(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        List<MixchatStickerC2S.Sticker> in = MixchatStickerC2S.UpdateMyFavoriteStickerListReq.parseFrom(c.data).getStickerList();
        List<MixchatStickerC2S.Sticker> fav = listOf(favorites, c.uid);
        fav.clear();
        fav.addAll(in);
        return MixchatStickerC2S.UpdateMyFavoriteStickerListRsp.newBuilder().setRetCode(0).build();
    }

    /** Added at the front; a sticker without an id gets one. */
    private MessageLite addFavorite(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        List<MixchatStickerC2S.Sticker> fav = listOf(favorites, c.uid);
        for (MixchatStickerC2S.Sticker st : MixchatStickerC2S.AddMyFavoriteStickerReq.parseFrom(c.data).getStickerList()) {
            if (!st.hasStickerId()) {
                st = st.toBuilder().setStickerId(server.nextId()).build();
            }
            for (int i = fav.size() - 1; i >= 0; i--) {
                if (fav.get(i).getStickerId() == st.getStickerId()) {
                    fav.remove(i);
                }
            }
            fav.add(0, st);
        }
        return MixchatStickerC2S.AddMyFavoriteStickerRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite backgrounds(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatStickerC2S.GetOnlineBackgroundReq.parseFrom(c.data);
        return MixchatStickerC2S.GetOnlineBackgroundRsp.newBuilder().setRet(0).addAllBackground(backgrounds).build();
    }
}
