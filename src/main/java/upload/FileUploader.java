/*
 * Runs a NanoHTTPD server on PORT that answers GET requests for names registered with addFile by
 * streaming the file of that name from the root folder. Reading that stream is turned into
 * UploadCallback events. startServer builds a Server that shares the outer class's name set, and
 * each served file is wrapped in a ProgressStream whose events are posted to the main thread
 * through mainHandler. The name set belongs to the FileUploader, not to a server, so names can be
 * added before or after startServer and stay registered across restarts.
 */
package upload;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.util2.AppUtils;
import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's file server for firmware updates: an HTTP server on port 9999 that serves the
 * files added by name from one folder, at "/<name>", and reports the transfer to an
 * UploadCallback. Files that were not added are not served.
 */
public class FileUploader {

    public static final int PORT = 9999;

    /**
     * Read by the server thread on each request and written by callers of addFile, hence the
     * synchronized wrapper; adding a name twice keeps one entry, and stopServer does not clear it.
     */
    private final Set<String> files = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Every callback event goes through this handler, so UploadCallback runs on the main thread
     * even though NanoHTTPD serves each request on its own thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Server server;

    /**
     * Starts serving the folder. A server that is still running is stopped first.
     */
    public void startServer(File rootDir, UploadCallback callback) {
        // Stopping first releases the port, which a new server on the same PORT needs before it
        // can start.
        stopServer();
        server = new Server(rootDir, callback);
        try {
            // Starts with NanoHTTPD's default socket read timeout on a non-daemon thread; if start
            // throws, for example because the port is taken, the trace is printed and server is
            // reset to null, so isServerRunning reports false and no callback is told.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (IOException e) {
            e.printStackTrace();
            server = null;
        }
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public boolean isServerRunning() {
        return server != null && server.isAlive();
    }

    /**
     * Makes a file of the served folder available under its name.
     */
    public void addFile(String name) {
        files.add(name);
    }

    /**
     * The phone's address on its Wi-Fi interface, or null when it has none.
     */
    public String getHostAddress() {
        String[] addresses = AppUtils.getLocalAddresses(true, true);
        // Only the first address is returned; an empty array gives null.
        return addresses.length > 0 ? addresses[0] : null;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private class Server extends NanoHTTPD {

        private final File rootDir;
        private final UploadCallback callback;

        Server(File rootDir, UploadCallback callback) {
            super(PORT);
            this.rootDir = rootDir;
            this.callback = callback;
        }

        @Override
        public Response serve(IHTTPSession session) {
            // The file name is the URI with one leading slash dropped, so a request for "/fw.bin"
            // looks up "fw.bin" in rootDir; nothing else is stripped, so a name containing a slash
            // matches only if it was added with that slash.
            String name = session.getUri();
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            // Any method but GET, and any name that was not added, gets 404, so only registered
            // names in rootDir can be reached.
            if (session.getMethod() != Method.GET || !files.contains(name)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            File file = new File(rootDir, name);
            try {
                // file.length() serves both as the progress total and as the response length; a
                // file that has gone missing makes FileInputStream throw here, which leads to the
                // 500 branch.
                InputStream in = new ProgressStream(new FileInputStream(file), file.length(), callback);
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", in, file.length());
            } catch (IOException e) {
                // The callback hears onError on the main thread while the requester receives a 500
                // with a short text.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read file");
            }
        }
    }

    /**
     * Counts the bytes the server reads from the file and reports start, progress and end.
     */
    private class ProgressStream extends FilterInputStream {

        private final int total;
        private final UploadCallback callback;
        private int sent = 0;
        /**
         * started and finished make onTransferStarted and onFinished fire at most once per stream.
         */
        private boolean started = false;
        private boolean finished = false;

        ProgressStream(InputStream in, long total, UploadCallback callback) {
            super(in);
            this.total = (int) total;
            this.callback = callback;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A single-byte read counts as one byte, or as the end of the stream when read returns
            // -1.
            counted(b < 0 ? -1 : 1);
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                int n = super.read(buffer, offset, length);
                counted(n);
                return n;
            } catch (IOException e) {
                // finished is set before the error is posted, so a close that follows the thrown
                // exception does not also post onFinished after onError.
                finished = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Closing ends the transfer even when the reader stopped before the last byte; after a
            // full read, finish has already run and does nothing here.
            finish();
        }

        /**
         * The first read, even one that returns -1, posts onTransferStarted. Each positive count
         * adds to sent and posts a copy, sentNow, because sent may change again before the main
         * thread runs the event. For a 1000-byte file read as 512 and then 488 bytes, the posts
         * are 512/1000 and 1000/1000, and sent >= total then calls finish.
         */
        private void counted(int n) {
            if (!started) {
                started = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTransferStarted();
                    }
                });
            }
            if (n > 0) {
                sent += n;
                final int sentNow = sent;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(sentNow, total);
                    }
                });
            }
            // An empty file has total 0, so its first read returns -1 and posts onTransferStarted
            // and then onFinished, with no onProgress between them.
            if (n < 0 || sent >= total) {
                finish();
            }
        }

        private void finish() {
            if (finished) {
                return;
            }
            finished = true;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished();
                }
            });
        }
    }
}
