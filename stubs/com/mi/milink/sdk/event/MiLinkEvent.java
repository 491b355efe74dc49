// Replaces the MiLink SDK's MiLinkEvent; ClientActionEvent(ClientRequestCheckConnection) is posted
// on EventBus by the app and heard by MiLinkClientIpc, which then logs in again.
package com.mi.milink.sdk.event;

public class MiLinkEvent {
    public static class ClientActionEvent {
        public enum EventType {
            ClientRequestCheckConnection
        }

        public final EventType type;

        public ClientActionEvent(EventType type) {
            this.type = type;
        }
    }
}
