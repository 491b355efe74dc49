/*
 * Firebase Cloud Messaging entry point for offline pushes. Each incoming data payload is logged
 * and passed to OfflinePushHandler.dispatchPushMap. Each refreshed device token is passed to
 * OfflinePushHandler.registerDeviceToken. The service itself keeps no state.
 */
package com.cyvabex.im.notification.offline;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.Map;

public class MixFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> map = remoteMessage.getData();
    FriendiumLog.warn("onMessageReceived  getFrom:" + remoteMessage.getFrom() + "   data:"
        + (map == null?"null":map.toString()) +"   time:" + System.currentTimeMillis());
    // A null data map is only logged and is never dispatched.
    if (map != null) {
      OfflinePushHandler.dispatchPushMap(map);
    }
  }
  
  @Override
  public void onDeletedMessages() {
    super.onDeletedMessages();
  }
  
  @Override
  public void onNewToken(String token) {
    // The superclass call runs before the token is handed to OfflinePushHandler.
    super.onNewToken(token);
    FriendiumLog.error("onTokenRefresh  onNewToken");
    OfflinePushHandler.registerDeviceToken(token);
  }
}
