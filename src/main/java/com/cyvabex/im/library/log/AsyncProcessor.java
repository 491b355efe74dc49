/*
 * Runs submitted tasks one at a time on a single background thread that starts on the first
 * submit, and posts each task's onPreExecute and onPostExecute hooks to the main looper. The
 * worker polls a shared queue. For each task it sends a "pre" message, calls execute on its own
 * thread, then sends a "post" message. The hooks are only queued on the main thread, so
 * onPreExecute may run after execute has begun or even finished, though the two hooks keep their
 * relative order.
 */
package com.cyvabex.im.library.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsyncProcessor {

    private Handler handler = null;
    private volatile Task currentTask;
    private final boolean daemon;

    /**
     * Synchronized so that concurrent first calls start only one worker; setDaemon has to be
     * applied before start, as it is here.
     */
    public synchronized void submit(Task task) {
        if (processorThread == null) {
            processorThread = new ProcessorThread();
            processorThread.setDaemon(daemon);
            processorThread.start();
        }
        processorThread.enqueue(task);
    }

    public AsyncProcessor(boolean daemon) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Task task = (Task) msg.obj;
                // The values 0 and 1 match the two messages the worker sends around each execute
                // call.
                if (msg.what == 0) {
                    task.onPreExecute();
                } else if (msg.what == 1) {
                    task.onPostExecute();
                }
                super.handleMessage(msg);
            }
        };
        this.daemon = daemon;
    }

    public AsyncProcessor() {
        this(false);
    }

    private ProcessorThread processorThread;
    private volatile boolean stopped = false;

    private class ProcessorThread extends Thread {
        private final LinkedBlockingQueue<Task> taskQueue = new LinkedBlockingQueue<>();

        public ProcessorThread() {
            super("PackageProcessor");
        }

        public void enqueue(Task task) {
            taskQueue.add(task);
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // The one-second timeout lets the loop check stopped again even when no task
                    // arrives.
                    currentTask = taskQueue.poll(1, TimeUnit.SECONDS);
                    if (currentTask != null) {
                        {
                            Message msg = handler.obtainMessage(0 , currentTask);
                            handler.sendMessage(msg);
                        }
                        currentTask.execute();
                        {
                            Message msg = handler.obtainMessage(1 , currentTask);
                            handler.sendMessage(msg);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static abstract class Task {
        public void onPreExecute() {
        }

        public abstract void execute();

        public void onPostExecute() {
        }
    }
}
