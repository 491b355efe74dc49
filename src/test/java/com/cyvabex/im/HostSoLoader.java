package com.cyvabex.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.facebook.imagepipeline.core.ImagePipelineExperiments;
import com.facebook.imagepipeline.filter.IterativeBoxBlurFilter;
import com.facebook.imagepipeline.nativecode.Bitmaps;
import com.facebook.imagepipeline.nativecode.NativeBlurFilter;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a phone's installer unpacks an app's native libraries into a folder that
 * SoLoader reads; Robolectric has neither the folder nor libraries for Android, so SoLoader says
 * so: no library loads.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class HostSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName, int flags) {
        throw new UnsatisfiedLinkError("the host has no native library " + shortName);
    }

    /** With no native code in the host, Fresco keeps images in Java memory and transcodes in Java. */
    @Implements(value = ImagePipelineExperiments.class, isInAndroidSdk = false)
    public static class NoNativeCode {
        @Implementation
        protected boolean isNativeCodeDisabled() {
            return true;
        }
    }

    /** Fresco's blur postprocessor copies and blurs in native code only; here its own Java filter and a canvas do it. */
    @Implements(value = NativeBlurFilter.class, isInAndroidSdk = false)
    public static class JavaBlur {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static void iterativeBoxBlur(Bitmap bitmap, int iterations, int blurRadius) {
            IterativeBoxBlurFilter.boxBlurBitmapInPlace(bitmap, iterations, blurRadius);
        }
    }

    @Implements(value = Bitmaps.class, isInAndroidSdk = false)
    public static class JavaBitmaps {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static void copyBitmap(Bitmap dest, Bitmap src) {
            new Canvas(dest).drawBitmap(src, 0, 0, null);
        }
    }
}
