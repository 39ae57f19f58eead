/*
 * Stand-in for a SHOUTcast stream server, which can't be had here. Listens on loopback and
 * serves, on any path, an endless WAV stream (a generated 440 Hz tone, looped, paced at its
 * bitrate), and on {@code /7.html} the status line
 * {@code current,status,peak,max,unique,bitrate,song title}, with listeners counted from the open
 * stream connections. A client past the maximum gets 503.
 * <p>
 * Settings (system properties): {@code streamserver.port} (0, the default, takes a free port),
 * {@code streamserver.max} (maximum listeners, 32), {@code streamserver.title} (song title).
 * Run: {@code java -cp target/classes com.mivorio.tiyarty09.dev786971.app893457.StreamServer [port]}
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class StreamServer {

    private static final int SAMPLE_RATE = 8000;
    /** 16-bit mono. */
    public static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;

    private final ServerSocket serverSocket;
    private final int maxListeners;
    private final Set<Socket> listeners = new HashSet<>();
    private final byte[] tone = tone();
    private volatile String title;
    private int peak;

    public StreamServer(int port) throws IOException {
        maxListeners = Integer.getInteger("streamserver.max", 32);
        title = System.getProperty("streamserver.title", "Test tone");
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port from {@code streamserver.port}. */
    public StreamServer() throws IOException {
        this(Integer.getInteger("streamserver.port", 0));
    }

    /** The stream's url on this machine. */
    public String url() {
        return "http://" + serverSocket.getInetAddress().getHostName() + ":" + serverSocket.getLocalPort() + "/";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public synchronized int listenerCount() {
        return listeners.size();
    }

    public void close() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Socket socket : listeners)
                socket.close();
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "StreamServer client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); )
                header = in.readLine();
            String[] parts = request == null ? new String[0] : request.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length > 1 && parts[1].equals("/7.html")) {
                byte[] body = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else if (join(s)) {
                try {
                    stream(out);
                } finally {
                    synchronized (this) {
                        listeners.remove(s);
                    }
                }
            } else {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException | InterruptedException gone) {
            // the client left
        }
    }

    private synchronized boolean join(Socket socket) {
        if (listeners.size() >= maxListeners)
            return false;
        listeners.add(socket);
        peak = Math.max(peak, listeners.size());
        return true;
    }

    private synchronized String statusLine() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket socket : listeners)
            unique.add(socket.getInetAddress());
        String escaped = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The stream status field is always 1 here, whereas a SHOUTcast server reports 0 while no
        // source is feeding the stream.
        return listeners.size() + ",1," + peak + "," + maxListeners + "," + unique.size() + "," + BITRATE_KBPS + "," + escaped;
    }

    private void stream(OutputStream out) throws IOException, InterruptedException {
        // This sends uncompressed WAV of a generated tone under an HTTP/1.0 status line, whereas a
        // SHOUTcast server relays the audio its source sends.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-br: " + BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(wavHeader());
        int chunk = SAMPLE_RATE * 2 / 10;
        for (int offset = 0; ; offset = (offset + chunk) % tone.length) {
            out.write(tone, offset, Math.min(chunk, tone.length - offset));
            out.flush();
            Thread.sleep(100);
        }
    }

    /** One second of a 440 Hz tone, 16-bit little-endian mono. */
    private static byte[] tone() {
        byte[] pcm = new byte[SAMPLE_RATE * 2];
        for (int i = 0; i < SAMPLE_RATE; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** A WAV header whose sizes say "as long as it goes". */
    private static byte[] wavHeader() {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        header.putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1);
        return header.array();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StreamServer server = args.length > 0 ? new StreamServer(Integer.parseInt(args[0])) : new StreamServer();
        System.out.println("Stream: " + server.url() + "  status: " + server.url() + "7.html");
        Thread.currentThread().join();
    }
}
