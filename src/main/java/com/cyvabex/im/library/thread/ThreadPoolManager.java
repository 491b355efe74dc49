/*
 * Builds a fixed set of ThreadPoolExecutors, sized from the processor count, on the first call to
 * any getter, then hands them out by role or by index. All indexed pools share one rejection
 * handler that forwards overflow work to a single-thread backup pool instead of throwing. Every
 * getter goes through the synchronized ensureInit, which creates all pools together once.
 */
package com.cyvabex.im.library.thread;

import com.cyvabex.im.library.log.FriendiumLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Seven lazily created pools, plus one single-thread pool for work that must run in order.
 * Index 1 (network) is also the default pool and index 3 (urgent) the pool for light tasks;
 * indexes 2 (avatar) and 4 (image) are reachable only through getExecutor.
 */
public class ThreadPoolManager {

    /**
     * Read and written only inside the class lock held by ensureInit; set only after every pool
     * exists.
     */
    private static boolean sInited = false;
    /**
     * Filled once by ensureInit and never resized.
     */
    private static ThreadPoolExecutor[] sExecutors = new ThreadPoolExecutor[7];
    private static ThreadPoolExecutor sSerialExecutor;

    public static ThreadPoolExecutor getIoExecutor() {
        ensureInit();
        return sExecutors[0];
    }
    public static ThreadPoolExecutor getNetworkExecutor() {
        ensureInit();
        return sExecutors[1];
    }
    public static ThreadPoolExecutor getUploadExecutor() {
        ensureInit();
        return sExecutors[5];

    }

    public static ThreadPoolExecutor getUploadManagerExecutor() {
        ensureInit();
        return sExecutors[6];
    }

    public static ThreadPoolExecutor getDefaultExecutor() {
        ensureInit();
        return sExecutors[1];
    }

    public static ThreadPoolExecutor getLightExecutor() {
        ensureInit();
        return sExecutors[3];
    }

    /**
     * One thread: tasks run one after another in the order submitted.
     */
    public static ThreadPoolExecutor getSerialExecutor() {
        ensureInit();
        return sSerialExecutor;
    }


    /**
     * @param level index of the pool, 0 to 6
     * @return ThreadPoolExecutor
     */
    public static ThreadPoolExecutor getExecutor(int level) {
        // Accepts 0 to 6 inclusive; any other value throws IllegalArgumentException after the
        // pools are built.
        ensureInit();
        if (level > 6 || level < 0) {
            throw new IllegalArgumentException("level取值范围是[0,4]");
        }

        return sExecutors[level];
    }

    private static synchronized void ensureInit() {

        if (sInited) return;

        // The backup pool has one thread and an unbounded queue, so rejected work waits there
        // rather than being dropped. It has no rejection handler of its own and releases its
        // thread after 15 idle seconds.
        final ThreadPoolExecutor backupExecutor = new ThreadPoolExecutor(
                1,
                1,
                15,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                createThreadFactory("backup", Thread.NORM_PRIORITY));
        backupExecutor.allowCoreThreadTimeOut(true);

        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                backupExecutor.execute(r);
                FriendiumLog.verbose("Thread pool executor: reject work, put into backup pool");
            }
        };

        // n is the processor count with a floor of 4, so 2 cores give 4 and 8 cores give 8.
        int n = Runtime.getRuntime().availableProcessors();

        if (n < 4) n = 4;

        // A ThreadPoolExecutor fills core threads first, then the bounded queue, then adds threads
        // up to the maximum, and only then rejects. With n = 4 the io pool runs 4, queues 4 and
        // grows by 4 more threads, so the 13th concurrent task goes to backup. Unlike the other
        // pools, its core threads never time out.
        sExecutors[0] = new ThreadPoolExecutor(
                n,
                n * 2,
                120,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n),
                createThreadFactory("io", Thread.NORM_PRIORITY), handler);

        // Core equals maximum, so the pool never grows beyond n; with n = 4, four tasks run and
        // eight wait before rejection.
        sExecutors[1] = new ThreadPoolExecutor(
                n,
                n,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n*2),
                createThreadFactory("network", Thread.NORM_PRIORITY),
                handler);
        sExecutors[1].allowCoreThreadTimeOut(true); // 超时后及时回收

        // The avatar and image pools queue up to n*10 tasks, e.g. 40 waiting for n = 4.
        sExecutors[2] = new ThreadPoolExecutor(
                n,
                n,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n*10),
                createThreadFactory("avatar", Thread.NORM_PRIORITY), handler);
        sExecutors[2].allowCoreThreadTimeOut(true); // 超时后及时回收

        // The urgent pool uses half of n, at least 2 since n ≥ 4, and runs its threads at maximum
        // priority. With n = 4 it runs 2, queues 2 and grows to 4 threads, so the 7th concurrent
        // task is rejected.
        int n2 = n / 2;
        sExecutors[3] = new ThreadPoolExecutor(
                n2,
                n2 * 2,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n2),
                createThreadFactory("urgent", Thread.MAX_PRIORITY), handler);
        sExecutors[3].allowCoreThreadTimeOut(true); // 超时后及时回收

        sExecutors[4] = new ThreadPoolExecutor(
                n,
                n,
                15,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n*10),
                createThreadFactory("image", Thread.NORM_PRIORITY), handler);
        sExecutors[4].allowCoreThreadTimeOut(true);

        // The upload and upload-manager pools each run 2n threads with a 4n queue, e.g. 8 running
        // and 16 waiting for n = 4.
        sExecutors[5] = new ThreadPoolExecutor(
                n * 2,
                n * 2,
                120,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n * 2 * 2),
                createThreadFactory("upload", Thread.NORM_PRIORITY),
                handler);
        sExecutors[5].allowCoreThreadTimeOut(true); // 超时后及时回收

        sExecutors[6] = new ThreadPoolExecutor(
                n * 2,
                n * 2,
                120,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(n * 2 * 2),
                createThreadFactory("uploadManager", Thread.NORM_PRIORITY),
                handler);
        sExecutors[6].allowCoreThreadTimeOut(true);

        // The serial pool has an unbounded queue and no rejection handler, so tasks only wait for
        // its single thread, which is released after 60 idle seconds.
        sSerialExecutor = new ThreadPoolExecutor(
                1,
                1,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                createThreadFactory("serial", Thread.NORM_PRIORITY));
        sSerialExecutor.allowCoreThreadTimeOut(true);

        // Set last, under the same lock that every getter takes, so a caller that returns early
        // always sees every pool built.
        sInited = true;
    }

    /**
     * Each factory numbers its own threads from 1, with names like "threadpool-io-1"; threads are
     * non-daemon and get the given priority.
     */
    private static ThreadFactory createThreadFactory(final String name, final int priority) {

        return new ThreadFactory() {
            int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                ++count;
                Thread t = new Thread(r, String.format("threadpool-%s-%d", name, count));
                t.setDaemon(false);
                t.setPriority(priority);
                return t;
            }
        };
    }

}
