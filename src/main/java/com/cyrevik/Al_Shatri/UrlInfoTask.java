package com.cyrevik.Al_Shatri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the stats page (/7.html) of a live stream's server:
 * "current,status,peak,max,unique,bitrate,song title" inside the body.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

    /**
     * Another form of the callback, kept for StreamStatsListener.
     */
    public interface Listener {
        void onUrlError(String url, int code);

        void onStatsObtained(ListenerStats stats);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    public UrlInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        try {
            String base = params[0];
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return parse(fetch(base + "/7.html"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers answer browsers with the page and anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Downloader.copy(in, out);
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The text between body tags (or all of it) split at the first six commas; the song title
     * keeps any commas of its own. Too few fields or a non-number throws.
     */
    static ListenerStats parse(String page) throws IOException {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body>", start);
            page = page.substring(start, end >= 0 ? end : page.length());
        }
        String[] fields = page.trim().split(",", 7);
        if (fields.length < 6) {
            throw new IOException("Too few fields: " + page);
        }
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            values[i] = Integer.parseInt(fields[i].trim());
        }
        return new ListenerStats(values[0], values[1], values[2], values[3], values[4], values[5],
            fields.length > 6 ? fields[6].trim() : "");
    }
}
