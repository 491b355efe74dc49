/*
 * Drives the chat screen's top toolbar: it shows the partner's or group's name, member count,
 * avatar, mute icon and call buttons, and handles taps on the title and on the overflow menu.
 * Setup runs in order: the constructor, then bindChat or bindMeetChat to set chatType, targetId
 * and the weak activity and fragment references, then initViews to find the widgets, then
 * setupClicks and refreshTitleInfo. Names and avatars come from the user, group and meet caches,
 * or from async loads whose results are posted back through AppEnv's handler. The overflow menu
 * reads the same shared state (chatType, targetId, isMeetChat, userCache, meetBuddy, groupInfo) to
 * decide which items to show and what each tap does.
 */
package com.cyvabex.im.chat.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.call.bean.PicSource;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.audio.AudioRecordHelper;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.history.MuteSettingHelper;
import com.cyvabex.im.chat.listener.ProgressCallbacks;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.setting.WallpaperActivity;
import com.cyvabex.im.meet.activity.MeetChatFragment;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.MMyInfoActivity;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Chat UI, title bar section only.
 */
public class ChatTitleBar {

  /* Widgets `findViewById`. */
  // Top toolbar
  private ViewGroup titleContainer;
  private TextView titleView;
  private TextView subtitleView;
  private ViewGroup titleLayout;
  private ImageView backImage;
  private ImageView rightMoreImage;
  private MLDraweeView titleAvatar;
  private MLDraweeView groupAvatar;
  private ImageView videoCallImage;
  private ImageView audioCallImage;
  private View topLine;
  private View rootView;

  /**
   * These are held weakly, so get() can return null once the fragment or activity is gone, and
   * code that uses them has to expect that.
   */
  private WeakReference<MessageChatFragment> chatFragmentRef;
  private WeakReference<MeetChatFragment> meetFragmentRef;
  private WeakReference<Activity> activityRef;
  private boolean isTablet = false;
  private boolean isGroupOwner = false;
  /**
   * Set only by bindMeetChat. It sends conversation lookups, title and avatar sources, and menu
   * choices to the meet managers instead of ChatManager and UserCacheManager.
   */
  private boolean isMeetChat = false;

  private UserCache userCache; // Cache of other user, NULL if chat with group.
  private MUserBuddy meetBuddy;
  private GroupInfo groupInfo;
  /**
   * A value of 1 takes the group paths throughout (group cache, group menu, hidden call buttons);
   * any other value takes the one-to-one paths.
   */
  private int chatType;
  private long targetId; // Chat partnerUid or groupId
  /**
   * 36dp converted to pixels. setTitleWithMemberCount also subtracts this width to make room for
   * the unmute icon.
   */
  public static int defaultAvatarSize = DisplayUtils.dpToPxDefault(36.0F);
  private Context context;

  public boolean isGroupOwner() {
    return isGroupOwner;
  }

  public void setGroupOwner(boolean isGroupOwner) {
    this.isGroupOwner = isGroupOwner;
  }

  public void setUserCache(UserCache userCache) {
    this.userCache = userCache;
  }

  public void setMeetBuddy(MUserBuddy meetBuddy) {
    this.meetBuddy = meetBuddy;
  }

  public UserCache getUserCache() {
    return userCache;
  }

  /**
   * Listener for updateMuteSetting. It always hides the loading dialog first. When local is true
   * it redraws the title's mute icon from the conversation's notify mode, and otherwise it shows a
   * sync-failed toast.
   */
  private MuteSettingHelper muteHelper =
      new MuteSettingHelper(
          new ProgressCallbacks.ProgressListener() {
            @Override
            public void onProgressChanged(boolean local, int type, long result, int chatType) {
              hideLoading();
              if (local) {
                updateUnmateIcon(true);
              } else {
                ToastUtils.showShortText(
                    AppEnv.getAppContext().getResources().getString(R.string.sync_failed));
              }
            }
          });

  public ChatTitleBar(Context context) {
    // Kept for the object's lifetime; the dialogs and activities use activityRef instead.
    this.context = context;
    this.isTablet = BidiUtils.isRtlLayout(context);
  }

  public void bindChat(
      int chatType,
      long uinOrGroupId,
      Activity activity,
      MessageChatFragment chatFragent,
      ChatMessageLoader messageOperator) {
    // Must run before refreshTitleInfo, the menu and the title helpers, because they all key on
    // chatType and targetId. Leaves isMeetChat false.
    this.chatType = chatType;
    this.targetId = uinOrGroupId;
    this.activityRef = new WeakReference<>(activity);
    this.chatFragmentRef = new WeakReference<>(chatFragent);
    this.messageOperator = messageOperator;
  }

  public void bindMeetChat(
      int chatType,
      long uinOrGroupId,
      Activity activity,
      MeetChatFragment chatFragent,
      ChatMessageLoader messageOperator) {
    // Same as bindChat, but it stores the meet fragment and sets isMeetChat, which is never reset
    // afterwards.
    this.chatType = chatType;
    this.targetId = uinOrGroupId;
    this.activityRef = new WeakReference<>(activity);
    this.meetFragmentRef = new WeakReference<>(chatFragent);
    this.messageOperator = messageOperator;
    this.isMeetChat = true;
  }

  public void initViews(View root) {
    // Call this before setupClicks, refreshTitleInfo and the setters, which use these widget
    // fields without null checks. The root is also the view that setBackgroundColor paints.
    this.rootView = root;

    titleView = root.findViewById(R.id.title);
    subtitleView = root.findViewById(R.id.subtitle);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    titleContainer = root.findViewById(R.id.title_container);
    titleContainer.setClickable(true);
    titleContainer.setFocusable(true);
    titleLayout = root.findViewById(R.id.title_vlayout);
    backImage = root.findViewById(R.id.back_image);
    rightMoreImage = root.findViewById(R.id.right_more_image);
    topLine = root.findViewById(R.id.top_line);

    titleAvatar = root.findViewById(R.id.title_avater);
    groupAvatar = root.findViewById(R.id.group_avater);

    videoCallImage = root.findViewById(R.id.video_call);
    audioCallImage = root.findViewById(R.id.audio_call);
  }

  public View getTopLine() {
    // Returns null until initViews has run. In night mode, every call sets the line's height to
    // 14dp before returning it.
    if (topLine == null) {
      return null;
    }

    if (ThemeUtils.isNightMode()) {
      ViewGroup.LayoutParams layoutParams = topLine.getLayoutParams();
      layoutParams.height = DisplayUtils.dpToPxDefault(14);
      topLine.setLayoutParams(layoutParams);
    }

    return topLine;
  }

  // region: title, subtitle
  public void setTitle(String title) {
    // Every title update in this class goes through this method.
    StickerTextHelper.setStickerText(titleView, title);
  }

  public void setSubtitle(@StringRes int resId) {
    subtitleView.setVisibility(View.VISIBLE);
    subtitleView.setText(resId);
  }

  public void setMemberCount(int memberCount) {
    // A count of zero or less hides the subtitle. For example, 12 shows the member-count string
    // formatted with 12.
    if (memberCount > 0) {
      subtitleView.setVisibility(View.VISIBLE);
      subtitleView.setText(formatMemberCount(memberCount));
    } else {
      subtitleView.setVisibility(View.GONE);
    }
  }

  public void refreshSubtitle() {
    // chatType 0 hides the subtitle. Any other type reloads the cached group and updates only the
    // member count, because notiOnly is true.
    if (chatType == 0) {
      subtitleView.setVisibility(View.GONE);
    } else {
      subtitleView.setVisibility(View.VISIBLE);
      refreshGroupTitle(true);
    }
  }

  // endregion

  // region: top toolbar
  public void setupClicks() {
    // Both views share one listener that dispatches on view id. initToolbar then puts the icon,
    // mute mark and subtitle into their default state.
    titleContainer.setOnClickListener(clickListener);
    rightMoreImage.setOnClickListener(clickListener);

    initToolbar();
  }

  private void initToolbar() {
    // Shows the more icon, draws the mute mark from the current conversation and hides the
    // subtitle until there is something to show.
    rightMoreImage.setVisibility(View.VISIBLE);
    setRightMoreIcon(R.drawable.compose_chats_more);
    updateUnmateIcon(false);
    setSubtitleVisibility(View.GONE);
  }

  public void updateUnmateIcon(boolean refresh) {
    // Regular chats look up the conversation by BuddyPair(chatType, targetId), and meet chats by
    // targetId alone. Notify mode 1 draws the unmute icon to the right of the title; a missing
    // conversation or any other mode clears it.
    ChatConversation chatConversation = null;
    if (!isMeetChat) {
      BuddyPair key = new BuddyPair(chatType, targetId);
      chatConversation = ChatManager.getInstance().conversations.get(key);
    } else {
      chatConversation = MeetChatManager.getInstance().conversations.get(targetId);
    }
    boolean isUnmute = false;

    if (chatConversation != null && chatConversation.getNotifyMode() == 1) {
      isUnmute = true;
    }
    if (isUnmute) {
      Drawable drawable = DrawableUtils.getDrawable(R.drawable.unmate_vcd_night);
      // setCompoundDrawables draws nothing unless bounds are set, so the bounds come from the
      // drawable's minimum width and height.
      drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
      titleView.setCompoundDrawables(null, null, drawable, null);
    } else {
      titleView.setCompoundDrawables(null, null, null, null);
    }
  }

  public void showTyping() {
    // The typing text replaces whatever the subtitle held; a later setMemberCount or
    // refreshSubtitle call overwrites it.
    setSubtitle(R.string.is_typing);
    setSubtitleVisibility(View.VISIBLE);
  }

  public boolean needsEllipsis(String s) {
    // Returns false for every input, so the callers below take the branch that sets the name and
    // the member count separately.
    return false;
  }

  public void refreshGroupTitle(boolean notiOnly) {
    // Reads only the cache, so nothing changes when the group is not cached. The display name is
    // passed through StringUtils.truncate with 40 before it is shown.
    groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(this.targetId);
    if (groupInfo != null) {
      String groupName = StringUtils.truncate(groupInfo.getDisplayGroupName(), 40);
      int count = groupInfo.getMemberCount();

      // With notiOnly true the title is left as it is and only the subtitle's member count
      // changes.
      if (notiOnly) {
        // only update the member count, leave the title as it is
        setMemberCount(count);
      } else {
        if (count > 0) {
          boolean needsEllipsis = needsEllipsis(groupName);
          titleView.setEllipsize(TextUtils.TruncateAt.END);

          if (needsEllipsis) {
            // A width of 0 means titleLayout has not been measured yet, so the fitting is deferred
            // to the next layout pass.
            int width = titleLayout.getWidth();
            if (width != 0) {
              setTitleWithMemberCount(groupName, width, count);
            } else {
              setTitleWhenLaidOut(groupName, count);
            }
          } else {
            setTitle(groupName);
            setMemberCount(count);
          }
        } else {
          // With no member count to fit, the plain name is shown with an end ellipsis, and
          // setMemberCount hides the subtitle.
          titleView.setEllipsize(TextUtils.TruncateAt.END);
          setTitle(groupName);
          setMemberCount(count);
        }
      }
    }
  }

  public void updateGroupTitle() {
    // Acts only when the cached group has members and needsEllipsis accepts the name; otherwise no
    // view changes, though groupInfo is still refreshed.
    groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(this.targetId);
    if (groupInfo != null) {
      String groupName = StringUtils.truncate(groupInfo.getDisplayGroupName(), 40);
      int count = groupInfo.getMemberCount();

      if (count > 0) {
        boolean needsEllipsis = needsEllipsis(groupName);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        if (needsEllipsis) {
          int width = titleLayout.getWidth();
          if (width != 0) {
            setTitleWhenLaidOut(groupName, count);
          } else {
            setTitleWhenLaidOut(groupName, count);
          }
        }
      }
    }
  }

  public void setTitleWhenLaidOut(String groupName, int count) {
    // The listener stays registered through every layout pass until one reports a non-zero width.
    // It then removes itself before setting the title, so the title is fitted once.
    ViewTreeObserver vto = titleLayout.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            int width = titleLayout.getWidth();
            if (width != 0) {
              titleLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              setTitleWithMemberCount(groupName, width, count);
            }
          }
        });
  }

  public String formatMemberCount(int memberCount) {
    // Locale.US keeps the digits ASCII whatever the device locale is, while the surrounding
    // wording still comes from the localized resource.
    return String.format(
        Locale.US,
        AppEnv.getAppContext().getResources().getString(R.string.miliao_muc_memeber_count),
        memberCount);
  }

  // Fits the group name and member count into one line, truncating the name if needed.
  public void setTitleWithMemberCount(String groupName, int width, int count) {
    // With no width to measure against, the name and member text are simply joined and the
    // TextView's own ellipsize handles any overflow.
    if (width == 0) {
      setTitle(groupName + formatMemberCount(count));
      return;
    }

    // The unmute icon shares the title line, so when notify mode is 1 a defaultAvatarSize of width
    // is removed from the space. For example, 600px becomes 600 minus 36dp.
    ChatConversation chatConversation = null;
    if (!isMeetChat) {
      BuddyPair key = new BuddyPair(chatType, targetId);
      chatConversation = ChatManager.getInstance().conversations.get(key);
    } else {
      chatConversation = MeetChatManager.getInstance().conversations.get(targetId);
    }
    boolean isUnmute = false;

    if (chatConversation != null && chatConversation.getNotifyMode() == 1) {
      isUnmute = true;
    }
    if (isUnmute) {
      width -= defaultAvatarSize;
    }

    SpannableStringBuilder ssb = new SpannableStringBuilder(groupName);
    String memberStr = formatMemberCount(count);
    ssb.append(memberStr);
    // Wraps the combined name and member text at the available width. A single line means
    // everything fits and can be shown unchanged.
    Layout layout = MessageBubbleBinder.buildStaticLayout(ssb, width, titleView);
    if (layout.getLineCount() == 1) {
      setTitle(ssb.toString());
    } else {
      // The space for the ellipsis, the member text and a 6dp gap is measured with the title's
      // paint at its current size, and subtracted so that the name alone is fitted into what is
      // left. For example, 500px minus 120px of member text minus an 18px gap leaves 362px.
      String memberEllipsizeText = MessageBubbleBinder.ellipsisText + memberStr;
      Paint paint = titleView.getPaint();
      paint.setTextSize(titleView.getTextSize());
      int memberWidth = (int) paint.measureText(memberEllipsizeText) + DisplayUtils.dpToPxDefault(6);
      width = width - memberWidth;
      layout = MessageBubbleBinder.buildStaticLayout(ssb, width, titleView);
      // This is the character offset just past the last character that fits on the first line at
      // the reduced width.
      int offset = layout.getLineEnd(0);

      // Ellipsizing is turned off because the text built below already carries its own ellipsis,
      // and a second one would clip the member count.
      titleView.setEllipsize(null);
      // If the cut falls inside the name, that prefix is kept and followed by the ellipsis and
      // member text. Otherwise only part of the member suffix overflowed, and the full combined
      // text is shown.
      if (offset < groupName.length()) {
        groupName = truncateCodePoints(groupName, offset); // handle surrogate, e.g. smiles
        String titleText = groupName + memberEllipsizeText;
        setTitle(titleText);
      } else {
        setTitle(ssb.toString());
      }
    }
  }

  public String truncateCodePoints(String input, int num) {
    // Null or empty input gives "". Otherwise num is capped at the code-point count and converted
    // to a char index. For example, "a😀b" has 4 chars and 3 code points, so num 2 returns "a😀" and
    // never splits the surrogate pair.
    if (input == null || input.length() == 0) {
      return "";
    }

    try {
      int cpCount = input.codePointCount(0, input.length());

      if (num > cpCount) {
        num = cpCount;
      }

      int endIndex = input.offsetByCodePoints(0, num);
      return input.substring(0, endIndex);
    } catch (Exception e) {
      e.printStackTrace();
      return input.substring(0, num);
    }
  }

  private void applyGroupInfo(GroupInfo info) {
    // Posting to AppEnv's handler lets results from GroupCacheManager's fetch callback touch the
    // views on that handler's thread. The title and subtitle are filled the same way
    // refreshGroupTitle fills them.
    AppEnv.getHandler()
        .post(
            new Runnable() {
              @Override
              public void run() {
                groupInfo = info;

                if (groupInfo != null) {
                  String groupName = StringUtils.truncate(groupInfo.getDisplayGroupName(), 40);
                  int count = groupInfo.getMemberCount();

                  if (count > 0) {
                    boolean needsEllipsis = needsEllipsis(groupName);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);

                    if (needsEllipsis) {
                      int width = titleLayout.getWidth();
                      if (width != 0) {
                        setTitleWithMemberCount(groupName, width, count);
                      } else {
                        setTitleWhenLaidOut(groupName, count);
                      }
                    } else {
                      setTitle(groupName);
                      setMemberCount(count);
                    }
                  } else {
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    setTitle(groupName);
                    setMemberCount(count);
                  }
                  // A non-zero group type shows titleAvatar, loaded from the group's introduction
                  // URL. Type 0 hides it and shows groupAvatar, whose picture GroupUtil supplies.
                  if (groupInfo.getGroupType() != 0) {
                    titleAvatar.setVisibility(View.VISIBLE);
                    groupAvatar.setVisibility(View.INVISIBLE);
                    String url = groupInfo.getIntroduction();
                    // The default bitmap, or the drawable if that bitmap is unavailable, is shown
                    // at once so the avatar isn't blank while the real image loads.
                    Bitmap bitmap = FrescoUtils.getGroupDefaultAvatar();
                    if (bitmap != null) {
                      titleAvatar.setImageBitmap(bitmap);
                    } else {
                      titleAvatar.setImageResource(R.drawable.all_avatar_group_default);
                    }
                    // A null introduction passes an empty URL, so only the placeholder is shown.
                    FrescoUtils.loadUrlWithPlaceholder(
                        url == null ? "" : AppUtils.addImageSuffix(url, 0),
                        R.drawable.all_avatar_group_default,
                        titleAvatar);
                  } else {
                    titleAvatar.setVisibility(View.INVISIBLE);
                    groupAvatar.setVisibility(View.VISIBLE);

                    Bitmap bitmap = FrescoUtils.getGroupDefaultAvatar();
                    if (bitmap != null) {
                      groupAvatar.setImageBitmap(bitmap);
                    } else {
                      groupAvatar.setImageResource(R.drawable.all_avatar_group_default);
                    }

                    GroupUtil.getGroupAvatar(
                        targetId,
                        new MessageCallback() {
                          @Override
                          public void callBack(@NotNull Message message) {
                            // The GroupUtil callback is posted to the handler again before it
                            // touches the view. A PicSource bitmap is used directly; otherwise its
                            // path is loaded with no placeholder, given as -1. Any other message
                            // object leaves the default picture in place.
                            AppEnv.getHandler()
                                .post(
                                    new Runnable() {
                                      @Override
                                      public void run() {
                                        if (message.obj != null
                                            && message.obj instanceof PicSource) {
                                          PicSource source = (PicSource) message.obj;
                                          if (source.getBitmap() != null) {
                                            groupAvatar.setImageBitmap(source.getBitmap());
                                          } else {
                                            FrescoUtils.loadUrlOrResource(
                                                source.getPicPath(), -1, groupAvatar);
                                          }
                                        }
                                      }
                                    });
                          }
                        });
                  }
                }
              }
            });
  }

  public void refreshTitleInfo(boolean showFirst, GroupInfo info) {
    // Groups take two routes: showFirst true applies only the cached info, which can be nothing,
    // and false fetches fresh info and applies it in the callback. In both cases the call buttons
    // are hidden.
    if (chatType == 1) {
      if (!showFirst) {
        MessageCallback messageCallback =
            new MessageCallback() {
              @Override
              public void callBack(@NotNull Message message) {
                if (message.obj != null && message.obj instanceof GroupInfo) {
                  GroupInfo info = (GroupInfo) message.obj;
                  applyGroupInfo(info);
                }
              }
            };
        GroupCacheManager.INSTANCE.fetchGroupInfo(this.targetId, messageCallback);
      } else {
        GroupInfo cachedInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(this.targetId);
        if (cachedInfo != null) {
          applyGroupInfo(cachedInfo);
        }
      }

      videoCallImage.setVisibility(View.GONE);
      audioCallImage.setVisibility(View.GONE);

    } else {
      titleView.setEllipsize(TextUtils.TruncateAt.END);
      // Call buttons appear only in regular one-to-one chats whose target is not the signed-in
      // account and is above 900000.
      if (targetId != AccountManager3.getInstance().getUuid()
          && targetId > 900000L
          && !this.isMeetChat) {
        videoCallImage.setVisibility(View.VISIBLE);
        audioCallImage.setVisibility(View.VISIBLE);
      } else {
        videoCallImage.setVisibility(View.GONE);
        audioCallImage.setVisibility(View.GONE);
      }

      boolean isRobot = false;
      // Target 10000 gets the fixed robot avatar, and the avatar loads below skip that target so
      // the robot avatar is not overwritten.
      if (targetId == 10000L) {
        this.titleAvatar.setImageResource(R.drawable.robot_feedback_avatar);
        isRobot = true;
      }

      if (!this.isMeetChat) {
        // A cached user fills the title and avatar right away. Otherwise the default avatar stays
        // until loadAsyncWithCallback returns, and a null user then clears the title.
        UserCache cachedUser = UserCacheManager.getCached(targetId);
        if (cachedUser != null) {
          userCache = cachedUser;
          setTitle(AppUtils.getDisplayName(cachedUser));
          String avatarUrl = cachedUser.getAvatar();
          if (isRobot) {
            // do noting
          } else if (TextUtils.isEmpty(avatarUrl)) {
            FrescoUtils.loadUrlWithPlaceholder(
                "", R.drawable.all_avatar_user_default, titleAvatar);
          } else {
            FrescoUtils.loadUrlWithPlaceholder(
                AppUtils.addImageSuffix(avatarUrl, 0), R.drawable.all_avatar_user_default, titleAvatar);
          }
        } else {
          this.titleAvatar.setImageResource(R.drawable.all_avatar_user_default);
          UserCacheManager.loadAsyncWithCallback(
              targetId,
              0,
              new UserCacheManager.LoadCallback() {
                @Override
                public void onResult(UserCache user, long uid) {
                  if (user != null) {
                    userCache = user;
                    setTitle(AppUtils.getDisplayName(user));
                    // Inside the callback the robot check uses the loaded user's uuid, not the
                    // isRobot flag.
                    if (user.getUuid() != 10000L) {
                      String url = userCache.getAvatar();
                      if (TextUtils.isEmpty(url)) {
                        FrescoUtils.loadUrlWithPlaceholder(
                            "", R.drawable.all_avatar_user_default, titleAvatar);
                      } else {
                        FrescoUtils.loadUrlWithPlaceholder(
                            AppUtils.addImageSuffix(url, 0),
                            R.drawable.all_avatar_user_default,
                            titleAvatar);
                      }
                    }
                  } else {
                    setTitle("");
                    FrescoUtils.loadUrlWithPlaceholder(
                        "", R.drawable.all_avatar_user_default, titleAvatar);
                  }
                }
              });
        }
      } else {
         // Meet chats try the meet buddy first, then the meet conversation's source name and head
         // image. If neither exists, only the default avatar is set and the title is left as it
         // was.
         MUserBuddy meetLocalBuddy = MeetUserManager.getInstance().getBuddy(targetId);
        if  (meetLocalBuddy != null) {
            meetBuddy = meetLocalBuddy;
          setTitle(StringUtils.emptyIfNull(meetBuddy.getNickname()));
          String url = meetBuddy.getAvatar();
          if (isRobot) {
            // do noting
          } else if (TextUtils.isEmpty(url)) {
            FrescoUtils.loadUrlWithPlaceholder(
                "", R.drawable.all_avatar_user_default, titleAvatar);
          } else {
            FrescoUtils.loadUrlWithPlaceholder(
                AppUtils.addImageSuffix(url, 0), R.drawable.all_avatar_user_default, titleAvatar);
          }
        } else {
            ChatConversation conversation = MeetChatManager.getInstance().conversations.get(targetId);
            if (conversation != null){
                setTitle(StringUtils.emptyIfNull(conversation.getSourceName()));
                String url = conversation.getHeadImage();
                if (isRobot) {
                    // do noting
                } else if (TextUtils.isEmpty(url)) {
                    FrescoUtils.loadUrlWithPlaceholder(
                            "", R.drawable.all_avatar_user_default, titleAvatar);
                } else {
                    FrescoUtils.loadUrlWithPlaceholder(
                            AppUtils.addImageSuffix(url, 0), R.drawable.all_avatar_user_default, titleAvatar);
                }
            } else {
                titleAvatar.setImageResource(R.drawable.all_avatar_user_default);
            }
        }
      }
    }
  }

  // View.OnClickListener callbacks

  private void openDetail() {
    // isRapidClick drops repeated taps so a detail page is not opened twice.
    if (AppUtils.isRapidClick()) {
      return;
    }

    // Groups open the routed group-info page by group_id. Regular chats open ActivityUserInfo with
    // the cached user's uuid, or with targetId when no user is cached. Meet chats open
    // MMyInfoActivity.
    if (chatType == 1) {
      ARouter.getInstance()
          .build("/cyvabex_frienduim/group_info")
          .withLong("group_id", targetId)
          .navigation();
    } else {
      if (!this.isMeetChat) {
        if (activityRef.get() != null) {
          if (userCache != null) {
            ActivityUserInfo.start(activityRef.get(), userCache.getUuid());
          } else {
            ActivityUserInfo.start(activityRef.get(), targetId);
          }
        }
      } else {
        MMyInfoActivity.start(activityRef.get(), targetId);
      }
    }
  }

  private View.OnClickListener clickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Taps are ignored while audio is recording and within 400ms of an earlier one. The
          // switch then sends each of the two registered views to its own handler.
          if (AudioRecordHelper.recording) return;

          if (AppUtils.isRepeatedWithin(400L)) {
            return;
          }

          int viewId = v.getId();
          switch (viewId) {
            case R.id.title_container:
              openDetail();
              break;
            case R.id.right_more_image:
              showOverflowMenu();
              break;
          }
        }
      };

  /**
   * Created on the first showLoading call and reused afterwards; it can be cancelled by the user.
   */
  private LoadingDialog loadingDialog;

  public void showLoading(String message) {
    // Does nothing when no activity is bound or the activity is gone, because the dialog needs an
    // activity to be created.
    if (activityRef == null || activityRef.get() == null) {
      return;
    }
    if (loadingDialog == null) {
      loadingDialog = new LoadingDialog(activityRef.get());
      loadingDialog.setCancelable(true);
    }
    loadingDialog.setTipText(message);
    loadingDialog.show();
  }

  public void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
  }

  /**
   * Set by both bind methods. The menu uses it to clear messages and to send the contact card.
   */
  private ChatMessageLoader messageOperator;

  private void showOverflowMenu() {
    // The popup is rebuilt from chats_menu on every tap, and items are toggled by fixed position,
    // so these indices must match the item order in that menu resource.
    Activity activity = activityRef == null ? null : activityRef.get();
    if (activity == null) return;

    // topLine is the popup's anchor, so the same night-mode height change as in getTopLine is
    // applied before anchoring.
    if (ThemeUtils.isNightMode()) {
      ViewGroup.LayoutParams layoutParams = topLine.getLayoutParams();
      layoutParams.height = DisplayUtils.dpToPxDefault(14);
      topLine.setLayoutParams(layoutParams);
    }

    PopupMenu popup = null;
    // The constructor that takes a gravity exists only from KitKat on. Older versions use the
    // default placement.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      popup = new PopupMenu(activity, topLine, Gravity.BOTTOM | Gravity.END);
    } else {
      popup = new PopupMenu(activity, topLine);
    }

    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.chats_menu, popup.getMenu());

    // Owners and non-owners both see item 0 titled as group info; only non-owners see item 5. Item
    // 2 is always hidden for groups. Item 3 is hidden when targetId is in ChatManager.groupIds, or
    // when the loaded group has type 2.
    if (chatType == 1) {
      if (isGroupOwner()) {
        popup.getMenu().getItem(0).setVisible(true);
        popup.getMenu().getItem(0).setTitle(R.string.view_group_info);
        popup.getMenu().getItem(5).setVisible(false);
      } else {
        popup.getMenu().getItem(0).setVisible(true);
        popup.getMenu().getItem(0).setTitle(R.string.view_group_info);
        popup.getMenu().getItem(5).setVisible(true);
      }
      popup.getMenu().getItem(2).setVisible(false);
      if (ChatManager.getInstance().groupIds.contains(targetId)) {
        popup.getMenu().getItem(3).setVisible(false);
      } else {
        if (groupInfo != null && groupInfo.getGroupType() == 2) {
          popup.getMenu().getItem(3).setVisible(false);
        }
      }
    } else {
      popup.getMenu().getItem(0).setVisible(true);
      if (!isMeetChat) {
        popup.getMenu().getItem(0).setTitle(R.string.view_contact_info);
      } else {
        popup.getMenu().getItem(0).setTitle(R.string.view_anonymous_info);
      }
      boolean isVisibleInvite;
      // Item 2 shows only in regular chats with a cached user who is a friend, not blocked, and
      // has a uid above 900000.
      if (!isMeetChat
          && userCache != null
          && userCache.isFriend()
          && !userCache.isBlocked()
          && userCache.getUuid() > 900000L) {
        isVisibleInvite = true;
      } else {
        isVisibleInvite = false;
      }
      popup.getMenu().getItem(2).setVisible(isVisibleInvite);
      boolean isVisibleAddContact;
      // Item 1 shows for regular chats with a target above 900000 and a cached user who is not the
      // signed-in account. For meet chats it shows when a buddy exists who has no cached user
      // record or is not a friend.
      if (!isMeetChat
          && targetId > 900000L
          && userCache != null
          && userCache.getUuid() != AccountManager3.getInstance().getUuid()) {
        isVisibleAddContact = true;
      } else if (isMeetChat) {
        if (meetBuddy != null && (UserCacheManager.getCached(meetBuddy.getUid()) == null || !UserCacheManager.getCached(meetBuddy.getUid()).isFriend())) {
          isVisibleAddContact = true;
        } else {
          isVisibleAddContact = false;
        }
      } else {
        isVisibleAddContact = false;
      }
      popup.getMenu().getItem(1).setVisible(isVisibleAddContact);
      if (!isMeetChat) {
        popup.getMenu().getItem(3).setVisible(true);
      } else {
        popup.getMenu().getItem(3).setVisible(false);
        popup.getMenu().getItem(5).setVisible(false);
      }
      if (!isMeetChat) {
        popup.getMenu().getItem(3).setVisible(true);
      } else {
        popup.getMenu().getItem(3).setVisible(false);
        popup.getMenu().getItem(5).setVisible(false);
      }
    }

    // Only regular chats read the notify mode. Item 5 then reads as unmute when the mode is 1 and
    // as mute otherwise.
    int isMuteTag = 0;
    if (!isMeetChat) {
      BuddyPair key = new BuddyPair(chatType, targetId);
      ChatConversation chatConversation = ChatManager.getInstance().conversations.get(key);
      if (chatConversation != null) {
        isMuteTag = chatConversation.getNotifyMode();
      }
      popup
          .getMenu()
          .getItem(5)
          .setTitle(isMuteTag == 1 ? R.string.chats_menu_unmute_title : R.string.chats_menu_mute_title);
    }

    // Captured at the moment the menu opens, so the toggle below flips the state that was on
    // screen then.
    final int isMuteFinal = isMuteTag;

    popup.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              case R.id.chats_menu_detail:
                {
                  openDetail();
                  break;
                }

              case R.id.chats_menu_delete:
                {
                  // Only the positive button clears this chat's messages, after showing the
                  // loading dialog; the negative button just closes the dialog.
                  AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                  builder.setMessage(R.string.batch_delete_all_sms_msg_alert);
                  builder.setPositiveButton(
                      R.string.clear_uppercase_btn,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          showLoading(
                              AppEnv.getAppContext()
                                  .getResources()
                                  .getString(R.string.is_upgrading));
                          messageOperator.clearMessages(chatType, targetId);
                        }
                      });
                  builder.setNegativeButton(R.string.cancel, null);
                  builder.show();
                  break;
                }

              case R.id.chats_menu_mute:
                {
                  // Mode 0 requests 1 and any other mode requests 0. For example, a muted chat in
                  // mode 1 sends 0. The result arrives in muteHelper's listener, which hides this
                  // loading dialog.
                  showLoading(
                      AppEnv.getAppContext()
                          .getResources()
                          .getString(R.string.loading));
                  muteHelper.updateMuteSetting(
                      false, chatType, targetId, isMuteFinal == 0 ? 1 : 0);
                  break;
                }

              case R.id.chats_menu_creat_group:
                {
                  // Runs only for regular chats whose fragment is still alive. It starts contact
                  // selection from that fragment and passes the partner's uid taken from
                  // userCache.
                  if (!isMeetChat
                      && chatFragmentRef != null
                      && chatFragmentRef.get() != null) {
                    ContactSelectActivity.startSelectWithMustUin(
                        chatFragmentRef.get(),
                        6,
                        1022,
                        20,
                        userCache.getUuid());
                  }
                  break;
                }

              case R.id.chats_menu_sendcard:
                {
                  // Quote state is read from whichever fragment is bound. A blocked send, or a
                  // failed quota check in meet chats, returns without sending. When a fragment is
                  // gone, the card is sent without a quote.
                  if (messageOperator != null) {
                    boolean quoteToSend = false;
                    MessageDto quotedMsg = null;
                    if (!isMeetChat) {
                      if (chatFragmentRef == null || chatFragmentRef.get() == null) {
                        quoteToSend = false;
                        quotedMsg = null;
                      } else {
                        quotedMsg = chatFragmentRef.get().getQuotedMessage();
                        quoteToSend = chatFragmentRef.get().isQuoteToSend();
                        if (chatFragmentRef.get().isSendBlocked()) {
                          return true;
                        }
                      }
                    } else {
                      if (meetFragmentRef == null || meetFragmentRef.get() == null) {
                        quoteToSend = false;
                        quotedMsg = null;
                      } else {
                        quotedMsg = meetFragmentRef.get().takeReplyBean();
                        quoteToSend = meetFragmentRef.get().takeSecretFlag();
                        if (!meetFragmentRef.get().checkPrivateMsgQuota()) {
                          return true;
                        }
                      }
                    }
                    // The card describes the signed-in account, built from AccountManager3's
                    // profile fields, and is sent to this chat as message type 6.
                    ExtUserCardMsg extUserCardMsg = new ExtUserCardMsg();
                    extUserCardMsg.name = AccountManager3.getInstance().getDisplayName();
                    extUserCardMsg.uid = AccountManager3.getInstance().getUuid();
                    extUserCardMsg.icon = AccountManager3.getInstance().getAvatarUrl();
                    extUserCardMsg.phone = AccountManager3.getInstance().getPhoneNumber();
                    extUserCardMsg.regionCode = AccountManager3.getInstance().getRegion();
                    extUserCardMsg.firstName = AccountManager3.getInstance().getFirstName();
                    extUserCardMsg.lastName = AccountManager3.getInstance().getLastName();
                    messageOperator.sendMessage(
                        chatType,
                        targetId,
                        6,
                        "",
                        extUserCardMsg,
                        false,
                        quotedMsg,
                        quoteToSend);
                  }
                  break;
                }

              case R.id.chats_menu_wallpaper:
                {
                  if (!isMeetChat
                      && chatFragmentRef != null
                      && chatFragmentRef.get() != null) {
                    Intent intent = new Intent(chatFragmentRef.get().getContext(), WallpaperActivity.class);
                    // Builds a per-chat key from the type and id; for example, a group chat with
                    // id 42 gives "_1_42".
                    String extKey = "_" + chatType + "_" + targetId;
                    intent.putExtra("extra_key", extKey);
                    chatFragmentRef.get().startActivity(intent);
                  }
                  break;
                }

              default:
                break;
            }

            return true;
          }
        });
    popup.show();
  }

  public void setSubtitleVisibility(int visibility) {
    subtitleView.setVisibility(visibility);
  }

  public void setRightMoreIcon(int id) {
    rightMoreImage.setImageResource(id);
  }

  public void setBackClickListener(View.OnClickListener listener) {
    backImage.setOnClickListener(listener);
  }

  // set view background
  public void setBackgroundColor(int color) {
    // Paints the root view given to initViews, which may be larger than the toolbar itself.
    rootView.setBackgroundColor(color);
  }

  public int randomHeartIcon() {
    Random rand = new Random();
    // nextInt(6) returns 0 to 5 and each value has its own case, so the default branch is never
    // taken.
    int n = rand.nextInt(6);

    int icon = R.mipmap.heart1;
    switch (n) {
      case 0:
        icon = R.mipmap.heart1;
        break;

      case 1:
        icon = R.mipmap.heart2;
        break;

      case 2:
        icon = R.mipmap.heart3;
        break;

      case 3:
        icon = R.mipmap.heart4;
        break;

      case 4:
        icon = R.mipmap.heart5;
        break;

      case 5:
        icon = R.mipmap.heart6;
        break;

      default:
        icon = R.mipmap.heart1;
    }
    return icon;
  }

  public int randomRunIcon() {
    Random rand = new Random();
    // nextInt(18) returns 0 to 17 and each value has a case, so the default branch is never taken
    // and the initial value is always replaced.
    int n = rand.nextInt(18);

    int icon = R.drawable.nowrunz1;
    switch (n) {
      case 0:
        icon = R.drawable.nowrunz1;
        break;

      case 1:
        icon = R.drawable.nowrunz2;
        break;

      case 2:
        icon = R.drawable.nowrunz3;
        break;

      case 3:
        icon = R.drawable.nowrunz4;
        break;

      case 4:
        icon = R.drawable.nowrunz5;
        break;

      case 5:
        icon = R.drawable.nowrunz6;
        break;

      case 6:
        icon = R.drawable.nowrunz7;
        break;

      case 7:
        icon = R.drawable.nowrunz8;
        break;

      case 8:
        icon = R.drawable.nowrunz9;
        break;

      case 9:
        icon = R.drawable.nowrunz10;
        break;

      case 10:
        icon = R.drawable.nowrunz11;
        break;

      case 11:
        icon = R.drawable.nowrunz12;
        break;

      case 12:
        icon = R.drawable.nowrunz13;
        break;

      case 13:
        icon = R.drawable.nowrunz14;
        break;

      case 14:
        icon = R.drawable.nowrunz15;
        break;

      case 15:
        icon = R.drawable.nowrunz16;
        break;

      case 16:
        icon = R.drawable.nowrunz17;
        break;

      case 17:
        icon = R.drawable.nowrunz6;
        break;

      default:
        break;
    }
    return icon;
  }
}
