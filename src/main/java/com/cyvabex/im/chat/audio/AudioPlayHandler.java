/*
 * Keeps a queue of chat voice messages and plays them one after another on a background handler.
 * Callers fill the queue with addMessage, addMessages or addFollowingAudio, and each change runs
 * as a Runnable on mHandler, so the lists change in the order the calls were posted. scheduleNext
 * queues a what==1 message. Handling it takes the head of the queue, plays it through playAudio
 * and preloads the next entry. AudioPlayHelper calls scheduleNext again when a clip's playback
 * event finishes it, which keeps the chain going until the queue is empty. pendingMessages and
 * pendingPositions are parallel lists: each add and remove here touches both at the same index.
 */
package com.cyvabex.im.chat.audio;

import android.os.Message;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.download.DownloadData;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayHandler extends BackgroundHandler {

    private static volatile AudioPlayHandler instance;

    /**
     * Messages waiting to be played, in play order. Index i matches index i of pendingPositions.
     */
    private List<ChatMessage> pendingMessages = new ArrayList<>();

    /**
     * List positions of the pending messages; they are sent with ItemPositionEvent when a message
     * starts.
     */
    private List<Integer> pendingPositions = new ArrayList<>();

    /**
     * Chat ids handed to the player by playAudio. Only clearPlayedIds empties this list; hasPlayed
     * reads it.
     */
    private List<Long> playedIds = new ArrayList<>();

    /**
     * Set while removeMessages is deleting entries; handleMessage2 polls it before it takes the
     * head, so it is volatile.
     */
    private volatile boolean removing = false;

    // chat的最后一条被播放的短信
    private ChatMessage lastPlayed = null;

    // 为true时忽略addMessage添加的单条消息
    private boolean blockAddNewOne = false;

    public void setBlockAddNewOne(boolean blocked) {
        FriendiumLog.debug("AutoPlay---设置blockAddNewOne="+blockAddNewOne);
        this.blockAddNewOne = blocked;
    }

    public static AudioPlayHandler getInstance() {
        if (instance == null) {
            synchronized (AudioPlayHandler.class) {
                if (instance == null) {
                    instance = new AudioPlayHandler();
                }
            }
        }
        return instance;
    }

    private AudioPlayHandler() {
        super("AudioPlayHandler");
    }

    /**
     * Does nothing while blockAddNewOne is set. Otherwise it appends the message and starts
     * fetching its file at once, so the file is more likely ready when its turn comes.
     */
    public void addMessage(final ChatMessage message, final int position) {
        FriendiumLog.debug("AutoPlay---addMessages 添加单条 blockAddNewOne="+blockAddNewOne);
        if (blockAddNewOne) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingMessages.add(message);
                pendingPositions.add(position);
                preloadAudio(message);
            }
        });
    }

    /**
     * Linear search, so the cost grows with every clip played since the last clearPlayedIds.
     */
    public boolean hasPlayed(long id) {
        return playedIds.contains(id);
    }

    public void clearPlayedIds() {
        playedIds.clear();
    }

    /**
     * Unlike addMessage, this ignores blockAddNewOne and preloads nothing; callers must pass lists
     * of equal length.
     */
    public void addMessages(final List<ChatMessage> messages, final List<Integer> positions) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingMessages.addAll(messages);
                pendingPositions.addAll(positions);
            }
        });
    }

    /**
     * Matches on getSequence. The matching indexes are collected in ascending order and then
     * reversed, so removing from the end leaves the smaller indexes valid. Example: matches at 1
     * and 3 become [3, 1]; removing 3 first keeps index 1 pointing at the same entry.
     */
    public void removeMessages(final List<ChatMessage> messages) {
        if (pendingMessages.isEmpty() || messages.isEmpty()) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                removing = true;

                List<Integer> removeIndex = new ArrayList<>();
                for (int i = 0; i < pendingMessages.size(); i++) {
                    ChatMessage pendingMessage = pendingMessages.get(i);
                    for (int k = 0; k < messages.size(); k++) {
                        ChatMessage message = messages.get(k);
                        if (pendingMessage.getSequence() == message.getSequence()) {
                            removeIndex.add(i);
                            break;
                        }
                    }
                }
                if (removeIndex.size() > 0) {
                    if (removeIndex.size() >= 2 && removeIndex.get(0) < removeIndex.get(1)) {
                        Collections.reverse(removeIndex);
                    }

                    for (int index : removeIndex) {
                        try {
                            // index is an int, so both calls remove by position, not by object.
                            pendingMessages.remove(index);
                            pendingPositions.remove(index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                removing = false;
            }
        });
    }

    /**
     * Queues the unlistened voice messages that directly follow start. Own messages are skipped,
     * and the scan stops at the first message of another type or one already listened to. Example:
     * start=2, index 3 is own (skipped), 4 is an unlistened type 3 (queued at position 4), 5 is a
     * text message (stop). Returns early when start is the last index.
     */
    public void addFollowingAudio(List<ChatMessage> messages, int start) {
        if (messages == null || messages.size() - 1 == start) {
            return;
        }

        // Resets the chain state so a new run begins with no lastPlayed and allows single
        // additions again.
        lastPlayed = null;
        blockAddNewOne = false;

        List<ChatMessage> followings = new ArrayList<>();
        List<Integer> followingPoss = new ArrayList<>();
        for (int i = start + 1; i < messages.size(); i++) {
            ChatMessage sub = messages.get(i);
            if (sub.getSenderId() == AccountManager3.getInstance().getUuid()) {
                continue;
            }
            if ((sub.getMessageType() == 23 ||
                    sub.getMessageType() == 3) && sub.getAudioListened() == 0) {
                followings.add(sub);
                followingPoss.add(i);
            } else {
                break;
            }
        }

        addMessages(followings, followingPoss);
    }

    /**
     * Besides emptying both lists, this drops any queued what==1 message, so a play request that
     * was already scheduled does not fire after the clear.
     */
    public void clear() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingMessages.clear();
                pendingPositions.clear();
                lastPlayed = null;
                blockAddNewOne = false;

                mHandler.removeMessages(1);
            }
        });
    }

    public void scheduleNext() {
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * Returns null while single additions are blocked; otherwise the newest queued message, else
     * the last one taken for playback.
     */
    public ChatMessage getLastMessage() {
        if (blockAddNewOne) {
            return null;
        }

        // chat中待加载过的最后一条
        if (!pendingMessages.isEmpty()) {
            return pendingMessages.get(pendingMessages.size() - 1);
        }
        // 最后播放过的
        if (lastPlayed != null) {
            return lastPlayed;
        }

        return null;
    }

    /**
     * Plays only when the opus file is complete: no download is active for the chat id, the file
     * exists, and either there is no download record or the file length has reached the recorded
     * total. Returns false without playing otherwise, so the caller can retry.
     */
    public boolean playAudio(ChatMessage message, int position) {
        AudioMsg msg = (AudioMsg) message.getExtra();
        if (msg == null) {
            return false;
        }
        final String path = StoragePaths.audioDir + message.getChatId() + ".opus";
        boolean fileReady = false;

        if (!AppEnv.getCacheManager().isActive(message.getChatId()+"")) {
            File file = new File(path);
            if (file.exists()) {
                DownloadData data = DownloadUtils.getDownloadData(message.getChatId()+"");
                if (data == null || file.length() >= data.getTotalSize()) {
                    fileReady = true;
                }
            }
        }
        if (fileReady) {
            playedIds.add(message.getChatId());

            final AudioMsg audioMsg = msg;

            // Playback is started through AppEnv's handler, not on this handler's thread.
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AudioPlayHelper.getInstance().startPlay(message.getChatId(), audioMsg, path, null, null, null);
                }
            });

            EventBus.getDefault().post(new EventParams.ItemPositionEvent(message.getChatId(), position));
            // Marks the message listened and stores it only the first time, so later replays do
            // not write again.
            if (message.getAudioListened() == 0) {
                message.setAudioListened(1);
                ChatStore.getInstance().updateMessage(message);
            }
        }
        return fileReady;
    }

    @Override
    protected void handleMessage2(Message msg) {
        if (msg.what == 1) {
            if (!pendingMessages.isEmpty()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (removing) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                ChatMessage first = pendingMessages.remove(0);
                // Remembering the last entry lets getLastMessage report it after the queue has
                // drained.
                if (pendingMessages.isEmpty()) {
                    lastPlayed = first;
                }
                int position = 0;
                // Position falls back to 0 when no position was queued for this message.
                if (!pendingPositions.isEmpty()) {
                    position = pendingPositions.remove(0);
                }
                boolean fileReady = playAudio(first, position);
                if (pendingMessages.size() > 0) {
                    preloadAudio(pendingMessages.get(0));
                }

                // If the file is not ready, one more try is made after 3 seconds. If that also
                // fails, the message (already removed from the queue) is dropped and the next
                // entry is scheduled.
                if (!fileReady) {
                    // 等待3秒再尝试一次
                    try {
                        Thread.sleep(3000);
                        if (!playAudio(first, position)) {
                            scheduleNext();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // chat中的待播音频都处理完毕
                lastPlayed = null;
            }
        }
    }

    /**
     * Type 3 converts and downloads unless a download is running or the opus copy exists. Type
     * 23 downloads only when the file is incomplete. Other types do nothing.
     */
    public void preloadAudio(ChatMessage message) {
        AudioMsg msg = (AudioMsg) message.getExtra();
        if (msg == null)
            return;

        // The task is created before the type checks, so it is built even for types that start no
        // download.
        final DownloadTask task = AppEnv.getCacheManager().createBarListener(
                null, null, message.getChatId()+"");

        final String path = StoragePaths.audioDir + message.getChatId() + ".opus";
        if (message.getMessageType() == 3) {
            if (!AppEnv.getCacheManager().isActive(message.getChatId()+"") && !new File(path).exists()) {
                MediaFileUtils.deleteFile(path);
                AppEnv.getCacheManager().convertSpxToOpus(message, message.getChatId()+"", msg.url, path, task);
            }
        } else if (message.getMessageType() == 23) {
            if (!AppEnv.getCacheManager().isActive(message.getChatId()+"")) {
                // Same completeness test as in playAudio: the file is complete when there is no
                // download record or the file length has reached the recorded total.
                boolean fileReady = false;

                File file = new File(path);
                if (file.exists()) {
                    DownloadData data = DownloadUtils.getDownloadData(message.getChatId()+"");
                    if (data == null || file.length() >= data.getTotalSize()) {
                        fileReady = true;
                    }
                }
                if (!fileReady) {
                    AppEnv.getCacheManager().downloadFile(message.getChatId()+"", msg.url, path, task);
                }
            }
        }
    }
}
