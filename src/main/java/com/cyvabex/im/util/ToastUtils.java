/*
 * Shows toasts from any thread by posting each request to AppEnv's handler, so inflation and
 * show() run on that handler's thread. Several methods share one static Toast: the first call
 * creates it with the common_toast layout, and later calls only update its text and duration. The
 * fresh variants and showFriendiumToast build a new Toast each time and leave the shared one
 * alone. String resources are resolved through LocaleUtils.getLocalizedString, and failures inside
 * the posted work are caught and printed or logged instead of reaching the caller.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

public class ToastUtils {

    /**
     * Shared by showToast, showShortText, showContextToast and showContextText; it is null until
     * the first of them runs, is never cleared in this class, and holds the application context.
     */
    private static Toast toast;

    public static void showShortToast(@StringRes int resId) {
        showToast(resId, false);
    }

    public static void showToast(@StringRes int resId, final boolean longLength) {
        // Posting defers all work, so the call returns before anything is shown, even on the
        // handler's own thread.
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The string is resolved inside the posted task, so the text follows the
                    // locale in effect when the task runs.
                    String text = LocaleUtils.getLocalizedString(AppEnv.getAppContext(), resId);
                    if (toast == null) {
                        // The duration is fixed here only for the first toast; later calls change
                        // it through setDuration.
                        toast = Toast.makeText(AppEnv.getAppContext(), text,
                                longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                        View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                        // The layout's message view uses android.R.id.message, the id that
                        // Toast.setText looks up, so reusing this toast with new text updates the
                        // custom view.
                        TextView msgView = (TextView) view.findViewById(android.R.id.message);
                        msgView.setText(text);
                        toast.setView(view);
                        toast.show();
                    } else {
                        // On reuse, the same Toast object gets new text and a new duration and is
                        // shown again, instead of a second toast being created.
                        toast.setText(text);
                        toast.setDuration(longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showFreshToast(@StringRes int resId) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String text = LocaleUtils.getLocalizedString(AppEnv.getAppContext(), resId);
                    // This local Toast is independent of the shared field, so each call creates
                    // and shows its own toast.
                    Toast toast = Toast.makeText(AppEnv.getAppContext(), text, Toast.LENGTH_SHORT);
                    View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                    TextView msgView = (TextView) view.findViewById(android.R.id.message);
                    msgView.setText(text);
                    toast.setView(view);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void showShortText(String msg) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        // Same create-once logic as showToast, but always short and with the raw
                        // message instead of a resource.
                        toast = Toast.makeText(AppEnv.getAppContext(), msg, Toast.LENGTH_SHORT);
                        View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                        TextView msgView = (TextView) view.findViewById(android.R.id.message);
                        msgView.setText(msg);
                        toast.setView(view);
                        toast.show();
                    } else {
                        toast.setText(msg);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception ex) {
                    // Only the exception message is logged, at verbose level.
                    FriendiumLog.verbose(ex.getMessage());
                }
            }
        });
    }

    public static void showFreshText(final String msg) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Works like showFreshToast but for a literal message; failures are logged
                    // instead of printed.
                    Toast toast = Toast.makeText(AppEnv.getAppContext(), msg, Toast.LENGTH_SHORT);
                    View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                    TextView msgView = (TextView) view.findViewById(android.R.id.message);
                    msgView.setText(msg);
                    toast.setView(view);
                    toast.show();
                } catch (Exception ex) {
                    FriendiumLog.verbose(ex.getMessage());
                }
            }
        });
    }

    public static void showContextToast(final Context context, @StringRes int resId) {
        // A null context posts nothing; otherwise the context is used only to resolve the string,
        // while the toast is built on the application context.
        if (context != null) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String text = LocaleUtils.getLocalizedString(context, resId);
                        if (toast == null) {
                            toast = Toast.makeText(AppEnv.getAppContext(), text, Toast.LENGTH_SHORT);
                            View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                            TextView msgView = (TextView) view.findViewById(android.R.id.message);
                            msgView.setText(text);
                            toast.setView(view);
                            toast.show();
                        } else {
                            toast.setText(text);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void showContextText(final Context context, final String msg) {
        if (context != null) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shares the static toast with the resource-based methods, so this message
                        // reuses the same Toast object they set up.
                        if (toast == null) {
                            toast = Toast.makeText(AppEnv.getAppContext(), msg, Toast.LENGTH_SHORT);
                            View view = View.inflate(AppEnv.getAppContext(), R.layout.common_toast, null);
                            TextView msgView = (TextView) view.findViewById(android.R.id.message);
                            msgView.setText(msg);
                            toast.setView(view);
                            toast.show();
                        } else {
                            toast.setText(msg);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } catch (Exception ex) {
                        FriendiumLog.verbose(ex.getMessage());
                    }
                }
            });
        }
    }

    public static void showFriendiumToast(@StringRes int resId) {
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh Toast with a custom full-width layout; it is declared final so the
                    // button's listener can cancel this exact instance.
                    final Toast toast = new Toast(AppEnv.getAppContext());
                    View view = View.inflate(AppEnv.getAppContext(), R.layout.friendium_toast_layout, null);
                    final TextView toastText = (TextView) view.findViewById(R.id.toast_text);
                    TextView toastButton = (TextView) view.findViewById(R.id.toast_button);
                    toastText.setText(resId);
                    // Tapping the button cancels this toast before its long duration ends.
                    toastButton.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (toast != null) {
                                toast.cancel();
                            }
                        }
                    });
                    toast.setView(view);
                    // The gravity stretches the view across the screen width and pins it to the
                    // bottom with no offset.
                    toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception ex) {
                }
            }
        });
    }

}
