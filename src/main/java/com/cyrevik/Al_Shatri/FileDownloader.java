/*
 * An IntentService that downloads one url per queued intent to a file or directory, and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that
 * carries the request's extras. Cancel intents are handled in onStartCommand on the main thread
 * before they are queued. A cancel for the running url sets the shared cancelled flag and the
 * listener's flag, while a cancel for another url is stored in queuedCancels and checked when that
 * url's intent reaches onHandleIntent. onHandleIntent runs on the worker thread and calls
 * downloadFile, which holds a Wi-Fi lock and delegates to Downloader.download with a
 * DownloadProgressListener. url, timestamp and cancelled are volatile, and queuedCancels is a
 * ConcurrentHashMap, because both threads touch them.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /** The url to download from */
    private volatile String url;
    /** When the command we're running was issued */
    private volatile long timestamp;
    /** Set if service instance was cancelled  */
    private volatile boolean cancelled;
    /** When a cancel was issued for each queued url */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /** Progress listener */
    DownloadProgressListener progressListener;
    /** Broadcast manager */
    LocalBroadcastManager broadcastManager;
    
    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method goes through this manager, so it must be set before any intent is
        // handled, and the broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a download that is still running see cancellation at its next
        // progress callback, where onProgress returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand and is never a download.
        if ("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // get the options
        url = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
        // A missing timestamp reads as 0, which every cancel check treats as matching any time.
        timestamp = intent.getLongExtra("com.cyrevik.Al_Shatri.extra.TIMESTAMP", 0);
        // remove consumes the recorded cancel, so it ends at most one queued intent for this url.
        Long cancelledAt = url != null ? queuedCancels.remove(url) : null;
        // Example: a cancel stamped 500 stops an intent stamped 400 because 500 >= 400, but an
        // intent stamped 600, issued after the cancel, still downloads. A 0 on either side always
        // cancels.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            sendCancelled(url, intent);
            return;
        }
        final String toPath = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cyrevik.Al_Shatri.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true. With false, an existing target file is returned without
        // downloading and is then reported as DOWNLOADED.
        final boolean overwrite = intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.OVERWRITE", true);

        // make sure we have all we need
        if (url != null && toPath != null) {
            // Returns null after an IOException that was already reported as ERROR, and throws
            // IllegalArgumentException when no file name can be derived for a directory target.
            final File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over success. The cancel reported CANCELLED when it arrived, so a
            // file that was returned is not reported again.
            if (!cancelled && file != null) {
                sendDownloaded(url, file.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the url or TO_PATH extra is missing, so the reported url may be null.
            sendError(url, getString(R.string.error_invalid_parameters), intent);
        }

    }

    /**
     * Resolves the target first: when toPath is a directory, URLUtil.guessFileName derives a file
     * name from the url and the file is placed inside that directory.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (url != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(url, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            if (!overwrite && file.exists()) {
                return file;
            }

            // hold a wifi lock while downloading
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (lock != null) {
                    // Without reference counting, a single release frees the lock however many
                    // acquires ran.
                    lock.setReferenceCounted(false);
                    // acquiring may be unsupported; ignore that
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                sendDownloading(url, file, intent);
                // A new listener for each download is stored in progressListener so that
                // onStartCommand and onDestroy can flag it. It gets a copy of the intent so that
                // its PROGRESS broadcasts carry the request's extras.
                Downloader.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener = new DownloadProgressListener(url, new Intent(intent)));
                // Returned whenever download finishes without an IOException, including after a
                // cancel; onHandleIntent checks the flag before reporting.
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(url, e.getMessage(), intent);
            } finally {
                // isHeld skips release when acquire failed or was unsupported.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.cyrevik.Al_Shatri.extra.TIMESTAMP", 0);
                    // ignore cancel requests issued before the current command
                    boolean notOlder = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel with no url extra stops whatever is running. An empty url matches
                    // neither branch and does nothing. A cancel for a different url, or an older
                    // one for the running url, is stored for queued intents.
                    if (null == fromUri || (fromUri.length() > 0 && fromUri.equals(url) && notOlder)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running url, with extras copied from the cancel intent
                        // rather than from the download's intent.
                        sendCancelled(url, intent);
                        stopSelf();
                    }
                    else if (fromUri.length() > 0) {
                        // a queued download of this url ends cancelled when its turn comes
                        queuedCancels.put(fromUri, timestamp);
                    }
                }
            }
        }
        // Every intent, cancels included, is passed on so IntentService queues it; onHandleIntent
        // then discards the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the given intent's extras first and then sets FROM_URI, so the reported url overrides
     * any FROM_URI the intent carried.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR_MESSAGE is the IOException message or a resource string, and it may be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, String toAbsolutePath, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
        // TO_PATH is replaced by the absolute path, so a directory target is reported as the
        // resolved file.
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", toAbsolutePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloading(String fromUri, File toFile, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", toFile.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(String fromUri, long progress, long total, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.PROGRESS_BYTES", progress);
        // TOTAL_BYTES is the value setTotalBytes last stored, and 0 if it was never called.
        broadcastIntent.putExtra("com.cyrevik.Al_Shatri.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts for one url. Its cancelled flag is set
     * from outside by onStartCommand or onDestroy.
     */
    private final class DownloadProgressListener implements Downloader.DownloadListener {
        private String url;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;
        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                sendProgress(url, progress, totalBytes, originalIntent);
            }
            // After cancellation no broadcast is sent, and true is returned to the caller.
            return cancelled;
        }
        @Override
        public final int getProgressStep() {
            // Step is 5% of the total with a 2 MiB floor. For a 100 MiB total that gives 5 MiB.
            // For 10 MiB, 5% is 0.5 MiB, so the step is 2 MiB. A total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }
}
