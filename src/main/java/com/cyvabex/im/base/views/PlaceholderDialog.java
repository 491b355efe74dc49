/*
 * Dialog subclass whose protected constructor passes a null Context to Dialog.
 */
package com.cyvabex.im.base.views;

import android.app.Dialog;

/**
 * 占位dialog
 */
public class PlaceholderDialog extends Dialog {
    protected PlaceholderDialog() {
        super(null);
    }
}
