/*
 * Plays queued models at most maxPlaying at a time, one after another. enqueue adds a model and
 * calls dispatchNext, which polls the head on a single low-priority pool thread, calls onPolled
 * there, and hands the model to startPlay on the Android main thread while the activity is not
 * destroyed. startPlay counts the play and calls onStart. finishPlay is reached at once, after a
 * timer, or through cancel; it calls onEnd, lowers the count and dispatches again, so each
 * finished play pulls in the next. The pool thread and the main thread both read the count and the
 * queue.
 */
package com.cyvabex.im.library.pay.ui.gift;

import com.trello.rxlifecycle2.android.ActivityEvent;
import com.cyvabex.im.base.RxActivity;
import com.cyvabex.im.library.log.FriendiumLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AnimationQueue<T> {
    /**
     * 从队列取出特效的线程池
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(10), new ThreadFactory() {
        // Only newThread uses this counter, to give each thread a distinct name suffix; the first
        // thread ends in "-1".
        int count = 0;

        @Override
        public Thread newThread(Runnable r) {
            ++count;
            Thread thread = new Thread(r, "gift-queue-pool-" + count);
            // Priority 2 is below Thread.NORM_PRIORITY (5), so polling work yields to
            // normal-priority threads.
            thread.setPriority(2);
            return thread;
        }
    }, new RejectedExecutionHandler() {
        // A task is rejected when the one thread is busy and ten tasks are waiting, or after
        // release has shut the pool down. It is then dropped without an exception, and because
        // polling happens inside the task, the model stays queued for a later dispatch.
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // 当ExecutorService的任务缓存区已满并且线程池中的线程数目达到maximumPoolSize，就会执行饱和策略
        }
    });

    /**
     * Number of models between startPlay and finishPlay, kept within 0..maxPlaying by the clamps
     * below.
     */
    int playingCount = 0;

    int maxPlaying = 1;

    /**
     * When false, a started model finishes only through cancel, so nothing further plays until the
     * caller ends each play.
     */
    boolean autoAdvance = true;

    private LinkedList<T> queue = new LinkedList<>();

    /**
     * Extra time before a play finishes on its own. finishPlay sets it back to 0, so a value
     * covers one play only.
     */
    private long delayMillis;

    private Disposable delayDisposable;

    private RxActivity activity;

    public AnimationQueue(RxActivity activity, boolean autoAdvance) {
        this.activity = activity;
        this.autoAdvance = autoAdvance;
    }

    public void enqueue(T model, boolean delayed) {
        synchronized (queue) {
            // Once 100 models are waiting, non-delayed models are dropped while delayed ones still
            // enter; dispatchNext runs in either case.
            if (queue.size() < 100 || delayed) { // 限制最多100个特效缓存
                queue.offer(model);
            }
        }
        dispatchNext();
    }

    private void dispatchNext() {
        // This cheap check on the caller's thread avoids scheduling a task when every slot is
        // already in use.
        if (playingCount >= maxPlaying) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // Checked again on the pool thread, because a play may have started while this
                // task was waiting in the executor.
                if (playingCount >= maxPlaying) {
                    emitter.onComplete();
                    return;
                }

                T topEffect = null;
                synchronized (queue) {
                    topEffect = queue.poll();
                }

                if (topEffect == null) {
                    emitter.onComplete();
                    return;
                }

                // onPolled runs on the pool thread, before the main thread sees the model.
                onPolled(topEffect);
                emitter.onNext(topEffect);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.from(executor))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Observer<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(T model) {
                        if (model != null) {
                            startPlay(model);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void startPlay(T model) {
        FriendiumLog.debug("AnimationPlayControlTemplateonStartInside model:" + model);
        ++playingCount;
        // Two dispatches can both poll before either reaches here. With maxPlaying 1 the second
        // sees a count of 2, puts it back to 1 and returns its model to the head, where the next
        // finishPlay's dispatch picks it up.
        if (playingCount > maxPlaying) {
            playingCount = maxPlaying;
            synchronized (queue) {
                // 放到最头，下次执行(Try it later...)
                queue.offerFirst(model);
            }
            return;
        }

        onStart(model);

        if (autoAdvance) {
            if (delayMillis > 0) {
                // While one timer is pending, a model started in that time gets no timer of its
                // own and returns here.
                if (delayDisposable != null && !delayDisposable.isDisposed()) {
                    return;
                }

                delayDisposable = Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(activity.bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(
                                l -> {
                                    finishPlay(model);
                                }
                        );
                return;
            }
            finishPlay(model);
        }
    }

    private void finishPlay(T model) {
        FriendiumLog.debug("AnimationPlayControlTemplateonEndInSide model:" + model);
        // onEnd runs before the count drops, and dispatchNext comes last, so the next model starts
        // only after this one is fully ended.
        delayMillis = 0;
        onEnd(model);
        --playingCount;
        // reset may already have zeroed the count during a play; this clamp keeps it from going
        // negative.
        if (playingCount < 0) {
            playingCount = 0;
        }

        dispatchNext();
    }

    /**
     * Leaves the executor running, so the queue can be used again. release shuts the pool down,
     * after which dispatch tasks are rejected and dropped.
     */
    public synchronized void reset() {
        playingCount = 0;
        queue.clear();
    }

    public synchronized void release() {
        playingCount = 0;
        queue.clear();
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Stops a pending delay timer first, so the same model cannot reach finishPlay a second time
     * from the timer.
     */
    public void cancel(T model) {
        if (delayDisposable != null) {
            delayDisposable.dispose();
        }
        finishPlay(model);
    }

    public synchronized boolean hasPending() {
        return !queue.isEmpty();
    }

    /**
     * Called on the main thread. With autoAdvance off, the subclass must later call cancel with
     * the same model to free the slot.
     */
    public abstract void onStart(T model);

    protected abstract void onEnd(T model);

    protected void onPolled(T model) {

    }
}
