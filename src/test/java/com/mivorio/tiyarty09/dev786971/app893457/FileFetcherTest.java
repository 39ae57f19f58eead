/*
 * Exercises FileFetcher.fetch against a loopback HttpServer that answers every path with 2500 zero
 * bytes, typed text/html for /page and audio/x-wav otherwise. The server records the request's
 * Accept header. A Listener with 1000-byte chunks collects the total and each progress report. The
 * target temp file is deleted up front, so each test can tell whether the fetch created it.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** FileFetcher's rules: refused content types, progress per chunk, abort. */
public class FileFetcherTest {

    private HttpServer server;
    private String base;
    private File file;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().equals("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/x-wav");
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // A declared length of 2500 gives the fetch the total it passes to setTotalBytes.
            exchange.sendResponseHeaders(200, 2500);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2500]);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort();
        file = File.createTempFile("fetch", ".wav");
        file.delete();
    }

    @After
    public void stop() {
        server.stop(0);
        file.delete();
    }

    /** Records what the fetch tells it; aborts at the given report (0 = never). */
    private static class Listener implements FileFetcher.ProgressListener {
        long total;
        final List<Long> reports = new ArrayList<>();
        final int abortAt;

        Listener(int abortAt) {
            this.abortAt = abortAt;
        }

        /**
         * With 2500 bytes and 1000-byte chunks, the reports are 1000, 2000 and the last 500 as
         * 2500.
         */
        public int getChunkSize() {
            return 1000;
        }

        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        public boolean onProgress(long currentBytes) {
            reports.add(currentBytes);
            return reports.size() == abortAt;
        }
    }

    @Test
    public void reportsEachChunkAndTheRest() throws IOException {
        Listener listener = new Listener(0);
        FileFetcher.fetch(base + "/a.wav", file, "audio/*", Collections.singletonList("text/html"), listener);
        // The third argument to fetch is sent as the Accept header.
        assertEquals("audio/*", accept);
        assertEquals(2500, listener.total);
        assertEquals(List.of(1000L, 2000L, 2500L), listener.reports);
        assertEquals(2500, Files.size(file.toPath()));
    }

    @Test
    public void refusesUnacceptableTypeWithoutWriting() {
        Listener listener = new Listener(0);
        try {
            // text/html is in the refused list, so fetch throws an IOException naming the type,
            // before it writes any data or reports progress.
            FileFetcher.fetch(base + "/page", file, "audio/*", Collections.singletonList("text/html"), listener);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }
        assertFalse(file.exists());
        assertTrue(listener.reports.isEmpty());
    }

    @Test
    public void abortStopsAndDropsThePartialFile() throws IOException {
        Listener listener = new Listener(1);
        // The first report returns true; fetch stops, deletes the partial file and returns without
        // throwing. A null refused list is accepted.
        FileFetcher.fetch(base + "/a.wav", file, "audio/*", null, listener);
        assertEquals(List.of(1000L), listener.reports);
        assertFalse(file.exists());
    }
}
