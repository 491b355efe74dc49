/*
 * Plays queued voice messages one at a time through OpusPlayManager and, during playback, uses the
 * proximity sensor to move audio between speaker and earpiece. Callers enqueue items and then call
 * playNext. playNext starts the sensor, takes the head of the queue and relays OpusPlayManager
 * callbacks for that file to the single PlayListener as PlayEvent state codes. Sensor readings
 * drive both a screen-off wake lock and the stream and speakerphone route, and stop and
 * releaseSensor undo the registration and release the lock. One instance is shared through
 * getInstance; enqueue, setListener, playNext and resume synchronize on it.
 */
package com.cyvabex.im.chat.audio;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cyvabex.im.audio.listener.AudioPlayerListener;
import com.cyvabex.im.audio.OpusPlayManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ImageCompressor;

import java.io.File;
import java.util.LinkedList;

public class AudioTalkPlayer implements SensorEventListener {

    private PlayEvent eventCache = new PlayEvent(3);
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * True once registerListener has succeeded. startProximity checks it so the listener is never
     * registered twice, and releaseSensor clears it so a later start can register again.
     */
    private boolean proximityRegistered = false;
    private AudioManager audioManager;
    private PlayListener listener;
    /**
     * Pending items in play order: enqueue appends and playNext polls the head. Items are matched
     * by id, so enqueuing an id that is already queued only updates its path.
     */
    private LinkedList<PlayItem> queue = new LinkedList<>();
    private String cachePath;
    /**
     * Registered and unregistered right away when the proximity sensor is released
     */
    private SensorEventListener tempListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Speaker switch listener
     */
    private SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A paused player or a missing sensor ends proximity tracking at once, including the
            // wake lock release done in releaseSensor.
            if (OpusPlayManager.isPaused() || proximitySensor == null) {
                releaseSensor(true);
                return;
            }
            if (Sensor.TYPE_PROXIMITY == event.sensor.getType()) {
                float v = event.values[0];
                // The first reading in between only records the value
                if (v != 0 && v != proximitySensor.getMaximumRange() && lastProximityValue == -1) {
                    lastProximityValue = v;
                    FriendiumLog.verbose("---sensor v=" + v);
                    return;
                }
                // Repeated readings change nothing, so the lock and route are touched only when
                // the value moves. Example with a maximum range of 5: readings 5, 5, 0 act on the
                // first 5 and on 0 only.
                if (v == lastProximityValue) {
                    FriendiumLog.verbose("---sensor v=" + v);
                    return;
                }
                // Only readings at or above the maximum range count as away. With a maximum of 5,
                // a reading of 3 that follows a different value routes to the earpiece.
                boolean isAway = v >= proximitySensor.getMaximumRange();
                FriendiumLog.verbose("---sensor v=" + v + ",isAway=" + isAway);
                // The screen-off lock is taken only for a reading of exactly 0 during playback.
                // Its timeout of 1000 * 300 ms, five minutes, ends the hold even if no later
                // reading arrives.
                if (v == 0 && isPlaying()) {
                    try {
                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire(1000 * 300);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Switching an unheld lock to non-reference-counted lets release() return
                        // without throwing. The lock then stays in that mode for every later
                        // acquire and release.
                        if (!wakeLock.isHeld()) {
                            wakeLock.setReferenceCounted(false);
                            wakeLock.release();
                        } else {
                            wakeLock.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored after the lock handling so that the next identical reading is skipped by
                // the check above.
                lastProximityValue = v;
                if (!isAway) {
                    applyEarphoneRoute(true);
                } else {
                    applyEarphoneRoute(false);
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private float lastProximityValue = -1;
    private boolean paused = false;

    private String currentPath = null;
    private long currentId = 0l;

    private String lastPath = null;
    private long lastId = 0l;

    private Context context;

    private static AudioTalkPlayer sInstance;

    /**
     * Lazily creates the one instance, and synchronization stops concurrent first calls from
     * creating two. Only the application context is kept, so the singleton holds no reference to a
     * shorter-lived context.
     */
    public synchronized static AudioTalkPlayer getInstance(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        sInstance = new AudioTalkPlayer(context.getApplicationContext());
        return sInstance;
    }

    private AudioTalkPlayer(Context context) {
        this.context = context;
        initCachePath();
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A proximity screen-off lock turns the display off while it is held and the sensor
        // reports an object near.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "friendium:AudioTalkMediaPlayer");
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * cachePath stays null when no media directory is returned.
     */
    private void initCachePath() {
        File file = ImageCompressor.getMediaDir(3);
        if (file != null) {
            cachePath = new File(file, "PlayingCache").getAbsolutePath();
        }
    }

    /**
     * An id that is already queued only takes the new path and keeps its place, leaving lastPath
     * and lastId untouched. A new id is appended and becomes the last enqueued item.
     */
    public synchronized void enqueue(long id, long conversationId, int fileType, String path, String context,
                                     boolean supportsPlayCount) {
        for (PlayItem item : queue) {
            if (item.id == id) {
                item.path = path;
                return;
            }
        }
        lastPath = path;
        lastId = id;
        queue.add(new PlayItem(id, conversationId, fileType, path, context, supportsPlayCount));
    }

    public synchronized void setListener(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while paused. Otherwise the sensor is started even when nothing is playable. A
     * head item whose path is still null stays queued until enqueue supplies a path for its id.
     * Only items of type 23 are handed to OpusPlayManager; any other polled item leaves the queue
     * without playing.
     */
    public synchronized void playNext(int streamType) {
        if (paused) {
            return;
        }
        startProximity();
        if (queue.peek() == null || queue.peek().path == null) {
            return;
        }
        final PlayItem item = queue.poll();
        if (item != null && item.type == 23) {
            // Replaces any listener set by an earlier call. Each callback compares the file path
            // with this item's path, so events for other files are not forwarded. Start, resume,
            // pause, error and progress map to codes 1, 6, 2, 0 and 4, and both completion and
            // stop report 3.
            OpusPlayManager.setListener(new AudioPlayerListener() {
                @Override
                public void onPrepared(String filePath) {
                }

                @Override
                public void onStart(String filePath) {
                    if (filePath.equals(item.path)) {
                        notifyEvent(1, item.id);
                    }
                }

                @Override
                public void onResume(String filePath) {
                    if (filePath.equals(item.path)) {
                        notifyEvent(6, item.id);
                    }
                }

                @Override
                public void onPause(String filePath) {
                    if (filePath.equals(item.path)) {
                        notifyEvent(2, item.id);
                    }
                }

                @Override
                public void onProgress(String filePath, long progress, long total) {
                    if (filePath.equals(item.path)) {
                        notifyProgress(4, total, progress, item.id);
                    }
                }

                @Override
                public void onError(String filePath, int what, int extra) {
                    FriendiumLog.verbose("[IPlayerListener] onError, filePath:" + filePath +
                            " what:" + what + "  extra:" + extra);
                    if (filePath.equals(item.path)) {
                        notifyEvent(0, item.id);
                    }
                }

                @Override
                public void onComplete(String filePath) {
                    if (filePath.equals(item.path)) {
                        notifyEvent(3, item.id);
                    }
                }

                @Override
                public void onStop(String filePath) {
                    if (filePath.equals(item.path)) {
                        notifyEvent(3, item.id);
                    }
                }
            });
            // streamType picks the starting output stream; proximity readings may later switch it
            // through applyEarphoneRoute.
            OpusPlayManager.playWithMode(item.path, item.id, streamType);
        }
        if (item != null && item.supportsPlayCount) {
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    /**
     * Reads listener without synchronizing. When no listener is set, the event is dropped.
     */
    private void notifyEvent(int state, long id) {
        if (listener != null) {
            PlayEvent event = new PlayEvent(state, id);
            listener.onPlayEvent(event);
        }
    }

    /**
     * total and progress are narrowed to int for PlayEvent.
     */
    private void notifyProgress(int state, long total, long progress, long id) {
        if (listener != null) {
            PlayEvent event = new PlayEvent(state,(int) total, (int) progress, id);
            listener.onPlayEvent(event);
        }
    }

    /**
     * Clears the only flag that makes playNext return early.
     */
    public synchronized void resume() {
        paused = false;
    }

    /**
     * Stops OpusPlayManager only when something is playing, but always goes on to release the
     * sensor and wake lock.
     */
    public void stop() {
        FriendiumLog.verbose("[AudioTalkMediaPlayer]  [stop]");
        if (OpusPlayManager.isPlaying()) {
            OpusPlayManager.stop();
        }

        releaseSensor(true);
    }

    public boolean isPlaying() {
        return OpusPlayManager.isPlaying();
    }

    public boolean hasFile(String path, long id) {
        return OpusPlayManager.isPreparedFile(path, id);
    }

    /**
     * Skipped entirely on devices flagged by the two AppUtils checks, which keep their current
     * route. Otherwise it defaults to the speakerphone and looks up the sensor once. It also
     * resets lastProximityValue so the next reading is treated as the first.
     */
    private void startProximity() {

        if (AppUtils.isZte() || AppUtils.isMoto()) {
            FriendiumLog.verbose("phone cannot register proximity sensor...");
            return;
        }

        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(true);
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.
                    getSystemService(Context.SENSOR_SERVICE);
        }
        if (proximitySensor == null && sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        lastProximityValue = -1;
        if (sensorManager != null && proximitySensor != null && !proximityRegistered) {
            proximityRegistered = sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters the proximity listener from the specific sensor when one is found, or from all
     * sensors otherwise. With release true, the empty tempListener is also briefly registered and
     * unregistered. Releasing the lock is wrapped because releasing an unheld lock can throw. If
     * sensorManager was never obtained, nothing is unregistered or released, but
     * lastProximityValue is reset in every case.
     */
    public void releaseSensor(boolean release) {
        if (proximityListener != null) {
            if (sensorManager != null) {
                if (proximitySensor == null) {
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }
                if (proximitySensor != null) {
                    sensorManager.unregisterListener(proximityListener, proximitySensor);
                } else {
                    sensorManager.unregisterListener(proximityListener);
                }
                if (release) {
                    sensorManager.registerListener(tempListener, proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    sensorManager.unregisterListener(tempListener, proximitySensor);
                }
                if (wakeLock != null) {
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                proximityRegistered = false;
            }
        }
        lastProximityValue = -1;
    }

    /**
     * Switch device
     */
    private void applyEarphoneRoute(boolean isNear) {
        // Does nothing while a wired headset is plugged in. Otherwise near selects the voice-call
        // stream with the speakerphone off, and away selects the music stream with it on. Either
        // switch happens only while OpusPlayManager.isReady() returns false.
        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                return;
            }
        }

        FriendiumLog.verbose("[setEarphoneStatus]:" + isNear);
        if (!OpusPlayManager.isReady()) {

            if (isNear) {
                OpusPlayManager.switchMode(AudioManager.STREAM_VOICE_CALL);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(false);
                }
            } else {
                OpusPlayManager.switchMode(AudioManager.STREAM_MUSIC);
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }

    public String getLastPath() {
        return lastPath;
    }

    public long getLastId() {
        return lastId;
    }

    /**
     * Records the file as current only when OpusPlayManager reports it prepared for that id, then
     * pauses playback in either case.
     */
    public void playFile(String filePath, long id) {
        if (hasFile(filePath, id)) {
            currentPath = filePath;
            currentId = id;
        }
        OpusPlayManager.pause();
    }

    /**
     * True only while OpusPlayManager is paused and both path and id match those last recorded by
     * playFile.
     */
    public boolean isPlayingFile(String filePath, long id) {
        return OpusPlayManager.isPaused()
                && TextUtils.equals(filePath, currentPath) &&
                currentId == id;
    }

    /**
     * Set volume
     *
     * @param volume 0~100
     */
    public void setVolume(int volume) {
        // Values outside 0 to 100 are ignored.
        if (volume >= 0 && volume <= 100) {
            OpusPlayManager.seekTo(volume);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * One queued voice message. equals and hashCode use only id, and hashCode keeps the low 32
     * bits, so ids that differ only above bit 31 share a bucket yet stay unequal.
     */
    public static class PlayItem {
        public long id;
        public long conversationId;
        public int type;
        public String path;
        public String extra;
        public boolean supportsPlayCount;

        public PlayItem(long id, long conversationId, int type, String path, String extra,
                        boolean supportsPlayCount) {
            this.id = id;
            this.conversationId = conversationId;
            this.type = type;
            this.path = path;
            this.extra = extra;
            this.supportsPlayCount = supportsPlayCount;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PlayItem)) {
                return false;
            }
            return id == ((PlayItem) o).id;
        }

        @Override
        public int hashCode() {
            return (int) id;
        }
    }
}
