/*
 * Downloads one url into one file. The connection is opened with fixed timeouts, and its status
 * and content type are checked before any byte is written; the body is then streamed in 8 KB
 * chunks. The listener shapes the loop: its progress step sets how far apart the onProgress calls
 * fall, its answer can stop the loop, and a last call after the final chunk decides whether the
 * file is kept. Once streaming has begun, any outcome but a full, unstopped read has the finally
 * block delete the file. copy is a plain chunked copy that closes only its output.
 */
package com.cyrevik.Al_Shatri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url into a file with HTTP GET, reporting progress to a listener that can stop it.
 */
public final class Downloader {

    /**
     * The loop asks getProgressStep again after each report, so the step may change between calls.
     * With a step of 100000 and full 8192-byte reads, the first report comes at 106496 bytes (13
     * reads), and the next threshold is 206496.
     */
    public interface DownloadListener {
        /** Returns true to stop the download. */
        boolean onProgress(long progress);

        int getProgressStep();

        void setTotalBytes(long totalBytes);
    }

    /**
     * A non-2xx answer or an unacceptable content type is an IOException. A download that fails or
     * is stopped leaves no file behind.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request. An error status throws here, before the parent
            // directory or the file is touched, so nothing is left to delete.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Server answered " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after a semicolon are dropped, so "text/html; charset=utf-8" is
                // compared as "text/html", ignoring case.
                type = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type + " for " + url);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as is.
            listener.setTotalBytes(connection.getContentLength());
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long total = 0;
                long next = listener.getProgressStep();
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= next) {
                        next = total + listener.getProgressStep();
                        stopped = listener.onProgress(total);
                    }
                }
                // This last report is made with the full total even when the last chunk crossed no
                // threshold. A true answer here still discards the finished file.
                complete = !stopped && !listener.onProgress(total);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs on every path, including the status and content-type failures above.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream to its end into out, then closes out.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Only out is closed; the caller keeps ownership of in and must close it.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
