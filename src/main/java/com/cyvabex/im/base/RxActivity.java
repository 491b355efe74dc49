/*
 * Activity base that publishes each lifecycle callback into a BehaviorSubject so streams can be
 * ended with bindUntilEvent. Create, start and resume are emitted after the superclass call,
 * pause, stop and destroy before it, so streams ended at PAUSE, STOP or DESTROY finish before the
 * superclass handles that callback.
 */
package com.cyvabex.im.base;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.BehaviorSubject;

public abstract class RxActivity extends BaseActivity {
    /**
     * A BehaviorSubject replays the latest event to each new subscriber.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    @CheckResult
    @NonNull
    public final <T> ObservableTransformer<T, T> bindUntilEvent(@NonNull final ActivityEvent event) {
        // The returned transformer completes the stream once the given event is emitted.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    /**
     * Subclasses must call super in each callback, or that event is never emitted.
     */
    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lifecycleSubject.onNext(ActivityEvent.CREATE);
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        this.lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        this.lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    @CallSuper
    protected void onPause() {
        this.lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        this.lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        this.lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }
}
