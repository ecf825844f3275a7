/*
 * Builds an AVI file from encoded frame byte arrays, using native code for the file header and the
 * final length fields. The constructor opens the target file for appending, and callers queue
 * frames with addImageArrays. After startMakeVideo, a background thread has the native code write
 * the header, then drains the queue into "00dc" chunks. It records each chunk's offset and size as
 * it goes. The expected order is construct, startMakeVideo, addImageArrays any number of times,
 * then finish. finish stops the thread, appends the idx1 index, closes the stream and has native
 * code patch the totals.
 */
package com.example.human.makevideo;

import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MakeVideo {

    static {
        // Loads the native library behind writeAVIHeader and writeLength; if it cannot be loaded,
        // the class fails to initialise.
        System.loadLibrary("makevideo-lib");
    }

    private FileOutputStream out;
    private int totalFrame = 0;
    /**
     * Sums only the frame payload bytes, not the 8 bytes of chunk id and size written before each
     * frame.
     */
    private int totalSize = 0;
    private String path;
    private String fileName;
    private String fullName;
    private int frameRate = 15;
    private Queue<byte[]> queue = null;
    /**
     * Volatile so the worker thread sees the false written by finish on another thread.
     */
    private volatile boolean runFlag = false;

    /**
     * Both lists are indexed by frame number and hold one entry per written frame; writeIndex
     * reads them.
     */
    private ArrayList<Integer> dwOffsets;
    private ArrayList<Integer> dwSizes;


    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            writeAVIHeader();
            // The loop keeps running after runFlag drops until the queue is empty, so frames
            // queued before finish are still written.
            while (runFlag || !queue.isEmpty()) {
                if (queue != null)
                    if (queue.size() != 0) {
                        if (queue.peek() != null) {
                            long start = System.currentTimeMillis();
                            writeFrame(queue.poll());
                            long end = System.currentTimeMillis();
                            Log.d("MakeVideo", (end - start) + "");
                        }
                    }
            }
        }
    });

    private native String writeAVIHeader(String fileName, int frameRate);
    private native int writeLength(String fileName, int totalFrame, int totalSize);

    public MakeVideo(String path, String fileName, int frameRate) {
        this.path = path;
        this.fileName = fileName;
        // Plain concatenation, so path must already end with a separator.
        this.fullName = path + fileName;
        this.frameRate = frameRate;
        init();
    }

    public void init() {
        queue = new ConcurrentLinkedQueue<>();
        dwOffsets = new ArrayList<>();
        dwSizes = new ArrayList<>();
        try {
            // Append mode makes every write land at the current end of the file, after whatever
            // the native header call has written there.
            out = new FileOutputStream(fullName, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addImageArrays(byte[] b) {
        queue.offer(b);
    }

    public void startMakeVideo() {
        runFlag = true;
        // A Thread can be started only once, so calling this a second time throws
        // IllegalThreadStateException.
        thread.start();
    }

    public void writeAVIHeader() {
        writeAVIHeader(fullName, frameRate);
    }

    public void writeLength() {
        writeLength(fullName, totalFrame, totalSize);
    }

    public byte[] intToByteArrays(int x) {
        // Little-endian order, as AVI uses; for example 300 becomes {44, 1, 0, 0}.
        byte[] b = {(byte) x, (byte) (x >> 8), (byte) (x >> 16), (byte) (x >> 24)};
        return b;
    }

    public synchronized void writeFrame(byte[] data) {
        try {
            out.write(new byte[]{'0', '0', 'd', 'c'});
            int size = data.length;
            totalSize += size;
            // The first chunk sits at offset 4, and each later one follows the previous chunk's
            // data plus its 8-byte header; sizes 100 and 200 give offsets 4, 112 and 320.
            if (totalFrame == 0)
                dwOffsets.add(4);
            else dwOffsets.add(dwOffsets.get(totalFrame - 1) + dwSizes.get(totalFrame - 1) + 8);
            dwSizes.add(size);

            byte[] b = intToByteArrays(size);

            totalFrame++;
            out.write(b);
            out.write(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeIndex() {
        byte[] dwIdx1 = new byte[4];
        dwIdx1[0] = '0';
        dwIdx1[1] = '0';
        dwIdx1[2] = 'd';
        dwIdx1[3] = 'c';
        try {
            out.write(new byte[]{'i', 'd', 'x', '1'});
            // Each index entry takes 16 bytes: id, flags, offset and size.
            out.write(intToByteArrays(16 * totalFrame));
            if (totalFrame > 0) {
                out.write(dwIdx1);
                // The first entry carries flag value 16, while the later entries written in the
                // loop carry 0.
                out.write(intToByteArrays(16));
                out.write(intToByteArrays(dwOffsets.get(0)));
                out.write(intToByteArrays(dwSizes.get(0)));
            }

            for (int i = 1; i < totalFrame; i++) {
                out.write(dwIdx1);
                out.write(intToByteArrays(0));
                out.write(intToByteArrays(dwOffsets.get(i)));
                out.write(intToByteArrays(dwSizes.get(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void finish() {
        try {
            // The flag is cleared and the thread joined first, so every queued frame is on disk
            // before the index is appended and the lengths are patched.
            runFlag = false;
            thread.join();
            writeIndex();
            writeLength();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
