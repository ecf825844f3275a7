/*
 * Feeds MjpegInputStream byte arrays built by stream, with header text as ISO-8859-1 so that each
 * character is one byte. Checks how readMjpegFrame splits frames with and without Content-Length,
 * and how it fails on cut input.
 */
package com.zenrilin.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class MjpegInputStreamTest {

    /**
     * The end marker appears at bytes 3–4, before the real one at 6–7, so a reader that stops at
     * the first marker returns only five bytes.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9, 2, (byte) 0xFF, (byte) 0xD9};

    private static MjpegInputStream stream(Object... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) part);
        }
        return new MjpegInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void contentLengthKeepsAnInnerEndMarker() throws IOException {
        // A lowercase header name works too, and both frames come back whole at 8 bytes each.
        MjpegInputStream in = stream("--b\r\nContent-Type: image/jpeg\r\ncontent-length: 8\r\n\r\n", JPEG, "\r\n",
                "--b\r\nContent-Length: 8\r\n\r\n", JPEG, "\r\n");
        assertArrayEquals(JPEG, in.readMjpegFrame());
        assertArrayEquals(JPEG, in.readMjpegFrame());
    }

    @Test
    public void withoutContentLengthTheFrameEndsAtTheFirstEndMarker() throws IOException {
        // Without a length, the first FFD9 ends the frame at 5 bytes, and the rest is passed over
        // on the way to the next boundary.
        MjpegInputStream in = stream("--b\r\n\r\n", JPEG, "\r\n--b\r\n\r\n", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9}, in.readMjpegFrame());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, in.readMjpegFrame());
    }

    @Test
    public void aCutStreamIsASocketException() throws IOException {
        // Empty input, a frame with no end marker, and a frame cut 3 bytes into its declared 8 all
        // throw rather than return part of a frame.
        for (MjpegInputStream in : new MjpegInputStream[]{stream(""), stream("--b\r\n\r\n", new byte[]{(byte) 0xFF, (byte) 0xD8, 1}),
                stream("--b\r\nContent-Length: 8\r\n\r\n", new byte[]{(byte) 0xFF, (byte) 0xD8, 1})}) {
            try {
                in.readMjpegFrame();
                fail("a cut frame was returned");
            } catch (SocketException expected) {
                // PaintVideo reconnects on this
            }
        }
    }

    @Test
    public void aStreamThatCantBeOpenedIsNull() throws IOException {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // A refused connection gives null rather than an exception.
        assertNull(MjpegInputStream.read("http://127.0.0.1:" + closed.getLocalPort() + "/?action=stream"));
    }
}
