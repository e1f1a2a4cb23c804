/*
 * Stand-in for the download CDN and the config server (neither can be had): a small HTTP server on
 * 127.0.0.1 (ephemeral port) serving the files of one folder. GET and HEAD; "Range: bytes=a-b" and
 * "bytes=a-" answer 206 with Content-Range, a start at or past the end 416, no Range 200; a missing
 * file 404. Each request's method, path and Range are recorded for tests. One fault knob: the next
 * GET of a path can be answered with a given status, or have its body cut short after n bytes.
 */
package com.dev.downloader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class FileServer {

    public static final class Hit {
        public final String method, path, range;

        Hit(String method, String path, String range) {
            this.method = method;
            this.path = path;
            this.range = range;
        }

        @Override
        public String toString() {
            return method + " " + path + (range == null ? "" : " Range: " + range);
        }
    }

    private final File root;
    private HttpServer server;
    public final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());
    private final Map<String, Long> faults = new ConcurrentHashMap<>();

    public FileServer(File root) {
        this.root = root;
    }

    public FileServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next GET of path answers this HTTP status with no body. */
    public void failNext(String path, int status) {
        faults.put(path, (long) -status);
    }

    /** The next GET of path sends only the first n body bytes, then drops the connection. */
    public void cutNext(String path, long n) {
        faults.put(path, n);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        hits.add(new Hit(ex.getRequestMethod(), path, range));
        File file = new File(root, path);
        Long fault = head ? null : faults.remove(path);
        try {
            if (path.contains("..") || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (fault != null && fault < 0) {
                ex.sendResponseHeaders((int) -fault, -1);
                return;
            }
            long total = file.length();
            long from = 0;
            long to = total - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] ab = range.substring(6).split("-", 2);
                // A suffix range such as bytes=-500 leaves the start empty, so Long.parseLong
                // throws and the exchange just closes, where HTTP would send the last 500 bytes.
                from = Long.parseLong(ab[0].trim());
                if (ab.length > 1 && !ab[1].trim().isEmpty()) {
                    to = Math.min(to, Long.parseLong(ab[1].trim()));
                }
                // An end before the start gets 416 here, where HTTP treats such a range as invalid
                // and ignores it, answering 200 with the whole file.
                if (from >= total || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
            long length = to - from + 1;
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (head) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, length);
            long send = fault != null ? Math.min(fault, length) : length;
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                while (send > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, send));
                    out.write(buf, 0, n);
                    send -= n;
                }
                if (fault != null) {
                    out.flush();
                    throw new IOException("body cut after " + fault + " bytes");
                }
            }
        } finally {
            ex.close();
        }
    }
}
