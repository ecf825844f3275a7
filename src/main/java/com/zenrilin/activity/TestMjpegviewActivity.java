/*
 * Plays an MJPEG stream in a full-screen ImageView. onStart sets runFlag and starts a reader
 * thread on run; the thread opens the stream from Global's address and port, decodes each frame
 * and posts it to the UI thread, and ends when runFlag drops in onStop or reading fails, closing
 * the stream.
 */
package com.zenrilin.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zenrilin.config.Global;
import com.zenrilin.config.MjpegInputStream;

import java.io.IOException;

/**
 * Shows the car's MJPEG stream frame by frame while the screen is visible.
 */
public class TestMjpegviewActivity extends AppCompatActivity implements Runnable {

    private ImageView imageView;
    /**
     * Volatile because onStart and onStop write it on the UI thread while the reader thread reads
     * it.
     */
    private volatile boolean runFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        setContentView(imageView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        runFlag = true;
        // Each onStart starts a new reader thread.
        new Thread(this).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reading thread ends after its current frame.
        runFlag = false;
    }

    @Override
    public void run() {
        // read returns null when the stream can't be opened; the loop then never runs.
        MjpegInputStream mjpegInputStream = MjpegInputStream.read("http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=stream");
        while (runFlag && mjpegInputStream != null) {
            try {
                byte[] frame = mjpegInputStream.readMjpegFrame();
                final Bitmap bmp = BitmapFactory.decodeByteArray(frame, 0, frame.length);
                // The ImageView is only touched on the UI thread, so each decoded frame is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bmp);
                    }
                });
            } catch (IOException e) {
                // A read failure or the end of the stream ends the loop even while runFlag is
                // still true.
                break;
            }
        }
        // Runs however the loop ended, so the stream is closed after a stop or a failure alike.
        try {
            if (mjpegInputStream != null) {
                mjpegInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
