/*
 * Registers the screen routes of one route group into a map the caller supplies, keyed by path
 * string. loadInto only calls Map.put once per route, and each value is a RouteMeta built by
 * RouteMeta.build with type ACTIVITY, the screen class, a path, the group name and the same fixed
 * trailing arguments. Through the group name, a router holding the root table in
 * ARouter$$Root$$app can reach this class and have it fill a route map before a full path is
 * looked up. The class keeps no state of its own. The only thing it changes is the map passed in.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.cyvabex.im.call.ui.detail.CallDetailActivity;
import com.cyvabex.im.call.ui.members.CallMemberActivity;
import com.cyvabex.im.camera.CropImage2Activity;
import com.cyvabex.im.camera.FDCameraActivity;
import com.cyvabex.im.camera.qrcode.CaptureActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.activity.PushAliveSettingActivity;
import com.cyvabex.im.contact.ui.ActivityAddFriend;
import com.cyvabex.im.contact.ui.ActivityEditInfo;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.contact.ui.ContactListActivity;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.contact.ui.invite.InviteFriendsActivity;
import com.cyvabex.im.group.ui.edit.GroupInfoEditActivity;
import com.cyvabex.im.group.ui.info.GroupInfoActivity;
import com.cyvabex.im.group.ui.live.GroupLiveMangeActivity;
import com.cyvabex.im.group.ui.live.GroupOwnerLiveListActivity;
import com.cyvabex.im.group.ui.qrcode.GroupQrCodeActivity;
import com.cyvabex.im.group.ui.select.GroupMemberSelectActivity;
import com.cyvabex.im.group.ui.setting.GroupSettingSingleActivity;
import com.cyvabex.im.live.ui.credit.CreditInfoActivity;
import com.cyvabex.im.live.ui.incom.LiveInComeActivity;
import com.cyvabex.im.live.ui.random.LiveRandomActivity;
import com.cyvabex.im.live.ui.square.LiveSquareActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.main.ui.activity.PendingMsgActivity;
import com.cyvabex.im.main.ui.activity.PersionalLiveActivity;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.main.ui.setting.AboutActivity;
import com.cyvabex.im.main.ui.setting.ActivityLanguage;
import com.cyvabex.im.main.ui.setting.ActivitySettings;
import com.cyvabex.im.main.ui.setting.AdvanceActivity;
import com.cyvabex.im.main.ui.setting.NotificationActivity;
import com.cyvabex.im.main.ui.setting.ThemeActivity;
import com.cyvabex.im.main.ui.setting.ThemeBubbleActivity;
import com.cyvabex.im.main.ui.setting.ThemeSettingActivity;
import com.cyvabex.im.main.ui.setting.WallpaperActivity;
import com.cyvabex.im.meet.ui.MeetActivity;
import com.cyvabex.im.meet.ui.publish.MeetPublishActivity;
import com.cyvabex.im.meet.user.ui.MUserCreateActivity;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.ActivityAddSticker;
import com.cyvabex.im.sticker.ui.ActivityMySticker;
import com.cyvabex.im.voip.ui.VoipActivity;

import java.util.Map;

/**
 * Route table for the "cyvabex_frienduim" group. The root index maps that group name to this class,
 * so a path whose first segment names another group is searched for in that group's table and
 * never reaches the entries here.
 */
public class ARouter$$Group$$cyvabex_frienduim implements IRouteGroup {
  /**
   * Fills atlas with 44 entries. A null atlas throws NullPointerException at the first put.
   * Map.put replaces any value already stored under the same key, so a second call leaves the same
   * 44 entries, and any entry another table stored under one of these keys is overwritten.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // RouteMeta.build takes, in order: route type, destination class, path, group, parameter-type
    // map, priority and extra. Every entry in this method passes null for the parameter-type map,
    // -1 for priority and Integer.MIN_VALUE for extra, so a new entry copied from these lines gets
    // the same settings.
    atlas.put("/cyvabex_frienduim/camera_pic_video", RouteMeta.build(RouteType.ACTIVITY, FDCameraActivity.class, "/cyvabex_frienduim/camera_pic_video", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // For example, looking up the key "/cyvabex_frienduim/chat" in the filled map returns this
    // meta, whose destination is MessageChatActivity. A near-miss key such as
    // "/cyvabex_frienduim/chats" matches no entry, because the map compares whole strings.
    atlas.put("/cyvabex_frienduim/chat", RouteMeta.build(RouteType.ACTIVITY, MessageChatActivity.class, "/cyvabex_frienduim/chat", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // The fourth argument repeats the group name that the root table uses as its key for this
    // class. Every entry here passes the same "cyvabex_frienduim".
    atlas.put("/cyvabex_frienduim/contact_add", RouteMeta.build(RouteType.ACTIVITY, ActivityAddFriend.class, "/cyvabex_frienduim/contact_add", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/global_search", RouteMeta.build(RouteType.ACTIVITY, GlobalSearchActivity.class, "/cyvabex_frienduim/global_search", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_edit", RouteMeta.build(RouteType.ACTIVITY, GroupInfoEditActivity.class, "/cyvabex_frienduim/group_edit", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_info", RouteMeta.build(RouteType.ACTIVITY, GroupInfoActivity.class, "/cyvabex_frienduim/group_info", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_live_manage", RouteMeta.build(RouteType.ACTIVITY, GroupLiveMangeActivity.class, "/cyvabex_frienduim/group_live_manage", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_live_owner_list", RouteMeta.build(RouteType.ACTIVITY, GroupOwnerLiveListActivity.class, "/cyvabex_frienduim/group_live_owner_list", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_member_select", RouteMeta.build(RouteType.ACTIVITY, GroupMemberSelectActivity.class, "/cyvabex_frienduim/group_member_select", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_qrcode", RouteMeta.build(RouteType.ACTIVITY, GroupQrCodeActivity.class, "/cyvabex_frienduim/group_qrcode", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/group_setting_SINGLE", RouteMeta.build(RouteType.ACTIVITY, GroupSettingSingleActivity.class, "/cyvabex_frienduim/group_setting_single", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // The class cannot be inferred from the path wording. image_clip opens CropImage2Activity, and
    // camera_pic_video opens FDCameraActivity.
    atlas.put("/cyvabex_frienduim/image_clip", RouteMeta.build(RouteType.ACTIVITY, CropImage2Activity.class, "/cyvabex_frienduim/image_clip", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/invite_friends", RouteMeta.build(RouteType.ACTIVITY, InviteFriendsActivity.class, "/cyvabex_frienduim/invite_friends", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/live_credit_list", RouteMeta.build(RouteType.ACTIVITY, CreditInfoActivity.class, "/cyvabex_frienduim/live_credit_list", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/live_income", RouteMeta.build(RouteType.ACTIVITY, LiveInComeActivity.class, "/cyvabex_frienduim/live_income", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/live_random", RouteMeta.build(RouteType.ACTIVITY, LiveRandomActivity.class, "/cyvabex_frienduim/live_random", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/live_square", RouteMeta.build(RouteType.ACTIVITY, LiveSquareActivity.class, "/cyvabex_frienduim/live_square", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // Entries are put in ascending key order, but Map lookup does not depend on insertion order. A
    // new route can go anywhere in this method as long as its key is not already used, since a
    // repeated key would silently replace the earlier entry.
    atlas.put("/cyvabex_frienduim/main", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/cyvabex_frienduim/main", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/meet_create_user", RouteMeta.build(RouteType.ACTIVITY, MUserCreateActivity.class, "/cyvabex_frienduim/meet_create_user", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/meet_index", RouteMeta.build(RouteType.ACTIVITY, MeetActivity.class, "/cyvabex_frienduim/meet_index", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/meet_publish", RouteMeta.build(RouteType.ACTIVITY, MeetPublishActivity.class, "/cyvabex_frienduim/meet_publish", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_about", RouteMeta.build(RouteType.ACTIVITY, AboutActivity.class, "/cyvabex_frienduim/navigation_about", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_capture", RouteMeta.build(RouteType.ACTIVITY, CaptureActivity.class, "/cyvabex_frienduim/navigation_capture", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_contact", RouteMeta.build(RouteType.ACTIVITY, ContactListActivity.class, "/cyvabex_frienduim/navigation_contact", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_edit", RouteMeta.build(RouteType.ACTIVITY, ActivityEditInfo.class, "/cyvabex_frienduim/navigation_edit", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_language", RouteMeta.build(RouteType.ACTIVITY, ActivityLanguage.class, "/cyvabex_frienduim/navigation_language", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_setting", RouteMeta.build(RouteType.ACTIVITY, ActivitySettings.class, "/cyvabex_frienduim/navigation_setting", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // navigation_sticker opens AnimeListActivity, while the sticker screens ActivityMySticker and
    // ActivityAddSticker sit under navigation_sticker_my and sticker_add.
    atlas.put("/cyvabex_frienduim/navigation_sticker", RouteMeta.build(RouteType.ACTIVITY, AnimeListActivity.class, "/cyvabex_frienduim/navigation_sticker", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_sticker_my", RouteMeta.build(RouteType.ACTIVITY, ActivityMySticker.class, "/cyvabex_frienduim/navigation_sticker_my", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/navigation_theme", RouteMeta.build(RouteType.ACTIVITY, ThemeSettingActivity.class, "/cyvabex_frienduim/navigation_theme", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/select_friend", RouteMeta.build(RouteType.ACTIVITY, ContactSelectActivity.class, "/cyvabex_frienduim/select_friend", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // This key is separate from group_live_manage, which opens GroupLiveMangeActivity. The two
    // keys share only a suffix, so each one leads to its own screen.
    atlas.put("/cyvabex_frienduim/set_live_manage", RouteMeta.build(RouteType.ACTIVITY, PersionalLiveActivity.class, "/cyvabex_frienduim/set_live_manage", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_bubble", RouteMeta.build(RouteType.ACTIVITY, ThemeBubbleActivity.class, "/cyvabex_frienduim/setting_bubble", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_high", RouteMeta.build(RouteType.ACTIVITY, AdvanceActivity.class, "/cyvabex_frienduim/setting_high", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_notification", RouteMeta.build(RouteType.ACTIVITY, NotificationActivity.class, "/cyvabex_frienduim/setting_notification", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_push_alive", RouteMeta.build(RouteType.ACTIVITY, PushAliveSettingActivity.class, "/cyvabex_frienduim/setting_push_alive", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_theme", RouteMeta.build(RouteType.ACTIVITY, ThemeActivity.class, "/cyvabex_frienduim/setting_theme", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/setting_wallpaper", RouteMeta.build(RouteType.ACTIVITY, WallpaperActivity.class, "/cyvabex_frienduim/setting_wallpaper", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // signing_group opens PendingMsgActivity. As with the other entries, the key string alone
    // decides which class a lookup gets.
    atlas.put("/cyvabex_frienduim/signing_group", RouteMeta.build(RouteType.ACTIVITY, PendingMsgActivity.class, "/cyvabex_frienduim/signing_group", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/sticker_add", RouteMeta.build(RouteType.ACTIVITY, ActivityAddSticker.class, "/cyvabex_frienduim/sticker_add", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/user_info", RouteMeta.build(RouteType.ACTIVITY, ActivityUserInfo.class, "/cyvabex_frienduim/user_info", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // The three voip routes are separate keys with no shared parent. Looking up
    // "/cyvabex_frienduim/voip" never matches the longer paths, because lookup compares the whole
    // key.
    atlas.put("/cyvabex_frienduim/voip", RouteMeta.build(RouteType.ACTIVITY, VoipActivity.class, "/cyvabex_frienduim/voip", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    atlas.put("/cyvabex_frienduim/voip_call_detail", RouteMeta.build(RouteType.ACTIVITY, CallDetailActivity.class, "/cyvabex_frienduim/voip_call_detail", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
    // This is the last put. When the method returns, the map holds these 44 keys plus whatever the
    // caller stored beforehand under other keys.
    atlas.put("/cyvabex_frienduim/voip_call_member", RouteMeta.build(RouteType.ACTIVITY, CallMemberActivity.class, "/cyvabex_frienduim/voip_call_member", "cyvabex_frienduim", null, -1, Integer.MIN_VALUE));
  }
}
