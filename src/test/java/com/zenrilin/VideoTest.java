/*
 * Checks what Ctr does with the video of the car that CarTestSupport starts: live decoding in both
 * display modes, snapshots, MJPEG AVI recording, reconnecting after the car goes away, and the
 * separate MJPEG test screen. Decoded frames are counted through the TestJPEG log tag, and
 * failures that surface only on stderr are caught by redirecting System.err into a buffer and
 * scanning it. Files saved to storage are read back as bytes and compared with what the car sent
 * or, for the AVI, walked through its RIFF layout.
 */
package com.zenrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrilin.activity.TestMjpegviewActivity;
import com.zenrilin.config.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import at.markushi.ui.CircleButton;
import standin.StandInCar;

public class VideoTest extends CarTestSupport {

    private static ByteArrayOutputStream captureErr() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer as soon as it is written.
        System.setErr(new PrintStream(err, true));
        return err;
    }

    /** Each frame is decoded, scaled and labelled; only the draw fails, as Robolectric gives no canvas. */
    private static void assertOnlyTheDrawFails(ByteArrayOutputStream err) {
        for (String line : err.toString().split("\n")) {
            if (line.contains("Exception")) {
                // The only exception line allowed is the message naming "c" as null; any other one
                // fails with that line as the message.
                assertTrue(line, line.contains("\"c\" is null"));
            }
        }
    }

    @Test
    public void liveVideoDecodesInBothModes() throws Exception {
        ByteArrayOutputStream err = captureErr();
        // Waiting out the checkers first keeps the restarts below from running a second pair of
        // them.
        settle();
        for (int mode = 1; mode <= 2; mode++) {
            // The mode is changed in the settings, while Ctr is stopped.
            controller.pause().stop();
            // The pause lets the video thread end on its next frame before the mode changes.
            Thread.sleep(300);
            Global.VIDEOMODE = mode;
            controller.start().resume();
            // Counting from the current total means each mode must produce ten new frames of its
            // own.
            int before = ShadowLog.getLogsForTag("TestJPEG").size();
            waitFor("frames in mode " + mode, () -> ShadowLog.getLogsForTag("TestJPEG").size() >= before + 10);
        }
        assertEquals("FFD9", ShadowLog.getLogsForTag("TestJPEG").get(0).msg);
        assertOnlyTheDrawFails(err);
    }

    /** The stand-in's frames are 240 pixels high, as is this screen, so they are scaled by one. */
    @Test
    @Config(qualifiers = "h240dp")
    public void framesAsHighAsTheScreenAreDrawnToo() throws Exception {
        ByteArrayOutputStream err = captureErr();
        Global.VIDEOMODE = 1;
        int before = ShadowLog.getLogsForTag("TestJPEG").size();
        // Ten new frames with no other exception show that a frame exactly as high as the screen
        // is handled.
        waitFor("frames", () -> ShadowLog.getLogsForTag("TestJPEG").size() >= before + 10);
        assertOnlyTheDrawFails(err);
    }

    @Test
    public void snapshotSavesTheCarsJpeg() throws Exception {
        File shots = new File(Environment.getExternalStorageDirectory(), "shots");
        // The folder starts empty, so the single file found afterwards can only be the new
        // snapshot.
        Global.configInfo.setImagePath(shots + "/");
        ctr.findViewById(R.id.saveImage).performClick();
        waitFor("the saved tip", () -> String.valueOf(getTextOfLatestToast()).startsWith(text(R.string.savaImageStr)));
        File[] images = shots.listFiles();
        assertEquals(1, images.length);
        assertEquals(text(R.string.savaImageStr) + images[0].getPath(), getTextOfLatestToast());
        // The saved file must match the car's last snapshot byte for byte.
        assertArrayEquals(car.getLastSnapshot(), Files.readAllBytes(images[0].toPath()));
    }

    private static String fourcc(ByteBuffer avi, int at) {
        // Reads from the backing array at an absolute offset, so neither the buffer's position nor
        // its byte order matters.
        return new String(avi.array(), at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void recordingWritesAnMjpegAvi() throws Exception {
        File clips = new File(Environment.getExternalStorageDirectory(), "clips");
        Global.configInfo.setVideoPath(clips + "/");
        CircleButton record = ctr.findViewById(R.id.btnMakeVideo);
        record.performClick();
        assertEquals(R.drawable.ic_video_3, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(text(R.string.makeVideoStr), getTextOfLatestToast());
        // About 1.5 seconds of recording, which must give at least five frames.
        Thread.sleep(1500);
        record.performClick();
        assertEquals(R.drawable.ic_video_2, shadowOf(record.getDrawable()).getCreatedFromResId());
        waitFor("the saved video", () -> String.valueOf(getTextOfLatestToast()).startsWith("视频已保存到："));

        File[] videos = clips.listFiles();
        assertEquals(1, videos.length);
        assertEquals("视频已保存到：" + videos[0].getPath(), getTextOfLatestToast());
        // RIFF integers are little-endian.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(videos[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        // The RIFF size counts everything after the id and size fields; for example, a 10000-byte
        // file holds 9992.
        assertEquals(avi.limit() - 8, avi.getInt(4));
        assertEquals("AVI ", fourcc(avi, 8));
        assertEquals("MJPG", fourcc(avi, 112));
        // The frame count at 48 must match the one at 140, and the index must hold one entry per
        // frame.
        int frames = avi.getInt(48);
        assertTrue(frames >= 5);
        assertEquals(frames, avi.getInt(140));
        assertEquals("movi", fourcc(avi, 220));
        // 216 holds the size of the list whose type sits at 220, so skipping that size lands on
        // the idx1 chunk that follows.
        int index = 220 + avi.getInt(216);
        assertEquals("idx1", fourcc(avi, index));
        // Each index entry is 16 bytes: id, flags, offset from 220, and size; with 5 frames idx1
        // holds 80 bytes and ends the file.
        assertEquals(16 * frames, avi.getInt(index + 4));
        assertEquals(avi.limit(), index + 8 + 16 * frames);
        for (int i = 0; i < frames; i++) {
            int entry = index + 8 + 16 * i;
            int chunk = 220 + avi.getInt(entry + 8);
            int size = avi.getInt(entry + 12);
            assertEquals("00dc", fourcc(avi, entry));
            assertEquals("00dc", fourcc(avi, chunk));
            assertEquals(size, avi.getInt(chunk + 4));
            // Markers are read big-endian as written; data starts at chunk+8, so the last two
            // bytes are at chunk+6+size, for example chunk+4006 for size 4000.
            assertEquals((short) 0xFFD8, avi.order(ByteOrder.BIG_ENDIAN).getShort(chunk + 8));
            assertEquals((short) 0xFFD9, avi.getShort(chunk + 6 + size));
            // Little-endian order is restored for the next entry's offsets and sizes.
            avi.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    @Test
    public void lostStreamReconnects() throws Exception {
        settle();
        // Clearing the toasts stops the first connection's toasts from satisfying the waits below.
        ShadowToast.reset();
        car.stop();
        waitFor("the lost video", () -> showedToast(text(R.string.noconnectStr)));
        // The new car takes the ports Ctr is set to, and replacing the field lets teardown stop
        // it.
        car = new StandInCar(InetAddress.getLoopbackAddress(), Global.CONTROL_PORT, Global.VIDEO_PORT);
        waitFor("the new connections", () -> showedToast(text(R.string.connectStr)) && showedToast(text(R.string.controlPortStr2)));
        assertEquals("SZ_K0T150", nextOrder(car));
    }

    @Test
    public void mjpegTestScreenShowsTheStream() throws Exception {
        select(ctr, R.id.test_mjpegview);
        ActivityController<TestMjpegviewActivity> screen = Robolectric.buildActivity(TestMjpegviewActivity.class,
                shadowOf(ctr).getNextStartedActivity()).setup();
        // The screen's content view holds the image view as its first child.
        ImageView view = (ImageView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        waitFor("a frame", () -> view.getDrawable() != null);
        assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // The screen is closed here, since teardown closes only Ctr.
        screen.pause().stop().destroy();
    }
}
