package com.taotao.tools.kuaichuan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 局域网内的小型 HTTP/1.1 文件服务器，一个连接一个请求。
 * <p>发送模式（给了 uri）：{@code GET /f} 返回文件，{@code GET /} 是带下载链接的页面。
 * 接收模式（uri 为 null）：{@code GET /} 是上传页面，{@code POST /upload} 把 multipart 里的
 * 文件逐个流式存到 Download/KuaiChuan。单个请求出错只回错误状态码，服务器继续运行。
 */
public class LocalFileServer {

    /** Server events; they may arrive on any thread, and none arrives after {@link #stop()}. */
    public interface Callback {
        void onStarted(int port);

        void onStopped();

        void onError(String message);

        void onUploaded(String name);
    }

    private static final int READ_TIMEOUT_MS = 30_000;
    private static final String SAVE_DIR = "KuaiChuan";

    private final Context ctx;
    private final Uri uri;
    private final String name;
    private final long size;
    private final String mime;
    private final Callback cb;

    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private volatile boolean running;
    /** Set once the server has ended; guarded by this, like started. */
    private boolean stopped;
    /** True between onStarted and the end of the server, so onStopped is sent at most once. */
    private boolean started;

    public LocalFileServer(Context ctx, @Nullable Uri uri, @Nullable String name, long size,
                           @Nullable String mime, Callback cb) {
        this.ctx = ctx.getApplicationContext();
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.mime = mime;
        this.cb = cb;
    }

    /** Binds and serves on a background thread; onStarted reports the port. */
    public synchronized void start() {
        if (running || stopped) {
            return;
        }
        running = true;
        Thread t = new Thread(this::acceptLoop, "LocalFileServer");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the listening socket and every open connection. Safe to call at any time, more than once. */
    public void stop() {
        end(null);
    }

    public boolean isRunning() {
        return running;
    }

    private void acceptLoop() {
        ServerSocket ss;
        try {
            // Any free port, on all interfaces, so peers reach it at the LAN address the screen shows.
            ss = new ServerSocket(0);
        } catch (IOException e) {
            end(e);
            return;
        }
        synchronized (this) {
            if (stopped) {
                closeQuietly(ss);
                return;
            }
            serverSocket = ss;
            started = true;
            cb.onStarted(ss.getLocalPort());
        }
        while (true) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                // stop() closes the socket to end accept; only any other failure is an error.
                end(e);
                return;
            }
            clients.add(s);
            Thread t = new Thread(() -> serve(s), "LocalFileServer-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    /** Ends the server once: through stop() (no error) or a fatal error. */
    private void end(@Nullable Exception error) {
        ServerSocket ss;
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            running = false;
            ss = serverSocket;
            if (error != null) {
                cb.onError(String.valueOf(error.getMessage()));
            } else if (started) {
                cb.onStopped();
            }
            started = false;
        }
        closeAll(ss);
    }

    private void closeAll(@Nullable ServerSocket ss) {
        closeQuietly(ss);
        for (Socket c : clients) {
            closeQuietly(c);
        }
    }

    private synchronized void notifyUploaded(String savedName) {
        if (!stopped) {
            cb.onUploaded(savedName);
        }
    }

    // ---- one connection, one request ----

    private void serve(Socket s) {
        try {
            s.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            try {
                handle(in, out);
            } catch (HttpException e) {
                page(out, e.code, "<p>" + e.code + " " + reason(e.code) + "</p>", false);
            } catch (Exception e) {
                // A client that went away, an unreadable file or a storage failure: answer if the
                // socket still takes it.
                page(out, e instanceof FileNotFoundException ? 404 : 500, "<p>出错了</p>", false);
            }
            out.flush();
            lingerClose(s, in);
        } catch (IOException ignored) {
            // The client is gone; only this connection ends.
        } finally {
            clients.remove(s);
            closeQuietly(s);
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String line = readHeaderLine(in);
        if (line == null || line.isEmpty()) {
            throw new HttpException(400);
        }
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new HttpException(400);
        }
        String method = parts[0];
        String path = requestPath(parts[1]);
        Map<String, String> headers = new HashMap<>();
        String h;
        while ((h = readHeaderLine(in)) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
            }
        }
        boolean head = "HEAD".equals(method);
        boolean get = head || "GET".equals(method);
        if (uri != null) {
            if ("/".equals(path)) {
                requireGet(get);
                page(out, 200, "<h3>" + html(name) + "</h3><p>" + html(sizeText()) + "</p>"
                        + "<p><a href=\"/f\">下载文件</a></p>", head);
            } else if ("/f".equals(path)) {
                requireGet(get);
                sendFile(out, head);
            } else {
                throw new HttpException(404);
            }
        } else {
            if ("/".equals(path)) {
                requireGet(get);
                page(out, 200, "<h3>发送文件到手机</h3>"
                        + "<form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">"
                        + "<input type=\"file\" name=\"file\" multiple required> "
                        + "<button type=\"submit\">上传</button></form>", head);
            } else if ("/upload".equals(path)) {
                if (!"POST".equals(method)) {
                    throw new HttpException(405);
                }
                int count = receiveUpload(in, out, headers);
                page(out, 200, "<p>上传成功：" + count + " 个文件</p><p><a href=\"/\">继续上传</a></p>", false);
            } else {
                throw new HttpException(404);
            }
        }
    }

    private static void requireGet(boolean get) throws HttpException {
        if (!get) {
            throw new HttpException(405);
        }
    }

    /** The path of an origin-form or absolute-form request target, without its query. */
    private static String requestPath(String target) {
        String p = target;
        int scheme = p.indexOf("://");
        if (scheme > 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash < 0 ? "/" : p.substring(slash);
        }
        int q = p.indexOf('?');
        return q < 0 ? p : p.substring(0, q);
    }

    private String sizeText() {
        return size < 0 ? "" : Formatter.formatFileSize(ctx, size);
    }

    private void sendFile(OutputStream out, boolean head) throws IOException {
        // A new stream for every request, so the file can be fetched again and again.
        InputStream file = ctx.getContentResolver().openInputStream(uri);
        if (file == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            String safe = name.replace('"', '_').replace('\r', '_').replace('\n', '_');
            StringBuilder extra = new StringBuilder();
            if (size >= 0) {
                extra.append("Content-Length: ").append(size).append("\r\n");
            }
            extra.append("Content-Disposition: attachment; filename=\"").append(safe)
                    .append("\"; filename*=UTF-8''")
                    .append(URLEncoder.encode(name, "UTF-8").replace("+", "%20")).append("\r\n");
            writeHead(out, 200, mime != null ? mime : "application/octet-stream", extra.toString());
            if (!head) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = file.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.flush();
        } catch (IOException e) {
            // The head is out already; the receiver sees the connection end early.
        } finally {
            file.close();
        }
    }

    /** Saves every file part of a multipart/form-data body, returns how many were saved. */
    private int receiveUpload(InputStream in, OutputStream out, Map<String, String> headers) throws IOException {
        String type = headers.get("content-type");
        String boundary = type == null ? null : param(type, "boundary");
        if (boundary == null || boundary.isEmpty()
                || !type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            throw new HttpException(400);
        }
        long length;
        try {
            length = Long.parseLong(headers.get("content-length"));
        } catch (RuntimeException e) {
            throw new HttpException(411);
        }
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        Multipart mp = new Multipart(in, length, boundary);
        mp.copyToDelimiter(null); // the preamble
        int count = 0;
        while (mp.nextPart()) {
            String fileName = null;
            String line;
            while (!(line = mp.readLine()).isEmpty()) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    fileName = param(line, "filename");
                }
            }
            if (fileName == null) {
                mp.copyToDelimiter(null); // a plain form field
                continue;
            }
            String saved = savePart(mp, uploadName(fileName));
            count++;
            notifyUploaded(saved);
        }
        return count;
    }

    /** The last path segment of an uploaded name, cleaned like a received file's name. */
    private static String uploadName(String raw) {
        String n = raw.substring(Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\')) + 1);
        if (n.isEmpty()) {
            return "file_" + System.currentTimeMillis() + ".bin";
        }
        return FlashTransferActivity.sanitizeName(n);
    }

    /** Streams the current part into Download/KuaiChuan under displayName. */
    private String savePart(Multipart mp, String displayName) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SAVE_DIR);
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri dest = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (dest == null) {
                throw new IOException("insert");
            }
            try (OutputStream os = cr.openOutputStream(dest)) {
                if (os == null) {
                    throw new IOException("open");
                }
                mp.copyToDelimiter(os);
            } catch (IOException e) {
                cr.delete(dest, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(dest, v, null, null);
        } else {
            // Below Q the file is written directly; PcReceiveActivity asks for the permission.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), SAVE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("mkdir");
            }
            File f = new File(dir, displayName);
            try (OutputStream os = new FileOutputStream(f)) {
                mp.copyToDelimiter(os);
            } catch (IOException e) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
                throw e;
            }
        }
        return displayName;
    }

    /** A parameter of a header value such as {@code filename="a.txt"} or {@code boundary=xyz}. */
    @Nullable
    private static String param(String header, String key) {
        String lower = header.toLowerCase(Locale.US);
        int i = 0;
        while ((i = lower.indexOf(key + "=", i)) >= 0) {
            // Only a whole parameter name counts, so "filename" does not match "xfilename".
            char before = i == 0 ? ';' : lower.charAt(i - 1);
            i += key.length() + 1;
            if (before != ';' && before != ' ' && before != '\t') {
                continue;
            }
            String v = header.substring(i).trim();
            if (v.startsWith("\"")) {
                int end = v.indexOf('"', 1);
                return end < 0 ? v.substring(1) : v.substring(1, end);
            }
            int semi = v.indexOf(';');
            return (semi < 0 ? v : v.substring(0, semi)).trim();
        }
        return null;
    }

    // ---- responses ----

    private static void page(OutputStream out, int code, String body, boolean head) throws IOException {
        byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>快传</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, "text/html; charset=utf-8", "Content-Length: " + bytes.length + "\r\n");
        if (!head) {
            out.write(bytes);
        }
    }

    private static void writeHead(OutputStream out, int code, String type, String extra) throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason(code) + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + extra
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
    }

    private static String reason(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 411:
                return "Length Required";
            default:
                return "Internal Server Error";
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A request or header line without its CRLF; null at end of stream. */
    @Nullable
    private static String readHeaderLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            }
            if (line.size() > 8192) {
                throw new HttpException(400);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /** Reads what the client still sends before closing, so a reset does not swallow the answer. */
    private static void lingerClose(Socket s, InputStream in) throws IOException {
        s.shutdownOutput();
        s.setSoTimeout(2000);
        byte[] b = new byte[8192];
        for (int i = 0; i < 128 && in.read(b) >= 0; i++) {
            // discard
        }
    }

    static void closeQuietly(@Nullable Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** An error answered with its status code. */
    private static final class HttpException extends IOException {
        final int code;

        HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Streams a multipart body: part contents are copied up to the next delimiter without holding
     * more than one buffer. The body is read as if it began with CRLF, so the first boundary line
     * matches the same "CRLF--boundary" delimiter as the others.
     */
    private static final class Multipart {
        private final InputStream in;
        private final byte[] delim;
        private final byte[] buf = new byte[64 * 1024];
        private int pos;
        private int len;
        private long remaining;

        Multipart(InputStream body, long length, String boundary) {
            in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{'\r', '\n'}), body);
            remaining = length + 2;
            delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        }

        /** Reads more of the body after what is left; false at its end. */
        private boolean fill() throws IOException {
            System.arraycopy(buf, pos, buf, 0, len - pos);
            len -= pos;
            pos = 0;
            if (remaining <= 0 || len == buf.length) {
                return false;
            }
            int n = in.read(buf, len, (int) Math.min(buf.length - len, remaining));
            if (n < 0) {
                return false;
            }
            len += n;
            remaining -= n;
            return true;
        }

        /** Copies bytes up to the next delimiter to out (null drops them) and consumes the delimiter. */
        void copyToDelimiter(@Nullable OutputStream out) throws IOException {
            while (true) {
                int i = indexOfDelim();
                if (i >= 0) {
                    if (out != null) {
                        out.write(buf, pos, i - pos);
                    }
                    pos = i + delim.length;
                    return;
                }
                // The last bytes may be the start of a delimiter, so they wait for more input.
                int safe = Math.max(pos, len - (delim.length - 1));
                if (out != null) {
                    out.write(buf, pos, safe - pos);
                }
                pos = safe;
                if (!fill()) {
                    throw new HttpException(400);
                }
            }
        }

        private int indexOfDelim() {
            outer:
            for (int i = pos; i + delim.length <= len; i++) {
                for (int j = 0; j < delim.length; j++) {
                    if (buf[i + j] != delim[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /** After a delimiter: true if a part follows, false after the closing "--". */
        boolean nextPart() throws IOException {
            while (len - pos < 2) {
                if (!fill()) {
                    throw new HttpException(400);
                }
            }
            if (buf[pos] == '-' && buf[pos + 1] == '-') {
                return false;
            }
            readLine(); // the rest of the boundary line
            return true;
        }

        /** One part header line (UTF-8, so file names keep their characters). */
        String readLine() throws IOException {
            while (true) {
                for (int i = pos; i + 1 < len; i++) {
                    if (buf[i] == '\r' && buf[i + 1] == '\n') {
                        String s = new String(buf, pos, i - pos, StandardCharsets.UTF_8);
                        pos = i + 2;
                        return s;
                    }
                }
                if (!fill()) {
                    throw new HttpException(400);
                }
            }
        }
    }
}
