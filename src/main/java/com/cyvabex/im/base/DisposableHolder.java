/*
 * Holds a disposed flag and an optional CompositeDisposable; dispose sets the flag and disposes
 * the composite when one is present.
 */
package com.cyvabex.im.base;

import io.reactivex.disposables.CompositeDisposable;

public class DisposableHolder {
    protected boolean disposed;
    private CompositeDisposable disposable;

    protected DisposableHolder() {
    }

    public void dispose() {
        this.disposed = true;
        final CompositeDisposable disposable = this.disposable;
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
