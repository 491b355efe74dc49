/*
 * Pins the exact outputs of the app's naming, duration, phone, link-name and file-type helpers,
 * and the ordering between its two task pools. The image test writes small temporary files first,
 * and the pool test blocks the serial pool with a latch to see what can still run.
 */
package com.cyvabex.im.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The name, duration, link-name and file-type rules the chat, call, group and file screens rest on, and the task pools they run work on. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void namesJoinByScript() {
        assertEquals("John Smith", AppUtils.joinNames("John", "Smith"));
        // Unlike the Latin pair, the two escaped names come back second argument first, with no
        // space between them.
        assertEquals("\u5f20\u4e09", AppUtils.joinNames("\u4e09", "\u5f20"));
        // A blank or null part is dropped along with its space, and two blank parts give the empty
        // string.
        assertEquals("Smith", AppUtils.joinNames("  ", "Smith"));
        assertEquals("John", AppUtils.joinNames("John", ""));
        assertEquals("", AppUtils.joinNames(" ", " "));
        assertEquals("Smith", AppUtils.joinNames(null, "Smith"));
        assertEquals(PinyinUtils.toSortKey("Smith"), AppUtils.getPinyinJoined(null, "Smith"));
    }

    @Test
    public void durationsSwitchToHoursAtOneHour() {
        // With true the value is read as seconds: 3599 is 59 min 59 s, while 3725 = 3600 + 120 + 5
        // crosses one hour, so an hours field is added. With false it is milliseconds, and 65000
        // gives 1:05.
        assertEquals("59:59", AppUtils.formatDuration(3599, true));
        assertEquals("1:02:05", AppUtils.formatDuration(3725, true));
        assertEquals("1:05", AppUtils.formatDuration(65_000, false));
        assertEquals("01:05", AppUtils.formatVideoTime(65_000));
        assertEquals("1:02:05", AppUtils.formatVideoTime(3_725_000));
        assertEquals("00:00", AppUtils.formatVideoTime(-5_000));
    }

    @Test
    public void phoneNumbersGetOnePlus() {
        // An empty number gives the empty string, and an empty code leaves the number as it is. A
        // code with or without its plus gets exactly one plus.
        assertEquals("", AppUtils.formatPhoneNumber("+95", ""));
        assertEquals("912345678", AppUtils.formatPhoneNumber("", "912345678"));
        assertTrue(AppUtils.formatPhoneNumber("95", "912345678").startsWith("+95 "));
        assertTrue(AppUtils.formatPhoneNumber("+95", "912345678").startsWith("+95 "));
    }

    @Test
    public void linkNamesNeedFiveToThirtyTwoLettersOrDigitsNotLeadingDigit() {
        assertTrue(AppUtils.isValidLinkName("abcde"));
        assertTrue(AppUtils.isValidLinkName("a1234567890123456789012345678901"));
        assertFalse(AppUtils.isValidLinkName("abcd"));
        assertFalse(AppUtils.isValidLinkName("a12345678901234567890123456789012"));
        assertFalse(AppUtils.isValidLinkName("1abcde"));
        assertFalse(AppUtils.isValidLinkName("abc_de"));
    }

    @Test
    public void fileTypesFollowTheExtensionInAnyCase() {
        assertEquals(0, FileTypeUtil.getFileType("a.APK"));
        assertEquals(1, FileTypeUtil.getFileType("b.Mp4"));
        assertEquals(2, FileTypeUtil.getFileType("c.jpeg"));
        assertEquals(3, FileTypeUtil.getFileType("d.PDF"));
        assertEquals(4, FileTypeUtil.getFileType("e.opus"));
        assertEquals(5, FileTypeUtil.getFileType("f.7z"));
        // With no dot there is no extension, so a bare name or an empty one gives -1.
        assertEquals(-1, FileTypeUtil.getFileType("mp4"));
        assertEquals(-1, FileTypeUtil.getFileType(""));
    }

    @Test
    public void imageTypesFollowTheHeaderBytes() throws Exception {
        // Every file has the same name and suffix, so only its first bytes can decide the
        // extension.
        assertEquals("png", MediaFileUtils.getImageExtension(header("img", 0x89, 0x50, 0x4E, 0x47, 0x0D)));
        assertEquals("bmp", MediaFileUtils.getImageExtension(header("img", 0x42, 0x4D, 0x36, 0x10, 0x00)));
        assertEquals("jpg", MediaFileUtils.getImageExtension(header("img", 0xFF, 0xD8, 0xFF, 0xE0, 0x00)));
        assertEquals("gif", MediaFileUtils.getImageExtension(header("img", 0x47, 0x49, 0x46, 0x38, 0x39)));
    }

    private static String header(String name, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so values above 0x7F are stored as negative bytes
            // with the same bit pattern.
            data[i] = (byte) bytes[i];
        }
        File file = File.createTempFile(name, ".bin");
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void defaultPoolRunsBesideABusySerialPoolAndSerialWaits() throws Exception {
        // The serial task waits on this latch, which keeps the serial pool busy until the latch is
        // counted down.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncExecutor.submitTaskSerial(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CountDownLatch onDefault = new CountDownLatch(1);
        CountDownLatch onSerial = new CountDownLatch(1);
        AsyncExecutor.executeOnDefaultPool(countDown(onDefault));
        AsyncExecutor.executeOnSerialPool(countDown(onSerial));
        boolean defaultRan = onDefault.await(5, TimeUnit.SECONDS);
        // This is read right after the default task ran, while the serial pool is still blocked. A
        // count of one shows the second serial task is queued behind the first.
        boolean serialWaited = onSerial.getCount() == 1;
        // The latch is released before any assertion, so the blocked task ends even when a check
        // below fails.
        busy.countDown();
        assertTrue(defaultRan);
        assertTrue(serialWaited);
        assertTrue(onSerial.await(5, TimeUnit.SECONDS));
    }

    /**
     * An AsyncTask whose only work is counting the latch down, so the latch shows whether, and
     * when, its pool ran it.
     */
    private static AsyncTask<Void, Void, Void> countDown(CountDownLatch latch) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                latch.countDown();
                return null;
            }
        };
    }
}
