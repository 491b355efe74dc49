/*
 * Generic result callback for a URI load: success, failure or cancellation.
 */
package com.cyvabex.im.library.fresco;

import android.net.Uri;

public interface UriLoadCallback<T> {

    void onSuccess(Uri uri, T data);

    void onFailure(Uri uri, Throwable t);

    void onCancelled(Uri uri);
}
