package com.cyvabex.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part, as Android does it on a phone: launch activities and run the main looper. */
public final class Host {
    private static final int QUIET_STEPS = 30;
    private static final int MAX_STEPS = 300;

    private Host() {
    }

    /** Runs the main looper until the application's background start has finished. */
    public static void ready() {
        for (int i = 0; i < 600 && !FriendiumApplication.initialized; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!FriendiumApplication.initialized) {
            throw new IllegalStateException("the application did not finish its start");
        }
    }

    /**
     * Signs up PHONE (region +95) with the captcha the server sent, as the code page does, and
     * saves FIRSTNAME as the name page does; returns the new account's uin.
     */
    public static long signUp(String phone, String firstName) throws Exception {
        ready();
        AccountLogin.getVerificationCode(phone, "+95");
        AccountLogin.registerByPhone(phone, "+95", "1234");
        AccountInfo info = AccountManager3.getInstance().getAccount();
        info.setFirstName(firstName);
        MixchatUser.SetUserInfoRsp rsp = UserInfoHelper.setUserInfo(MixchatUser.UserInfo.newBuilder()
                .setUid(info.getUin())
                .setFullName(MixchatCommon.FullName.newBuilder().setFirstName(firstName).setLastName(""))
                .build());
        if (rsp == null || rsp.getRetCode() != 0) {
            throw new IllegalStateException("the server refused the name");
        }
        AccountManager3.getInstance().storeAccount(info);
        return info.getUin();
    }

    /** Runs the main looper in short steps until CONDITION holds (about 30 s at most); fails if it never does. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the condition never held");
        }
    }

    /** Taps the app's icon: launches the manifest's launcher activity, then settles. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest has no launcher activity");
        }
        return settle(start(intent));
    }

    /** Starts the activity an intent names, as the system does; null when no activity of this device takes it. */
    public static Activity start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return null;
            }
            name = info.activityInfo.name;
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the chat with a user (type 0) or a group (type 1) and runs the main looper. */
    public static Activity openChat(int type, long target) {
        return settle(start(new Intent(RuntimeEnvironment.getApplication(), MessageChatActivity.class)
                .putExtra("extra_buddy_type", type).putExtra("extra_target", target)));
    }

    /** Runs the main looper, starting each activity that is asked for, until nothing new comes (30 s at most); returns the front one. */
    public static Activity settle(Activity front) {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0, step = 0; quiet < QUIET_STEPS && step < MAX_STEPS; quiet++, step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric hands back the newest start first: the starts of one step run oldest first
            List<Intent> pending = new ArrayList<>();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                pending.add(0, next);
            }
            for (Intent next : pending) {
                Activity started = start(next);
                if (started != null) {
                    front = started;
                    quiet = 0;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return front;
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
