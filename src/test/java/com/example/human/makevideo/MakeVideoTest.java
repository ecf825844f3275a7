/*
 * Runs MakeVideo under Robolectric: queues 50 blank frames of 64 KiB at 15 per second, finishes,
 * and reads the file back as little-endian bytes to check its size and the two header fields that
 * finish must patch in the same file.
 */
package com.example.human.makevideo;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MakeVideoTest {

    @Test
    public void finishWritesTheQueuedFramesAndPatchesTheSameFile() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "clips");
        folder.mkdirs();
        // The constructor joins path and name as given: this names clips/take1.avi.
        MakeVideo video = new MakeVideo(folder + "/take", "1.avi", 15);
        video.startMakeVideo();
        for (int i = 0; i < 50; i++) {
            video.addImageArrays(new byte[64 * 1024]);
        }
        video.finish();
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(new File(folder, "take1.avi").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The expected length is 224 + 50 × (8 + 65536) + 8 + 16 × 50 = 3,278,232 bytes: a fixed
        // 224 byte start, an 8 byte header on each frame, then an 8 byte header and 16 bytes per
        // frame for the index.
        assertEquals(224 + 50 * (8 + 64 * 1024) + 8 + 16 * 50, avi.limit());
        // In a RIFF file the size at offset 4 counts every byte after the first 8, so it must be
        // the length minus 8.
        assertEquals(avi.limit() - 8, avi.getInt(4));
        // The frame count at offset 48 must equal the 50 frames queued, which is only true if
        // finish wrote it back into this file.
        assertEquals(50, avi.getInt(48));
    }
}
