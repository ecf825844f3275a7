/*
 * Tests Ctr with no car, or with a hand-made video server on loopback, so that failures and odd
 * streams are driven from the test itself. Ports come from closedPort, which gives a port number
 * with no listener, and from videoPort, whose accept loop answers snapshot checks and hands each
 * stream request to a numbered Stream on its own thread. Each test points the saved settings at
 * these ports before building Ctr, then waits on toasts or TestJPEG log lines while the main
 * looper runs.
 */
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
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class NoCarTest {

    @Test
    public void withoutACarTheButtonsSaySo() throws Exception {
        // One closed port serves for both, so neither the control nor the video connection can
        // open.
        int closed = closedPort();
        pointAt(closed, closed);
        Ctr ctr = Robolectric.buildActivity(Ctr.class).setup().get();
        // Both failure toasts must appear before the buttons are tried, so each check below sees
        // the no-connection state.
        waitFor("the failure tips", () -> showedToast(text(R.string.controlPortStr)) && showedToast(text(R.string.noconnectStr)));
        select(ctr, R.id.track_s);
        // Each action that needs the car answers with a toast instead of acting; the record
        // button's text is a literal, not a string resource.
        assertEquals(text(R.string.noconnectStr2), getTextOfLatestToast());
        ctr.findViewById(R.id.btnMakeVideo).performClick();
        assertEquals("Not Connection!", getTextOfLatestToast());
        ctr.findViewById(R.id.saveImage).performClick();
        assertEquals(text(R.string.noconnectStr2), getTextOfLatestToast());
    }

    /** Sends the n-th stream's parts to out. */
    interface Stream {
        void send(OutputStream out, int n) throws Exception;
    }

    /**
     * A video port on loopback that answers the connection check with an empty picture, and each
     * stream request through stream; with no stream it closes after the first check.
     */
    private static ServerSocket videoPort(Stream stream) throws IOException {
        ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                for (int streams = 0; ; ) {
                    Socket socket = port.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // A request line containing snapshot is the connection check; any other line
                    // is a stream request.
                    boolean check = request.readLine().contains("snapshot");
                    while (!request.readLine().isEmpty()) {
                        // the request's header lines
                    }
                    OutputStream out = socket.getOutputStream();
                    // The check gets an empty body with Content-Length 0; a stream reply has no
                    // length, so its body runs until the socket closes.
                    out.write(("HTTP/1.0 200 OK\r\n" + (check ? "Content-Length: 0\r\n" : "") + "\r\n").getBytes());
                    if (check) {
                        socket.close();
                        if (stream == null) {
                            // With no stream, the port closes after the first check, so the
                            // blocked accept throws, the loop ends and later connections are
                            // refused.
                            port.close();
                        }
                    } else {
                        int n = ++streams;
                        // Each stream writes on its own thread, so the accept loop can take the
                        // next connection meanwhile.
                        new Thread(() -> {
                            try {
                                stream.send(out, n);
                            } catch (Exception e) {
                                // the reader went away
                            }
                        }).start();
                    }
                }
            } catch (IOException e) {
                // the port is closed
            }
        });
        server.setDaemon(true);
        server.start();
        return port;
    }

    private static int closedPort() throws IOException {
        // Binding and then closing frees the number again, leaving a port with no listener, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        return closed.getLocalPort();
    }

    @Test
    public void aStreamThatWontOpenIsLookedForAgain() throws Exception {
        pointAt(closedPort(), videoPort(null).getLocalPort());
        Robolectric.buildActivity(Ctr.class).setup();
        waitFor("the video check", () -> showedToast(text(R.string.connectStr)));
        // After the connect toast, the video is looked for again, and the closed port yields the
        // failure toast.
        waitFor("the lost video", () -> showedToast(text(R.string.noconnectStr)));
    }

    /** The first stream stops after one frame but keeps the reader waiting; the next ones flow. */
    @Test
    public void aRefreshWhileAFrameIsAwaitedDrawsTheNewStream() throws Exception {
        pointAt(closedPort(), videoPort((out, n) -> {
            while (true) {
                out.write("--frame\r\nContent-Length: 4\r\n\r\n".getBytes());
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
                // Stream 1 never sends another boundary, only a dash every 500 ms, so its reader
                // stays blocked waiting for a frame and the socket never closes.
                while (n == 1) {
                    out.write('-');
                    Thread.sleep(500);
                }
                Thread.sleep(50);
            }
        }).getLocalPort());
        Ctr ctr = Robolectric.buildActivity(Ctr.class).setup().get();
        waitFor("the first frame", () -> !ShadowLog.getLogsForTag("TestJPEG").isEmpty());
        select(ctr, R.id.refresh_item);
        // Ten frames can only come from a stream that keeps flowing, so this passes once the
        // refresh has moved to a later stream.
        waitFor("the new stream", () -> ShadowLog.getLogsForTag("TestJPEG").size() >= 10);
    }
}
