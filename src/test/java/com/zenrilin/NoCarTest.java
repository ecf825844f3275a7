package com.zenrilin;

import static com.zenrilin.CarTestSupport.pointAt;
import static com.zenrilin.CarTestSupport.select;
import static com.zenrilin.CarTestSupport.text;
import static com.zenrilin.CarTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;

import com.zenrilin.activity.Ctr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class NoCarTest {

    @Test
    public void withoutACarTheButtonsSaySo() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        pointAt(closed.getLocalPort(), closed.getLocalPort());
        Ctr ctr = Robolectric.buildActivity(Ctr.class).setup().get();
        waitFor("the failure tips", () -> showedToast(text(R.string.controlPortStr)) && showedToast(text(R.string.noconnectStr)));
        select(ctr, R.id.track_s);
        assertEquals(text(R.string.noconnectStr2), getTextOfLatestToast());
        ctr.findViewById(R.id.btnMakeVideo).performClick();
        assertEquals("Not Connection!", getTextOfLatestToast());
        ctr.findViewById(R.id.saveImage).performClick();
        assertEquals(text(R.string.noconnectStr2), getTextOfLatestToast());
    }

    @Test
    public void aStreamThatWontOpenIsLookedForAgain() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // The video port answers the connection check once, then closes.
        ServerSocket video = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket check = video.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(check.getInputStream()));
                while (!request.readLine().isEmpty()) {
                    // the request's header lines
                }
                check.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                video.close();
            } catch (IOException e) {
                // the check went away
            }
        }).start();
        pointAt(closed.getLocalPort(), video.getLocalPort());
        Robolectric.buildActivity(Ctr.class).setup();
        waitFor("the video check", () -> showedToast(text(R.string.connectStr)));
        waitFor("the lost video", () -> showedToast(text(R.string.noconnectStr)));
    }
}
