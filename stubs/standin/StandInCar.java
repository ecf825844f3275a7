/*
 * Stand-in for the Wi-Fi robot car (a device), written for this project. It listens on loopback
 * only: the control port prints each text order it receives, and the video port serves
 * /?action=snapshot (one JPEG) and /?action=stream (multipart MJPEG, Content-Length per part)
 * from frames it renders itself, 15 a second.
 *
 * Run: java -cp target/classes standin.StandInCar [controlPort 2001] [videoPort 8080] [address 127.0.0.1]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class StandInCar {

    private static final int FRAME_MILLIS = 1000 / 15;

    /** Every order received, in arrival order. */
    public final BlockingQueue<String> orders = new LinkedBlockingQueue<>();
    private final ServerSocket controlServer;
    private final ServerSocket videoServer;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile byte[] frame;
    private volatile byte[] lastSnapshot;

    public StandInCar(InetAddress address, int controlPort, int videoPort) throws IOException {
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in car listens on loopback only, not " + address);
        }
        System.setProperty("java.awt.headless", "true");
        frame = render(0);
        controlServer = new ServerSocket(controlPort, 50, address);
        videoServer = new ServerSocket(videoPort, 50, address);
        thread(new Runnable() {
            @Override
            public void run() {
                for (int n = 1; running; n++) {
                    sleep(FRAME_MILLIS);
                    frame = render(n);
                }
            }
        });
        accept(controlServer, true);
        accept(videoServer, false);
    }

    public static void main(String[] args) throws Exception {
        StandInCar car = new StandInCar(InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1"),
                args.length > 0 ? Integer.parseInt(args[0]) : 2001, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stand-in car: control port " + car.getControlPort() + ", video port " + car.getVideoPort());
        Thread.currentThread().join();
    }

    public int getControlPort() {
        return controlServer.getLocalPort();
    }

    public int getVideoPort() {
        return videoServer.getLocalPort();
    }

    /** The JPEG that the last snapshot request was answered with. */
    public byte[] getLastSnapshot() {
        return lastSnapshot;
    }

    /** Closes both ports and every open connection. */
    public void stop() {
        running = false;
        close(controlServer);
        close(videoServer);
        for (Socket socket : clients) {
            close(socket);
        }
    }

    private void accept(final ServerSocket server, final boolean control) {
        thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket socket = server.accept();
                        clients.add(socket);
                        thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (control) {
                                        readOrders(socket);
                                    } else {
                                        serveVideo(socket);
                                    }
                                } catch (IOException e) {
                                    // the app went away
                                } finally {
                                    clients.remove(socket);
                                    close(socket);
                                }
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** Orders end with "\r\n\n"; each non-empty line is one order. */
    private void readOrders(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isEmpty()) {
                System.out.println("stand-in car: order " + line);
                orders.add(line);
            }
        }
    }

    private void serveVideo(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        String line = request;
        while (line != null && !line.isEmpty()) {
            line = in.readLine();
        }
        OutputStream out = socket.getOutputStream();
        if (request != null && request.contains("action=snapshot")) {
            byte[] jpeg = frame;
            lastSnapshot = jpeg;
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
        } else if (request != null && request.contains("action=stream")) {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            while (running) {
                byte[] jpeg = frame;
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                sleep(FRAME_MILLIS);
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    /** Frame n: a colour that changes with n and a white square that moves across it. */
    private static byte[] render(int n) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 90) / 90f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect((n * 4) % 280, 100, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in car");
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
