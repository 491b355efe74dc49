/*
 * Observer base that forwards each value to onValue and disposes its own subscription on
 * completion or error.
 */
package com.cyvabex.im.base;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

//内部持有了Disposable，在结束或出错时释放
public abstract class DisposingObserver<T> implements Observer<T> {

    private Disposable disposable;

    @Override
    public void onSubscribe(Disposable d) {
        this.disposable = d;
    }

    @Override
    public void onNext(T t) {
        onValue(t);
    }

    /**
     * The error is printed and the subscription disposed; subclasses get no error callback.
     */
    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * The null check covers a completion that arrives before onSubscribe stored the subscription.
     */
    @Override
    public void onComplete() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    protected abstract void onValue(T t);
}
