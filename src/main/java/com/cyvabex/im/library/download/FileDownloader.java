/*
 * Queues HTTP file downloads by task key and runs each on its own thread, with at most maxThreads
 * running at once; the rest wait in the queue. downloadFile builds a DownloadTask, puts it in
 * tasks and queue, saves a record through DownloadUtils and starts a thread if a slot is free.
 * When DownloadTask.run ends it calls onTaskFinished, which keeps, updates or drops the task and
 * its record, then hands the slot to the next waiting task. Results reach the UI as callbacks
 * posted to the main handler. A separate path asks a transcoding service to convert an Spx voice
 * message to Opus, rewrites the chat message, then downloads the new file.
 */
package com.cyvabex.im.library.download;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mi.milink.sdk.util.NetworkUtils;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.analytics.AnalyticsUtils;
import com.cyvabex.im.notification.analytics.DownloadEvent;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {

    /**
     * Static, so it is shared by every FileDownloader instance. It holds callbacks for detached
     * tasks and those passed to registerListener. getListener falls back to it, and downloadFile
     * removes the key when a new task starts.
     */
    private static Map<String, com.cyvabex.im.library.download.DownloadTask> globalListeners = Collections.synchronizedMap(new HashMap<String, com.cyvabex.im.library.download.DownloadTask>());

    /**
     * Static set of task keys whose Spx conversion is in flight. convertSpxToOpus adds a key and
     * convertSpx removes it in its finally block.
     */
    private static Set<String> convertingKeys = new HashSet<>();

    /**
     * Cap on tasks running at once. With zero or less nothing ever starts, because runningCount is
     * never below zero and startNextWaiting is only reached from a finished task.
     */
    private int maxThreads = -1;
    /**
     * Counts running slots and only changes under lock. It goes up in downloadFile and down in
     * onTaskFinished when no waiting task takes over the slot.
     */
    private int runningCount = 0;
    private Object lock = new Object();
    /**
     * When true, every change to a task is saved through DownloadUtils. The constructor never sets
     * it false.
     */
    private boolean autoPersist = true;

    /**
     * Every task this downloader knows, by key. This includes finished tasks kept so they can be
     * resumed, so hasTask can be true for a task that is neither running nor queued.
     */
    private Map<String, DownloadTask> tasks = Collections.synchronizedMap(new LinkedHashMap<String, DownloadTask>());
    /**
     * Tasks that are waiting or running, in the order they were added. A task leaves it when it
     * finishes, is cancelled or is detached, and isRunning and isQueued both depend on it.
     */
    private List<DownloadTask> queue = Collections.synchronizedList(new ArrayList<DownloadTask>());

    private Context context;
    private String tag;

    public FileDownloader(Context context, int maxThreads, String tag) {
        this.context = context;
        this.maxThreads = maxThreads;
        this.tag = tag;

        // tag is only checked for emptiness, and autoPersist is already true, so the flag stays
        // true either way.
        if (!TextUtils.isEmpty(this.tag)) {
            autoPersist = true;
        }
    }

    /**
     * 是否有这个key对应的任务
     *
     * @param taskKey
     * @return
     */
    public boolean hasTask(String taskKey) {
        return tasks.containsKey(taskKey);
    }

    /**
     * 是否在队列中
     *
     * @param taskKey
     * @return
     */
    public boolean isQueued(String taskKey) {
        synchronized (lock) {
            DownloadTask task = tasks.get(taskKey);
            // Queued means present in queue but with no thread yet, i.e. waiting for a free slot.
            return (task != null) && queue.contains(task) && !task.running;
        }
    }

    /**
     * 是否在下载中
     *
     * @param taskKey
     * @return
     */
    public boolean isRunning(String taskKey) {
        synchronized (lock) {
            DownloadTask task = tasks.get(taskKey);
            // Also called by the download thread on every buffer read. The lock is reentrant, so
            // calls from methods that already hold it do not block.
            return (task != null) && queue.contains(task) && task.running;
        }
    }

    /**
     * 是否在下载中，或者队列中
     *
     * @param taskKey
     * @return
     */
    public boolean isActive(String taskKey) {
        // Each check takes the lock on its own, so the two results come from separate moments.
        return isRunning(taskKey) || isQueued(taskKey);
    }

    /**
     * 设置任务监听接口，会替换原来的
     *
     * @param taskKey          任务key
     * @param downloadListener 下载回调
     * @return 返回是否成功
     */
    public boolean setListener(String taskKey, com.cyvabex.im.library.download.DownloadTask downloadListener) {
        // Delegates with a fixed progress key.
        return setListenerWithKey(taskKey, "default_progress_key", downloadListener);
    }

    /**
     * 设置监听接口，会替换原来的
     *
     * @param taskKey          任务key
     * @param progressKey      监听器的key
     * @param downloadListener 下载回调
     * @return 返回是否成功
     */
    public boolean setListenerWithKey(String taskKey, String progressKey, com.cyvabex.im.library.download.DownloadTask downloadListener) {
        // Only replaces the listener of a task that exists. It returns false when there is no task
        // and leaves globalListeners untouched.
        synchronized (lock) {
            DownloadTask task = tasks.get(taskKey);
            if (task != null) {
                task.listener = downloadListener;
                return true;
            }
            return false;
        }
    }

    /**
     * 获取当前正使用的监听接口
     *
     * @param taskKey 任务key
     * @return 监听接口
     */
    public com.cyvabex.im.library.download.DownloadTask getListener(String taskKey) {
        com.cyvabex.im.library.download.DownloadTask downloadListener = null;
        synchronized (lock) {
            if (tasks.containsKey(taskKey)) {

                DownloadTask task = tasks.get(taskKey);
                if (task != null) {
                    downloadListener = task.listener;
                }
            }
        }
        // The task's own listener wins. The shared map is used when the task is missing or its
        // listener was cleared, for example by detachTask, which moves the listener there.
        if (downloadListener == null) {
            return globalListeners.get(taskKey);
        } else {
            return downloadListener;
        }
    }

    /**
     * 完全移除一个任务
     */
    public void removeTask(String taskKey) {
        // Nulls the listener first so that any posted callback, which re-reads the field, finds
        // nothing. The task is not removed from queue, no flag is set and the stored record is
        // kept.
        synchronized (lock) {
            if (tasks.containsKey(taskKey)) {
                DownloadTask task = tasks.get(taskKey);
                if (task != null) {
                    task.listener = null;
                }
                tasks.remove(taskKey);
            }
        }
    }

    /**
     * 解绑任务的回调监听接口，任务就会变成后台任务，不会有下载的回调信息。
     *
     * @param taskKey 任务key
     * @return 返回是否成功
     */
    public boolean detachTask(String taskKey) {
        synchronized (lock) {
            // Only a running or queued task can be detached. Anything else is logged and reported
            // as false.
            if (hasTask(taskKey) && (isRunning(taskKey) || isQueued(taskKey))) {
                DownloadTask task = tasks.get(taskKey);
                if (task != null) {
                    if (task.listener != null) {
                        // The listener is saved in the shared map before clearCallbacks nulls it,
                        // so getListener can still return it.
                        globalListeners.put(taskKey, task.listener);
                        // 预先通知
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (task.listener != null) {
                                    task.listener.onStart();
                                }
                            }
                        });
                        task.clearCallbacks();
                    }
                    // Taking the task out of queue makes isRunning false. With resumeAllowed the
                    // download loop then stops at the next buffer, otherwise the thread finishes
                    // in the background. The task stays in tasks and its running flag is
                    // unchanged.
                    queue.remove(task);
                }
                return true;
            } else {
                FriendiumLog.verbose("不存在的taskKey 或者 没有在下载 taskKey = " + taskKey);
                return false;
            }
        }
    }

    /**
     * 取消下载任务
     *
     * @param taskKey 任务key
     * @return 返回是否成功
     */
    public boolean cancelTask(String taskKey) {
        synchronized (lock) {
            if (hasTask(taskKey)) {
                DownloadTask task = tasks.get(taskKey);
                if (task != null) {
                    // A running task keeps its map entry. Its thread sees isRunning turn false,
                    // and because cancelled is set, onTaskFinished removes the task and its record
                    // later.
                    if (task.running) {
                        task.clearCallbacks();
                        queue.remove(task);
                        task.cancelled = true;
                    } else {
                        // A waiting or finished task has no thread to finish it, so its entry and
                        // record are removed here.
                        task.clearCallbacks();
                        queue.remove(task);
                        task.cancelled = true;
                        tasks.remove(taskKey);
                        deleteRecord(context, task);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                FriendiumLog.verbose("不存在的taskKey taskKey = " + taskKey);
                return false;
            }
        }
    }


    /**
     * 创建回调listener
     *
     * @param listener 监听接口
     * @param url      下载地址
     * @return 返回回调接口
     */
    public com.cyvabex.im.library.download.DownloadTask createListener(DownloadListener2 listener, final String url) {
        // Builds a callback with no progress bar. It turns byte counts into whole percents and
        // passes events on to the given DownloadListener2.
        com.cyvabex.im.library.download.DownloadTask downloadListener = new com.cyvabex.im.library.download.DownloadTask() {
            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                int progressValue = 0;
                if (totalSize == 0) {
                    progressValue = 0;
                } else {
                    // Worked example: 5120 of 20480 bytes gives 512000 / 20480 = 25. A total of
                    // zero gives 0 instead of dividing by zero.
                    progressValue = (int) ((downloadedSize * 100) / totalSize);
                }

                // Only a change in whole percent triggers a call, so many reads within the same
                // percent produce one notification.
                if (progress != progressValue) {
                    if (getListener() != null) {
                        getListener().onProgress(progress);
                    }
                }
                progress = progressValue;
            }

            @Override
            public void onComplete(String filePath) {
                setFilePath(filePath);
                progress = 100;
                if (getListener() != null) {
                    getListener().onComplete(filePath);
                }
            }

            @Override
            public void onStart() {
                progress = 0;
                if (getListener() != null) {
                    getListener().onStart();
                }
            }

            @Override
            public void onFinish() {
                // Sets the cancelled field of this callback object, not of the queued task.
                cancelled = true;
                if (getListener() != null) {
                    getListener().onFinish();
                }
            }
        };
        downloadListener.setProgressBar(null);
        downloadListener.setListener(listener);
        downloadListener.url = url;
        return downloadListener;
    }

    /**
     * 创建回调listener
     *
     * @param progressBar 进度控件
     * @param listener    监听接口
     * @param url         下载地址
     * @return 返回回调
     */
    public com.cyvabex.im.library.download.DownloadTask createBarListener(final RoundProgressBar progressBar, DownloadListener2 listener,
                                              final String url) {
        // Defaults to a visible progress bar.
        return createBarListener(progressBar, listener, url, true);
    }

    /**
     * 创建回调listener
     *
     * @param progressBar 进度控件
     * @param listener    监听接口
     * @param url         下载地址
     * @return 返回回调
     */
    public com.cyvabex.im.library.download.DownloadTask createBarListener(final RoundProgressBar progressBar, DownloadListener2 listener,
                                              final String url, boolean isProgressBarVisible) {
        // Same percent logic as createListener, but it also drives a RoundProgressBar. The bar is
        // only touched while its tag equals url, so a bar tagged with some other URL is left
        // alone.
        com.cyvabex.im.library.download.DownloadTask downloadListener = new com.cyvabex.im.library.download.DownloadTask() {
            @Override
            public void onProgress(long downloadedSize, long totalSize) {
                int progressValue = 0;
                if (totalSize == 0) {
                    progressValue = 0;
                } else {
                    progressValue = (int) ((downloadedSize * 100) / totalSize);
                }

                if (progress != progressValue) {
                    if (progressBar != null && progressBar.get() != null &&
                            url != null && progressBar.get().getTag() != null &&
                            progressBar.get().getTag().equals(url)) {
                        // Compares the percent stored before this call, so the bar hides on the
                        // first change after reaching 100.
                        if (progress == 100) {
                            if (isProgressBarVisible) {
                                progressBar.get().setVisibility(View.GONE);
                            }
                        } else {
                            if (isProgressBarVisible) {
                                // Makes the bar visible only if needed before setting the new
                                // percent.
                                if (progressBar.get().getVisibility() != View.VISIBLE) {
                                    progressBar.get().setVisibility(View.VISIBLE);
                                }
                                progressBar.get().setProgress(progressValue);
                            }
                        }

                    }
                }
                progress = progressValue;
            }

            @Override
            public void onComplete(String filePath) {
                setFilePath(filePath);
                progress = 100;
                // The DownloadListener2 hears of completion only when a bar is present and tagged
                // with this url. With a null bar the completion is not forwarded.
                if (progressBar != null && progressBar.get() != null) {
                    RoundProgressBar temp = progressBar.get();
                    if (url != null && temp.getTag() != null && temp.getTag().equals(url)) {
                        if (isProgressBarVisible) {
                            temp.setProgress(0);
                            temp.setVisibility(View.GONE);
                        }
                        if (getListener() != null) {
                            getListener().onComplete(filePath);
                        }
                    }
                }

            }

            @Override
            public void onStart() {
                progress = 0;
                // Also reached when the download thread reports an interrupted or off-queue
                // failure with onStart, so in those cases the bar is reset to 0 and hidden.
                if (progressBar != null && progressBar.get() != null) {
                    RoundProgressBar temp = progressBar.get();
                    if (url != null && temp.getTag() != null && temp.getTag().equals(url)) {
                        temp.setProgress(0);
                        temp.setVisibility(View.GONE);
                        if (getListener() != null) {
                            getListener().onStart();
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                // Unlike the other events, onFinish is forwarded without checking the bar or its
                // tag.
                cancelled = true;
                if (getListener() != null) {
                    getListener().onFinish();
                }
            }
        };
        downloadListener.setProgressBar(progressBar);
        downloadListener.setListener(listener);
        downloadListener.url = url;
        return downloadListener;
    }

    /**
     * 通过服务端自动转换，Spx到Opus格式去下载
     *
     * @param message  Spx的消息
     * @param taskKey  下载的任务key
     * @param spxUrl   Spx文件的下载地址
     * @param filePath 要保存到的路径
     * @param listener 完成的回调
     */
    public void convertSpxToOpus(final ChatMessage message, final String taskKey,
                                 final String spxUrl, final String filePath, final com.cyvabex.im.library.download.DownloadTask listener) {
        // A second request for a key that is still converting returns at once, with no callback.
        if (convertingKeys.contains(taskKey)) {
            return;
        }

        convertingKeys.add(taskKey);

        // The network call runs on AsyncExecutor, so this returns without waiting.
        AsyncExecutor.submitTaskLight(() -> convertSpx(spxUrl, message, taskKey, filePath, listener));
    }

    private void convertSpx(String urlStr, ChatMessage message, String taskKey, String filePath, com.cyvabex.im.library.download.DownloadTask listener) {
        try {
            // Takes the last path segment of the URL and sends it as the md5 value. For a URL
            // ending in /x1y2 that is x1y2.
            String md5 = urlStr.substring(urlStr.lastIndexOf("/") + 1);
            FriendiumLog.verbose("[downloadSpxToOpus] start to request: urlStr:" + urlStr + "   md5:" + md5);
            // Posts to the transcoding service. The reply is JSON with code and msg, and on
            // success a data object holding downloadurl and md5.
            String json = NetworkUtils.postHttpWithResult("http://audio-transcode.example/spxtransopus", urlStr, md5);
            FriendiumLog.verbose("[downloadSpxToOpus] result:" + json);
            JSONObject jsonObj = new JSONObject(json);
            int code = jsonObj.getInt("code");
            // On a non-zero code the method logs and returns. The finally block still clears the
            // key, and the listener gets no callback.
            if (code != 0) {
                // 转码出错
                FriendiumLog.error("[downloadSpxToOpus] error, code:" + code + "  msg:" + jsonObj.getString("msg"));
                return;
            }

            JSONObject dataObj = jsonObj.getJSONObject("data");
            String audioUrl = dataObj.getString("downloadurl");
            String audioMd5 = dataObj.getString("md5");

            // 变更消息类型
            message.setMessageType(23);

            // The new URL, md5 and Opus MIME type are written into the extra, stored back on the
            // message and saved through ChatStore, so later reads of the message point at the
            // converted file.
            AudioMsg audioMsg = (AudioMsg) message.getExtra();
            if (audioMsg != null) {
                audioMsg.url = audioUrl;
                audioMsg.md5 = audioMd5;
                audioMsg.mimeType = "audio/opus";
                message.setExtWithExtra(audioMsg.toJson(), audioMsg);

                ChatStore.getInstance().updateMessage(message);

                // 开始下载这个转换后的opus格式音频
                this.downloadFile(taskKey, audioUrl, filePath, listener);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            FriendiumLog.error("[downloadSpxToOpus] parse result error," + e.getMessage());
        } finally {
            convertingKeys.remove(taskKey);
        }

    }

    /**
     * 开始下载文件
     *
     * @param taskKey  任务key
     * @param url      URL
     * @param filePath 文件路径
     * @param listener 下载回调
     */
    public void downloadFile(String taskKey, String url, String filePath, com.cyvabex.im.library.download.DownloadTask listener) {
        // Defaults: stop when no longer running is allowed, appending to a partial file is on, and
        // the record is not kept after completion.
        downloadFile(taskKey, url, filePath, listener, true, true, false);
    }

    public void downloadFile(String taskKey, String url, String filePath, com.cyvabex.im.library.download.DownloadTask listener, boolean resumeAllowed, boolean appendEnabled, boolean resumable) {
        downloadFile(taskKey, url, filePath, listener, resumeAllowed, appendEnabled, resumable, null);
    }

    /**
     * 开始下载文件
     *
     * @param taskKey  任务key
     * @param url      URL
     * @param filePath 文件路径
     * @param listener 下载回调
     */
    public void downloadFile(String taskKey, String url, String filePath,
                             com.cyvabex.im.library.download.DownloadTask listener, boolean resumeAllowed,
                             boolean appendEnabled, boolean resumable,
                             DownloadTask.ProgressCallback completeCallback) {
        synchronized (lock) {
            // A second call for a running or waiting key is ignored, so repeated taps do not start
            // duplicate downloads.
            if (isRunning(taskKey)) {
                FriendiumLog.warn("downloadFile  正在下载中，忽略此次请求  key = " + taskKey);
                return;
            } else if (isQueued(taskKey)) {
                FriendiumLog.warn("downloadFile  如果已经在下载队列中了，这里认为点击了多次，忽略此次请求。继续原来的下载  key = " + taskKey);
                return;
            } else if (hasTask(taskKey)) {
                if (isRunning(taskKey)) {
                    FriendiumLog.warn("downloadFile  正在下载，就直接返回  key = " + taskKey);
                    return;
                } else {
                    // 取消
                    cancelTask(taskKey);
                }
            }

            // 判断目录是否存在
            File file = new File(filePath);
            // Creates missing parent directories so FileOutputStream can open the file later.
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // The URL is passed in the name position, so inside DownloadTask the name field holds
            // the URL that is downloaded.
            DownloadTask task = new DownloadTask(this, context, taskKey, url, file, listener, resumeAllowed, appendEnabled, resumable, completeCallback);
            tasks.put(taskKey, task);

            // Drops any listener a detached earlier task left in the shared map, so getListener
            // does not return it for the new task.
            globalListeners.remove(taskKey);

            // Added to queue before any thread starts, so isRunning is already true when the
            // download loop first checks it.
            queue.add(task);

            // 准备下载
            if (autoPersist) {
                insertRecord(context, task);
            }

            // Without a free slot the task stays in queue until startNextWaiting picks it.
            // Example: with maxThreads 2 and three calls, two threads start and the third waits.
            if (runningCount < maxThreads) {
                runningCount++;
                task.running = true;
                Thread th = new Thread(task);
                // 开始下载
                th.start();
            }
        }
    }

    /**
     * Runs on the download thread once doDownload has set result.
     */
    private void onTaskFinished(DownloadTask task) {
        synchronized (lock) {
            queue.remove(task);

            // Only cancelTask sets this flag. A cancelled task is forgotten along with its record.
            if (task.cancelled) {
                tasks.remove(task.key);
                if (autoPersist) {
                    deleteRecord(context, task);
                }
            } else {
                // Clearing running lets startNextWaiting skip this task, and a later downloadFile
                // call can replace it.
                task.running = false;

                // The result's retries value carries the state that doDownload reads: 1 means
                // interrupted and 2 means failed. Such tasks stay in tasks with an updated record
                // so a later call can resume.
                if (task.result.retries == 1 || task.result.retries == 2) {
                    // 中断或失败，保留并更新数据库
                    if (autoPersist) {
                        updateRecord(context, task);
                    }
                } else if (task.result.retries == 3) {
                    if (task.resumable) {
                        if (autoPersist) {
                            updateRecord(context, task);
                        }
                    } else {
                        // 删除内存和数据库的内容
                        tasks.remove(task.key);
                        if (autoPersist) {
                            FriendiumLog.verbose("delete from database key = " + task.key);
                            deleteRecord(context, task);
                        }
                    }
                }
            }

            // 没有等待中的任务时减少运行计数
            if (!startNextWaiting()) {
                runningCount--;
            }

        }
    }

    /**
     * Stores the task key through setUrl, the download URL (task.name) through setFilePath and the
     * absolute path through setFileName. Stats are -1 before any connection.
     */
    private boolean insertRecord(final Context context, final DownloadTask task) {
        FriendiumLog.debug("downloadDbTest , insertTaskToDataBase  key = " + task.key);
        DownloadData model = new DownloadData();
        model.setUrl(task.key);
        model.setFilePath(task.name);
        model.setFileName(task.file.getAbsolutePath());
        if (task.stats != null) {
            model.setDownloadedSize(task.stats.downloadedLength);
            model.setTotalSize(task.stats.totalLength);
        } else {
            model.setDownloadedSize(task.file.length());
        }
        model.setCreateTime(System.currentTimeMillis());
        DownloadUtils.saveDownloadData(model);
        return true;
    }

    /**
     * Builds the same record as insertRecord from the current stats and a fresh create time. It is
     * called after connecting and again in onTaskFinished.
     */
    private boolean updateRecord(final Context context, final DownloadTask task) {
        FriendiumLog.debug("downloadDbTest , updateTaskToDatabase  key = " + task.key + " , length = " + task.file.length());
        DownloadData model = new DownloadData();
        model.setUrl(task.key);
        model.setFilePath(task.name);
        model.setFileName(task.file.getAbsolutePath());
        if (task.stats != null) {
            model.setDownloadedSize(task.stats.downloadedLength);
            model.setTotalSize(task.stats.totalLength);
        } else {
            model.setDownloadedSize(task.file.length());
        }
        model.setCreateTime(System.currentTimeMillis());
        DownloadUtils.saveDownloadData(model);

        return true;
    }

    /**
     * Called once per buffer written, so the stored downloaded size follows the transfer.
     */
    private boolean updateLengthRecord(final Context context, final DownloadTask task) {
        FriendiumLog.debug("downloadDbTest , updateTaskLengthInfoToDatabase  key = " + task.key + " , length = " + task.file.length());
        DownloadData model = new DownloadData();
        model.setUrl(task.key);
        model.setFilePath(task.name);
        model.setFileName(task.file.getAbsolutePath());
        if (task.stats != null) {
            model.setDownloadedSize(task.stats.downloadedLength);
            model.setTotalSize(task.stats.totalLength);
        } else {
            model.setDownloadedSize(task.file.length());
        }
        model.setCreateTime(System.currentTimeMillis());
        DownloadUtils.saveDownloadData(model);
        return true;
    }

    /**
     * Records are addressed only by task key.
     */
    private boolean deleteRecord(final Context context, final DownloadTask task) {
        FriendiumLog.debug("downloadDbTest , deleteTaskFromDatabase  key = " + task.key);
        DownloadUtils.deleteDownloadData(task.key);
        return true;
    }

    private boolean startNextWaiting() {
        synchronized (lock) {
            FriendiumLog.warn("--firstWaitingTaskStart mThreadsList.size=" + queue.size());
            // Picks the first task in queue order with no thread yet. The lock is reentrant, so
            // the call from onTaskFinished does not block.
            for (DownloadTask task : queue) {
                if (task.running) {
                    continue;
                } else {
                    // 找到第一个等待的线程
                    FriendiumLog.verbose("MES the waiting task is " + task.file.toString());
                    task.running = true;
                    Thread th = new Thread(task);
                    th.start();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Static, so the listener is visible to getListener on every FileDownloader for this key.
     */
    public static void registerListener(String taskKey, com.cyvabex.im.library.download.DownloadTask listener) {
        globalListeners.put(taskKey, listener);
    }

    // ------------------------------------------------------------
    // 下载任务回调和下载任务
    // ------------------------------------------------------------

    public static class DownloadTask implements Runnable {

        /**
         * Sizes and response code for the current transfer, with -1 meaning not yet known.
         * downloadUrl fills them after connecting and persisted records read them.
         */
        public static class TransferStats {

            int responseCode = -1;
            public long totalLength = -1;
            public long downloadedLength = -1;


        }

        /**
         * 下载过程中间的回调，不要直接传递给ui，使用listener
         */
        public interface ProgressCallback {
            /**
             * 下载完成
             */
            void onComplete(String filePath);
        }

        /**
         * Set by run from doDownload and read by onTaskFinished.
         */
        public DownloadResult result;
        public TransferStats stats = new TransferStats();

        /**
         * The code uses this only in onTaskFinished, to keep the record after a completed
         * download.
         */
        boolean resumable = false;                // 默认不支持断点续传
        FileDownloader owner;                     // 所属的下载器
        Context context;
        long startTime = -1;                      // 请求开始时间
        long endTime = -1;                        // 请求结束时间
        /**
         * Set true by the scheduler before the thread starts and again in run. onTaskFinished sets
         * it false.
         */
        boolean running = false;                  // 是否正在下载
        public boolean cancelled = false;         // 是否已经取消
        public String key;                        // 任务key
        /**
         * Holds the URL that doDownload fetches.
         */
        final String name;                        // 文件名称
        public File file;                         // 文件

        /**
         * 上层提供的监听器
         */
        com.cyvabex.im.library.download.DownloadTask listener;
        /**
         * When true, the download loop stops once the task is no longer running in its owner's
         * queue, and the run ends as interrupted.
         */
        boolean resumeAllowed = false;          // 是否允许终止
        /**
         * When true and the file already has bytes, the request asks for the rest with a Range
         * header and appends to the file.
         */
        boolean appendEnabled = false;          // 是否允许断点续传

        public ProgressCallback completeCallback; // 下载完成后的直接回调接口


        public DownloadTask(FileDownloader owner, Context context, String key, String name, File file, com.cyvabex.im.library.download.DownloadTask listener,
                            boolean resumeAllowed, boolean appendEnabled, boolean resumable, ProgressCallback completeCallback) {
            this.owner = owner;
            this.context = context;
            this.key = key;
            this.name = name;
            this.file = file;
            this.listener = listener;
            this.resumeAllowed = resumeAllowed;
            this.appendEnabled = appendEnabled;
            this.resumable = resumable;
            this.completeCallback = completeCallback;
        }

        /**
         * Nulls both callbacks so no later UI or completion call happens. Posted Runnables re-read
         * the listener when they run.
         */
        public void clearCallbacks() {
            listener = null;
            completeCallback = null;
        }

        /**
         * 开始下载
         */
        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            running = true;

            // Blocks this worker thread until every network attempt is done.
            result = doDownload();

            endTime = System.currentTimeMillis();

            // 完成下载
            owner.onTaskFinished(this);

        }

        /**
         * 执行下载的具体工作
         *
         * @return
         */
        public DownloadResult doDownload() {
            // Adapter handed to downloadUrl. Only progress is passed on, posted to the main
            // thread. The start, complete and finish calls downloadUrl makes are ignored here
            // because doDownload posts the final state itself afterwards.
            com.cyvabex.im.library.download.DownloadTask progressDownloadListener = new com.cyvabex.im.library.download.DownloadTask() {

                @Override
                public void onProgress(long downloadedSize, long totalSize) {
                    if (DownloadTask.this.listener != null) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (DownloadTask.this.listener != null) {
                                    DownloadTask.this.listener.onProgress(downloadedSize, totalSize);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(String filePath) {

                }

                @Override
                public void onFinish() {

                }
            };

            // The list is built fresh, so it ends up holding just the task's URL, or nothing when
            // name is null. An empty list means no request and a failure result.
            List<String> urls = new ArrayList<String>();
            if (!urls.contains(this.name)) {
                if (this.name != null) {
                    urls.add(0, this.name);
                }
            } else {
                List<String> newUrls = new ArrayList<String>();
                for (int i = 0; i < urls.size(); i++) {
                    if (!this.name.equals(urls.get(i))) {
                        newUrls.add(urls.get(i));
                    }
                }
                newUrls.add(0, this.name);
                urls = newUrls;
            }

            // 1: 中断, 2: 失败, 3: 完成
            int downloadState = 2;
            DownloadResult downloadResult = new DownloadResult(0, 2, 0, null);
            for (String url : urls) {
                long time = System.currentTimeMillis();
                downloadResult = downloadUrl(url, "", progressDownloadListener);
                downloadState = downloadResult.retries;
                time = System.currentTimeMillis();
                FriendiumLog.debug("bindFileHolder , downloadState = " + downloadState);
                // The next URL is only tried after a failure. An interrupted or completed attempt
                // ends the loop.
                if (2 != downloadState) {
                    break;
                }
            }

            FriendiumLog.debug("bindFileHolder , progress = " + (listener == null));
            if (listener != null) {
                // Interrupted downloads report onStart, which the bar listener uses to reset and
                // hide the bar.
                if (downloadState == 1) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart();
                            }
                        }
                    });
                } else if (downloadState == 2) {
                    // The task is still in queue here because onTaskFinished has not run yet. A
                    // normal failure therefore reports onFinish, while a cancelled or detached
                    // task reports onStart.
                    if (owner.isRunning(key)) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFinish();
                                }
                            }
                        });
                    } else {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onStart();
                                }
                            }
                        });
                    }

                } else if (downloadState == 3) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            FriendiumLog.debug("bindFileHolder , progress2 = " + (listener == null));
                            if (listener != null) {
                                // Completion passes the absolute path of the target file.
                                listener.onComplete(file.getAbsolutePath());
                            }
                        }
                    });
                }
            }

            return downloadResult;
        }

        /**
         * 根据URL下载一个文件
         *
         * @param url
         * @param listener
         * @return 下载结果
         */
        private DownloadResult downloadUrl(String url, String ip, com.cyvabex.im.library.download.DownloadTask listener) {

            // When StorageUtils.isStorageCheckDisabled() is true, the attempt fails at once with
            // no request and no analytics event.
            if (StorageUtils.isStorageCheckDisabled()) {
                if (listener != null) {
                    listener.onFinish();
                }
                return new DownloadResult(0, 2, 0, null);
            }

            // Offline attempts fail at once without opening a connection.
            if (!HostResolver.isOnline()) {
                //没网的情况下不发请求
                if (listener != null) {
                    listener.onFinish();
                }
                return new DownloadResult(0, 2, 0, null);
            }

            // Analytics event filled with timestamps, the URL, the resolved server address and a
            // value derived from the task key. It is sent on every path past this point.
            DownloadEvent event = new DownloadEvent();
            event.postStartTs = System.currentTimeMillis();
            event.fileUrl = url;
            event.serverIp = HostResolver.resolveHostAddress(url);
            event.chatType = DownloadUtils.getMessageId(this.key, false);

            long transferStart = System.currentTimeMillis();

            long downloadedSize = 0;
            // This value becomes the returned state when the transfer is stopped, so a stop is
            // reported as interrupted (1).
            int retries = 1;

            boolean ok = false;
            boolean cancelled = false;
            // Content-Length is an int and is -1 when the server does not send it.
            int totalSize;
            int responseCode = 0;
            IOException error = null;
            URL urlPtr = null;
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream in = null;
            try {
                urlPtr = new URL(url);
                urlPtr.getHost();
                // This setting is static, so it affects every HttpURLConnection in the process.
                HttpURLConnection.setFollowRedirects(true);
                conn = (HttpURLConnection) urlPtr.openConnection();
                // doDownload always passes an empty string, so no Host header is set on this path.
                if (!TextUtils.isEmpty(ip)) {
                    conn.setRequestProperty("Host", ip);
                }
                conn.setRequestProperty("Connection", "Keep-Alive");

                //get size
                long length = file.length();
                // Resume: with 4096 bytes on disk the header is bytes=4096- and counting starts at
                // 4096.
                if (appendEnabled && (length != 0)) {
                    downloadedSize = length;
                    conn.setRequestProperty("Range", String.format("bytes=%d-", length));
                    FriendiumLog.verbose("downloadFile Range:" + String.format("bytes=%d-", length));
                }

                // A connect or read timeout throws an IOException, which the catch block handles
                // as a failure or stop.
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.connect();
                responseCode = conn.getResponseCode();

                totalSize = conn.getContentLength();
                event.postRet = responseCode;
                event.fileSize = totalSize;
                event.httpConnectTs = System.currentTimeMillis();

                FriendiumLog.verbose("downloadFile the response code is " + conn.getResponseCode() + ", connected in " + (System.currentTimeMillis() - transferStart));


                // A response without a status code returns failure state 2. The finally block
                // still disconnects.
                if (responseCode == -1) {
                    // HttpURLConnection doc says: Returns -1 if no code can be discerned from the response
                    if (listener != null) {
                        if (owner.isRunning(key)) {
                            listener.onFinish();
                        } else {
                            listener.onStart();
                        }
                    }

                    event.postEndTs = System.currentTimeMillis();
                    AnalyticsUtils.addDownloadEvent(event);

                    return new DownloadResult(-1, 2, 0, null);
                }

                // The server answered without partial content, for example 200. The old bytes are
                // deleted and the transfer restarts at zero, writing without append.
                if (appendEnabled && length > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) { // 需要断点续传并且以前有下载记录，但是请求没返回206
                    FriendiumLog.warn("downloadFile expected response code is 206 while actual code is " + responseCode + " give up append");
                    appendEnabled = false;
                    downloadedSize = 0;
                    if (file.exists() && file.isFile()) {
                        // 删除以前的
                        file.delete();
                    }
                    length = 0;
                }
                // A 206 Content-Length covers only the remainder. Example: 4096 bytes on disk plus
                // 6144 remaining gives 10240.
                if (appendEnabled) {
                    totalSize += length;
                }

                if (stats != null) {
                    stats.responseCode = responseCode;
                    stats.totalLength = totalSize;
                    stats.downloadedLength = downloadedSize;
                }

                //更新正在下载的数据库信息
                if (owner.autoPersist) {
                    // Saves the learned sizes before the body is read.
                    owner.updateRecord(context, this);
                }

                in = new EndAwareInputStream(conn.getInputStream());
                // Reads in 10 KiB chunks.
                byte[] buffer = new byte[10240];
                int numread = 0;

                // Append mode follows appendEnabled, which the 206 check above may have turned
                // off.
                fos = new FileOutputStream(file, appendEnabled);
                event.httpTransferTs = System.currentTimeMillis();

                while ((numread = in.read(buffer)) != -1) {
                    // 允许终止且任务已不在下载中时停止
                    if (!resumeAllowed || owner.isRunning(key)) {
                        fos.write(buffer, 0, numread);

                        downloadedSize += numread;
                        if (stats != null) {
                            stats.downloadedLength = downloadedSize;
                        }

                        if (listener != null) {
                            // Called on this worker thread. The doDownload adapter posts it to the
                            // main thread.
                            listener.onProgress(downloadedSize, totalSize);
                        }

                        if (owner.autoPersist) {
                            owner.updateLengthRecord(context, this);
                        }

                    } else {
                        cancelled = true;
                        break;
                    }
                }

                // Success only when the stream reached its end without being stopped.
                ok = !cancelled;

                long opEnd = System.currentTimeMillis();

            } catch (java.io.IOException e) {
                error = e;
                // An I/O error after the task left the queue counts as a stop when resumeAllowed
                // is set, otherwise as a failure.
                cancelled = resumeAllowed && !owner.isRunning(key);
                ok = false;
                FriendiumLog.error("downloadFile error to call url:" + url + " error:" + e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        FriendiumLog.logThrowable(e);
                    }
                }
                // A failed close turns an otherwise successful run into a failure.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        FriendiumLog.logThrowable(e);
                        ok = false;
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Runs on the worker thread before any UI notification.
            if (ok && completeCallback != null) {
                completeCallback.onComplete(file.getAbsolutePath());
            }

            if (listener != null) {
                if (cancelled) {
                    listener.onStart();
                } else if (!ok) {

                    if (owner.isRunning(key)) {
                        listener.onFinish();
                    } else {
                        listener.onStart();
                    }

                } else {
                    listener.onComplete(file.getAbsolutePath());
                }
            }

            event.postEndTs = System.currentTimeMillis();
            AnalyticsUtils.addDownloadEvent(event);

            // The state is 1 when stopped, otherwise 3 on success or 2 on failure. The downloaded
            // size is narrowed to int. Example: a resumed 4096 bytes plus 6144 read gives state 3
            // and size 10240.
            return new DownloadResult(responseCode, !cancelled ? (ok ? 3 : 2) : retries, (int) downloadedSize, error);
        }


    }

}
