// Stand-in for the BGA QRCode library (cn.bingoogolapple.qrcode core), not served by any registry:
// the scanner view with its delegate. The camera is a device this host lacks, so camera and
// spotting only change the view's state; a picture file is decoded for real by the subclass.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {

    /** Told the results of the scanner. */
    public interface a {
        /** A code was read: its text, or null when a picture held none. */
        void a(String result);

        /** The camera could not be opened. */
        void a();

        /** Whether the surroundings are dark. */
        void a(boolean isDark);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a delegate;
    private boolean cameraOpen;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(a delegate) {
        this.delegate = delegate;
    }

    /** Reads a code from the picture file on a worker thread; the delegate gets the text on the main thread. */
    public void a(final String picturePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = decodeFile(picturePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.a(result);
                        }
                    }
                });
            }
        }, "QRCodeView-decode").start();
    }

    /** Shows the frame for QR codes. */
    public void b() {
        setVisibility(VISIBLE);
    }

    /** Starts the camera. */
    public void c() {
        cameraOpen = true;
    }

    /** Stops spotting and the camera. */
    public void d() {
        spotting = false;
        cameraOpen = false;
    }

    /** Starts spotting codes in the camera's frames, starting the camera first when it is off. */
    public void e() {
        if (!cameraOpen) {
            c();
        }
        spotting = true;
    }

    /** Stops spotting codes. */
    public void f() {
        spotting = false;
    }

    /** Releases the camera and the delegate. */
    public void h() {
        d();
        delegate = null;
    }

    /** The text of the code in the picture file, or null. */
    protected abstract String decodeFile(String picturePath);
}
