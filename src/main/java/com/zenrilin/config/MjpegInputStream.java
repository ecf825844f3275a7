package com.zenrilin.config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG frames of a multipart MJPEG stream. A stream that ends or breaks is reported as
 * SocketException, so the reader can reconnect.
 */
public class MjpegInputStream extends DataInputStream {

    private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Opens the stream at url, or returns null when it can't be opened.
     */
    public static MjpegInputStream read(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            return new MjpegInputStream(conn.getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Returns the next whole JPEG, from FF D8 to FF D9. The part's Content-Length gives its size
     * when the part has one; otherwise the frame ends at the first FF D9.
     */
    public byte[] readMjpegFrame() throws IOException {
        try {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            readUntil(header, 0xD8);
            Matcher matcher = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
            int length = -1;
            while (matcher.find()) {
                length = Integer.parseInt(matcher.group(1));
            }
            if (length >= 2) {
                byte[] frame = new byte[length];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xD8;
                readFully(frame, 2, length - 2);
                return frame;
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xFF);
            frame.write(0xD8);
            readUntil(frame, 0xD9);
            return frame.toByteArray();
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            throw (SocketException) new SocketException("MJPEG stream broken: " + e).initCause(e);
        }
    }

    /**
     * Copies bytes into out up to and including the two bytes FF, marker.
     */
    private void readUntil(ByteArrayOutputStream out, int marker) throws IOException {
        int last = 0;
        while (true) {
            int b = read();
            if (b < 0) {
                throw new SocketException("MJPEG stream ended");
            }
            out.write(b);
            if (last == 0xFF && b == marker) {
                return;
            }
            last = b;
        }
    }
}
