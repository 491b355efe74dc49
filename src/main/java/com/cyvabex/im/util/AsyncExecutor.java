/*
 * Launches AsyncTasks and submits plain runnables to the pools that ThreadPoolManager hands out: a
 * typed pool, a default pool, a serial pool, an IO pool and a light pool. Task launches choose a
 * pool only when the platform offers executeOnExecutor and otherwise fall back to execute.
 * Rejection never reaches callers: launches only log it, and submissions print the stack trace and
 * return null instead of a Future.
 */
package com.cyvabex.im.util;

import android.os.AsyncTask;
import android.os.Build;

import com.cyvabex.im.library.thread.ThreadPoolManager;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncExecutor {

    /**
     * The type selects the pool through ThreadPoolManager.getExecutor; a rejected task is logged
     * and never runs.
     */
    public static <Params, Progress, Result> void executeOnPool(int type, AsyncTask<Params, Progress, Result> task, Params... args) {
        // Only rejection is caught; launching an AsyncTask that already ran throws
        // IllegalStateException, which reaches the caller.
        try {
            // Below API 11 there is no executeOnExecutor, so the platform's own execute is used
            // and the pool choice is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(ThreadPoolManager.getExecutor(type), args);
            } else {
                task.execute(args);
            }
        } catch (RejectedExecutionException e) {
            // Log exception
            FriendiumLog.verbose("async task pool full");
        }
    }

    public static <Params, Progress, Result> void executeOnDefaultPool(AsyncTask<Params, Progress, Result> task, Params... args) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(ThreadPoolManager.getDefaultExecutor(), args);
            } else {
                task.execute(args);
            }
        } catch (RejectedExecutionException e) {
            // Log exception
            FriendiumLog.verbose("async task pool full");
        }
    }

    public static <Params, Progress, Result> void executeOnSerialPool(AsyncTask<Params, Progress, Result> task, Params... args) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(ThreadPoolManager.getSerialExecutor(), args);
            } else {
                task.execute(args);
            }
        } catch (RejectedExecutionException e) {
            // Log exception
            FriendiumLog.verbose("async task pool full");
        }
    }

    /**
    *  提交通用任务
    */
    public static Future<?> submitTask(Runnable task) {
        // Stays null when submit throws, so callers must null-check before cancelling or waiting
        // on the result.
        Future<?> future = null;
        try {
            future = ThreadPoolManager.getDefaultExecutor().submit(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return future;
    }

    /**
     * 提交串行任务
     */
    public static Future<?> submitTaskSerial(Runnable task) {
        Future<?> future = null;
        try {
            future = ThreadPoolManager.getSerialExecutor().submit(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return future;
    }


    /**
     * 提交IO任务
     */
    public static Future<?> submitTaskIo(Runnable task) {
        Future<?> future = null;
        try {
            future = ThreadPoolManager.getIoExecutor().submit(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return future;
    }

    /**
     * 提交轻量级任务
     */
    public static Future<?> submitTaskLight(Runnable task) {
        Future<?> future = null;
        try {
            future = ThreadPoolManager.getLightExecutor().submit(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return future;
    }
}
