package com.cyvabex.im.base;

public class DisposableHolder {
    protected boolean disposed;
    private io.reactivex.disposables.a disposable;

    protected DisposableHolder() {
    }

    /**
     * The flag is set first, even when nothing is held to release.
     */
    public void dispose() {
        this.disposed = true;
        final io.reactivex.disposables.a disposable = this.disposable;
        if (disposable != null) {
            disposable.a();
        }
    }
}
