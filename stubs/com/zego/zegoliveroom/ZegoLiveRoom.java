// Stand-in for the Zego LiveRoom SDK (media engine), not served by any registry. No audio or video
// is captured, sent or played. What the engine tells its callbacks is kept: init, room login with
// the streams already in the room, publish and play states, streams that other engines in this
// process publish or stop in the same room. Callbacks arrive on the main thread, later than the
// call.
package com.zego.zegoliveroom;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.constants.ZegoConstants;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZegoLiveRoom {

    /** What the host application hands the engine before initSDK. */
    public interface SDKContext {
        String getSoFullPath();

        String getLogPath();

        Application getAppContext();
    }

    /** Error codes of this stand-in: the call came before what it needs. */
    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_NO_USER = 2;
    private static final int ERROR_NOT_IN_ROOM = 3;
    private static final int ERROR_NO_SUCH_STREAM = 4;

    private static SDKContext sdkContext;
    private static String currentUserId;

    /** The engines logged into each room of this process, by room id. */
    private static final Map<String, List<ZegoLiveRoom>> ROOMS = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean initialized;
    private IZegoLivePublisherCallback publisherCallback;
    private IZegoLivePlayerCallback2 playerCallback;
    private IZegoRoomCallback roomCallback;

    private String roomId;
    private String userId;
    private String publishingStreamId;
    private boolean cameraEnabled = true;
    private final Set<String> playingStreamIds = new HashSet<>();
    private final Set<String> renderedStreamIds = new HashSet<>();

    public static void setSDKContext(SDKContext context) {
        sdkContext = context;
    }

    public static void setVerbose(boolean verbose) {
        // no engine log here
    }

    public static void setAudioDeviceMode(int mode) {
        // no audio device here
    }

    /** The user that the next loginRoom of any engine logs in as. */
    public static void setUser(String userID, String userName) {
        currentUserId = userID;
    }

    /** Ready once the host has handed its context; 0 goes to the callback then. */
    public void initSDK(long appID, byte[] appSignature, final IZegoInitSDKCompletionCallback callback) {
        final int result;
        if (sdkContext == null || sdkContext.getAppContext() == null || appSignature == null) {
            result = ERROR_NOT_INITIALIZED;
        } else {
            result = 0;
        }
        initialized = result == 0;
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitSDK(result);
                }
            });
        }
    }

    public void setRoomConfig(boolean audienceCreateRoom, boolean userStateUpdate) {
    }

    public void enableTrafficControl(int properties, boolean enable) {
    }

    public void setAudioBitrate(int bitrate) {
    }

    public void enableAGC(boolean enable) {
    }

    public void enableAEC(boolean enable) {
    }

    public void enableNoiseSuppress(boolean enable) {
    }

    public void enableAECWhenHeadsetDetected(boolean enable) {
    }

    public void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        publisherCallback = callback;
    }

    public void setZegoLivePlayerCallback(IZegoLivePlayerCallback2 callback) {
        playerCallback = callback;
    }

    public void setZegoRoomCallback(IZegoRoomCallback callback) {
        roomCallback = callback;
    }

    public void setZegoIMCallback(IZegoIMCallback callback) {
        // no room messages travel here
    }

    /**
     * Logs the user set by setUser into the room. A login into another room leaves the room before.
     * The callback gets the streams that other engines publish in the room at this moment.
     */
    public boolean loginRoom(final String roomID, int role, final IZegoLoginCompletionCallback callback) {
        final int result;
        final ZegoStreamInfo[] streams;
        synchronized (ROOMS) {
            if (!initialized) {
                result = ERROR_NOT_INITIALIZED;
            } else if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(roomID)) {
                result = ERROR_NO_USER;
            } else {
                result = 0;
            }
            if (result == 0) {
                if (roomId != null) {
                    leaveCurrentRoom();
                }
                roomId = roomID;
                userId = currentUserId;
                List<ZegoLiveRoom> members = ROOMS.get(roomID);
                if (members == null) {
                    members = new ArrayList<>();
                    ROOMS.put(roomID, members);
                }
                List<ZegoStreamInfo> published = new ArrayList<>();
                for (ZegoLiveRoom member : members) {
                    if (member.publishingStreamId != null) {
                        published.add(member.streamInfo());
                    }
                }
                members.add(this);
                streams = published.toArray(new ZegoStreamInfo[0]);
            } else {
                streams = new ZegoStreamInfo[0];
            }
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoginCompletion(result, streams);
                }
            });
        }
        return result == 0;
    }

    /** Stops publishing and playing and leaves the room. */
    public boolean logoutRoom() {
        synchronized (ROOMS) {
            if (roomId == null) {
                return false;
            }
            leaveCurrentRoom();
        }
        return true;
    }

    public void enableMic(boolean enable) {
    }

    public void enableCamera(boolean enable) {
        cameraEnabled = enable;
    }

    public void enableSpeaker(boolean enable) {
    }

    public void setBuiltInSpeakerOn(boolean on) {
    }

    public void setFrontCam(boolean front) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public void setPreviewView(View view) {
    }

    public void setPreviewViewMode(int mode) {
    }

    /** Publishes the stream in the current room: the publisher is told, every other member gets it as Added. */
    public boolean startPublishing(final String streamID, String title, int flag) {
        final int result;
        final List<ZegoLiveRoom> others;
        synchronized (ROOMS) {
            if (roomId == null) {
                result = ERROR_NOT_IN_ROOM;
                others = new ArrayList<>();
            } else {
                if (publishingStreamId != null && !publishingStreamId.equals(streamID)) {
                    announce(ZegoConstants.StreamUpdateType.Deleted, otherMembers());
                }
                publishingStreamId = streamID;
                result = 0;
                others = otherMembers();
            }
        }
        if (publisherCallback != null) {
            final IZegoLivePublisherCallback callback = publisherCallback;
            final HashMap<String, Object> info = new HashMap<>();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPublishStateUpdate(result, streamID, info);
                }
            });
        }
        if (result == 0) {
            announce(ZegoConstants.StreamUpdateType.Added, others);
        }
        return result == 0;
    }

    public boolean stopPublishing() {
        List<ZegoLiveRoom> others;
        synchronized (ROOMS) {
            if (publishingStreamId == null) {
                return false;
            }
            others = otherMembers();
        }
        announce(ZegoConstants.StreamUpdateType.Deleted, others);
        synchronized (ROOMS) {
            publishingStreamId = null;
        }
        return true;
    }

    public void setCaptureVolume(int volume) {
    }

    public void setPlayVolume(int volume) {
    }

    /**
     * Plays a stream that a member of the current room publishes: the play state and the first
     * audio frame are told, and the first video frame when a view is given and the publisher's
     * camera is on. Any other stream fails with an error code.
     */
    public boolean startPlayingStream(final String streamID, View view) {
        final ZegoLiveRoom publisher;
        synchronized (ROOMS) {
            publisher = findPublisher(streamID);
            if (publisher != null) {
                playingStreamIds.add(streamID);
            }
        }
        final IZegoLivePlayerCallback2 callback = playerCallback;
        if (callback == null) {
            return publisher != null;
        }
        if (publisher == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlayStateUpdate(ERROR_NO_SUCH_STREAM, streamID);
                }
            });
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayStateUpdate(0, streamID);
                callback.onRecvRemoteAudioFirstFrame(streamID);
            }
        });
        renderIfShown(streamID, view, publisher);
        return true;
    }

    public boolean stopPlayingStream(String streamID) {
        synchronized (ROOMS) {
            renderedStreamIds.remove(streamID);
            return playingStreamIds.remove(streamID);
        }
    }

    /** Moves a playing stream to another view (null: to none). */
    public boolean updatePlayView(String streamID, View view) {
        ZegoLiveRoom publisher;
        synchronized (ROOMS) {
            if (!playingStreamIds.contains(streamID)) {
                return false;
            }
            publisher = findPublisher(streamID);
        }
        if (publisher != null) {
            renderIfShown(streamID, view, publisher);
        }
        return true;
    }

    public boolean setViewMode(int mode, String streamID) {
        synchronized (ROOMS) {
            return playingStreamIds.contains(streamID);
        }
    }

    /** The first video frame of a stream is told once, when it first gets a view. */
    private void renderIfShown(final String streamID, View view, ZegoLiveRoom publisher) {
        final IZegoLivePlayerCallback2 callback = playerCallback;
        if (view == null || callback == null || !publisher.cameraEnabled) {
            return;
        }
        synchronized (ROOMS) {
            if (!renderedStreamIds.add(streamID)) {
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRecvRemoteVideoFirstFrame(streamID);
                callback.onRenderRemoteVideoFirstFrame(streamID);
            }
        });
    }

    /** Called with ROOMS held. */
    private ZegoLiveRoom findPublisher(String streamID) {
        if (roomId == null || streamID == null) {
            return null;
        }
        for (ZegoLiveRoom member : otherMembers()) {
            if (streamID.equals(member.publishingStreamId)) {
                return member;
            }
        }
        return null;
    }

    /** Called with ROOMS held. */
    private List<ZegoLiveRoom> otherMembers() {
        List<ZegoLiveRoom> others = new ArrayList<>();
        List<ZegoLiveRoom> members = roomId == null ? null : ROOMS.get(roomId);
        if (members != null) {
            for (ZegoLiveRoom member : members) {
                if (member != this) {
                    others.add(member);
                }
            }
        }
        return others;
    }

    /** Called with ROOMS held: the published stream goes away, then the engine leaves the room. */
    private void leaveCurrentRoom() {
        if (publishingStreamId != null) {
            announce(ZegoConstants.StreamUpdateType.Deleted, otherMembers());
            publishingStreamId = null;
        }
        List<ZegoLiveRoom> members = ROOMS.get(roomId);
        if (members != null) {
            members.remove(this);
            if (members.isEmpty()) {
                ROOMS.remove(roomId);
            }
        }
        playingStreamIds.clear();
        renderedStreamIds.clear();
        roomId = null;
        userId = null;
    }

    private ZegoStreamInfo streamInfo() {
        ZegoStreamInfo info = new ZegoStreamInfo();
        info.streamID = publishingStreamId;
        info.userID = userId;
        return info;
    }

    /** Tells the members the stream this engine publishes now, as Added or Deleted. */
    private void announce(final int type, List<ZegoLiveRoom> members) {
        final ZegoStreamInfo[] streams;
        final String room;
        synchronized (ROOMS) {
            if (publishingStreamId == null) {
                return;
            }
            streams = new ZegoStreamInfo[]{streamInfo()};
            room = roomId;
        }
        for (final ZegoLiveRoom member : members) {
            final IZegoRoomCallback callback = member.roomCallback;
            if (type == ZegoConstants.StreamUpdateType.Deleted) {
                synchronized (ROOMS) {
                    member.playingStreamIds.remove(streams[0].streamID);
                    member.renderedStreamIds.remove(streams[0].streamID);
                }
            }
            if (callback != null) {
                member.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStreamUpdated(type, streams, room);
                    }
                });
            }
        }
    }
}
