// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry.
package com.zego.zegoliveroom.constants;

public final class ZegoConstants {

    /** Type of an IZegoRoomCallback.onStreamUpdated. */
    public static final class StreamUpdateType {
        public static final int Added = 1;
        public static final int Deleted = 2;
    }

    public static final class RoomRole {
        public static final int Audience = 2;
    }

    public static final class PublishFlag {
        public static final int JoinPublish = 0;
    }

    public static final class ViewMode {
        public static final int AspectFill = 1;
    }
}
