/*
 * Keeps the state of cached audio files in an AudioCacheMap and coordinates the helper services
 * that fill it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * a cache file, and AudioCacheUpdater records downloads made on behalf of a cache file that is no
 * longer current. Requests arrive as start commands or as direct calls through the binder. Results
 * come back as local broadcasts to four inner receivers, which update the map and re-send them as
 * AudioCache broadcasts. The receivers share several fields: currentFilename, the loading and
 * saving file names, the pending-download set and counter, and two change timestamps. onCreate
 * must run before anything broadcasts, because it sets broadcastManager. Each started download
 * raises activeDownloads and brings the service to the foreground. Each terminal event lowers the
 * counter, and at zero the service saves if needed and leaves the foreground.
 */
package com.cyrevik.Al_Shatri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Process-wide registry from a cache file name to its map, shared by every instance and by
     * static callers. It is created lazily on first registration, so it stays null until then,
     * which is why getCacheMap checks it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty path is ignored. A non-null map replaces any map already stored under the
     * path, and a null map removes the entry, because ConcurrentHashMap cannot store a null value.
     * For example, registerCacheMap("a.cache", null) forgets "a.cache".
     */
    public static void registerCacheMap(String path, AudioCacheMap cacheMap)
    {
        if((null != path) && (path.length() > 0))
        {
            if(null == cacheMaps)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(null != cacheMaps)
            {
                if(null != cacheMap)
                {
                    cacheMaps.put(path, cacheMap);
                }
                else
                {
                    cacheMaps.remove(path);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String path)
    {
        // Returns null for a null or empty path, before anything has been registered, or when
        // nothing is stored under the path.
        if((null != path) && (path.length() > 0) && (null != cacheMaps))
        {
            return cacheMaps.get(path);
        }
        return null;
    }

    /**
     * Receives the outcome from AudioCacheUpdater, which this service starts with SET_DOWNLOADED
     * when a finished download belongs to a cache file that is not the current one. The key is the
     * source URI, and if that URI still holds a slot in pendingDownloads, the slot and its counter
     * share are released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.KEY");
                if((null != key) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.PATH");
                    // The autoplay intent fires before any bookkeeping. A CanceledException is
                    // swallowed, so a dropped intent cannot stop the counter from being released
                    // below.
                    if(intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY_INTENT");
                        if(null != pendingIntent)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException x)
                            {
                            }
                        }
                    }
                    // Both branches send DOWNLOADED so listeners hear of the file. Only a key this
                    // service is still tracking gives back a slot of activeDownloads.
                    if(isDownloadPending(key))
                    {
                        if(null != pendingDownloads)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                            {
                                // The set is dropped when empty. isDownloadPending and
                                // addPendingDownload both accept null, and the next download
                                // recreates the set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero, so a stray extra terminal event cannot
                        // make it negative. With 2 active, the first release leaves 1 and the
                        // notification stays. The second release reaches 0, saves any unsaved
                        // change and removes the notification with stopForeground(true).
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.KEY");
                // A cancel from the updater releases the slot the same way, but listeners get no
                // broadcast.
                if((null != key) && (key.length() > 0) && isDownloadPending(key))
                {
                    if(null != pendingDownloads)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.KEY");
                // An updater error releases the slot exactly as a cancel does and sends nothing to
                // listeners.
                if((null != key) && (key.length() > 0) && isDownloadPending(key))
                {
                    if(null != pendingDownloads)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader progress and results. It handles an event only when its
     * AUDIO_CACHE_FILENAME equals currentFilename or its URI is already in the current map. Other
     * events are ignored, except that a DOWNLOADED event is forwarded to the updater further down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.AUDIO_CACHE_FILENAME");
            // downloadAudio stamps the request with currentFilename as it was at send time. If
            // selectCache has switched files since then, this is false, and the event counts only
            // if the URI exists in the map now in use.
            boolean isCurrentFile = (null != audioCacheFilename) && audioCacheFilename.equals(currentFilename);

            if("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                if((null != fromUri) && (fromUri.length() > 0) &&
                        ((isCurrentFile) || cacheMap.contains(fromUri)))
                {
                    String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TO_PATH");
                    // The URI is also added to pendingDownloads here. Because the set holds each
                    // URI once, a second add after downloadAudio changes nothing.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // This is a separate if, not an else-if, but the action cannot equal both constants,
            // so at most one of the two blocks runs.
            if("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                if((null != fromUri) && (fromUri.length() > 0) &&
                        ((isCurrentFile) || cacheMap.contains(fromUri))
                )
                {
                    String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TO_PATH");
                    // The item is marked merged before its status changes to DOWNLOADED.
                    cacheMap.setMerged(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

		            // This must be read before the URI is removed from pendingDownloads below.
		            // After that removal isDownloadPending is always false for this URI, and the
		            // download's counter share would never be released.
		            boolean updateNow = isCurrentFile || isDownloadPending(fromUri);
                    if(intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY_INTENT");
                        if(null != pendingIntent)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException x)
                            {
                            }
                        }
                    }

                    // The URI leaves the pending set whether or not it counted toward
                    // activeDownloads.
                    if(null != pendingDownloads)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, path);
                    if(updateNow)
                    {
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This runs for any DOWNLOADED event whose cache file is not the current one, even
                // when the check above did not match. With a non-empty file name, URI and path, it
                // hands the result to AudioCacheUpdater so that file's record can be set
                // downloaded.
                if(!isCurrentFile)
                {
                    String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TO_PATH");
                    if(null != audioCacheFilename)
                    {
                        if(!audioCacheFilename.isEmpty() && (null != fromUri) && !fromUri.isEmpty()
                                && (null != path) && !path.isEmpty())
                        {
                            Intent newIntent = new Intent("com.cyrevik.Al_Shatri.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(null != intent)
                            {
                                // All of the original extras are copied, AUTOPLAY and
                                // AUTOPLAY_INTENT among them, so the updater can pass them back to
                                // AudioCacheUpdaterReceiver. The three extras after this line then
                                // set the file name, key and path explicitly.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.cyrevik.Al_Shatri.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            newIntent.putExtra("com.cyrevik.Al_Shatri.extra.KEY", fromUri);
                            newIntent.putExtra("com.cyrevik.Al_Shatri.extra.PATH", path);
                            // Started as a foreground service. From Android O on, the platform
                            // requires the started service to call startForeground shortly after
                            // it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                if((null != fromUri) && (fromUri.length() > 0) &&
                        ((isCurrentFile) || cacheMap.contains(fromUri)))
                {
                    // Both extras default to 0 when the downloader leaves them out.
                    long currentBytes = intent.getLongExtra("com.cyrevik.Al_Shatri.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cyrevik.Al_Shatri.extra.TOTAL_BYTES", 0);
                    String shortName = "";
                    String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TO_PATH");
                    if(null != path)
                    {
                        // Keeps only the file name for the notification text.
                        // "/files/audio/track.mp3" becomes "track.mp3". A path with neither '/'
                        // nor '\' is shown whole, and a null path shows "".
                        int ndx = path.lastIndexOf('/');
                        if(ndx < 0) ndx = path.lastIndexOf('\\');
                        if(ndx >= 0)
                        {
                            shortName = path.substring(ndx + 1);
                        }
                        else
                        {
                            shortName = path;
                        }
                    }

                    // Both counts are narrowed to int, so they stay exact only below 2^31 bytes.
                    // The builder is the one shared instance, so the text set here stays until
                    // downloadAudio resets it to "".
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.cyrevik.Al_Shatri.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                if((null != fromUri) && (fromUri.length() > 0) &&
                        ((isCurrentFile) || cacheMap.contains(fromUri)))
                {
                    // The status becomes CANCELLED for any matching URI. The slot is released only
                    // when the event belongs to the current file or the URI is still pending.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if((isCurrentFile) || isDownloadPending(fromUri))
                    {
                        if(null != pendingDownloads)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
                if((null != fromUri) && (fromUri.length() > 0) &&
                        ((isCurrentFile) || cacheMap.contains(fromUri)))
                {
                    // A non-empty downloader message is sent in the FILE extra of the ERROR
                    // broadcast, whereas broadcastErrorMessage uses FILE for the key and
                    // ERROR_MESSAGE for the text. An empty or missing message falls back to
                    // broadcastError.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.ERROR_MESSAGE");
                    if((null != message) && (message.length() > 0))
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if((isCurrentFile) || isDownloadPending(fromUri))
                    {
                        if(null != pendingDownloads)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // handles results of the cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Set only after a background load has been merged into the current map. It decides
            // whether LOADED is re-sent.
            boolean merged = false;
            if("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                if((null != path) && (path.length() > 0))
                {
                    // With MERGE_AND_DELETE, another cache file is folded into the current one and
                    // then deleted. For example, with current "main.cache" holding map M and a
                    // background load of "old.cache" registered as L: L.mergeFrom(M) runs, L
                    // becomes cacheMap under "main.cache", "old.cache" is deleted and flagged not
                    // found, and its registry entry is removed.
                    if(intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE", false))
                    {
                        // A file is never merged into itself. Without a map registered under path,
                        // nothing is merged and no LOADED is sent.
                        if((path.length() > 0) && !path.equals(currentFilename))
                        {
                            AudioCacheMap loadedMap = getCacheMap(path);
                            if(null != loadedMap)
                            {
                                if(null != loadedMap)
                                {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusBroadcaster;
                                    if((loadedMap != cacheMap) && (null != cacheMap))
                                    {
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    // The merged map is registered under currentFilename, so later
                                    // saves and registry lookups for the current file find it.
                                    cacheMap = loadedMap;
                                    AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is ignored.
                                File file = getFileStreamPath(path);
                                if(file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean status)
                                        {
                                        }
                                    } ).execute(file.getAbsolutePath());
                                }

                                // Flags the file so isMarkedNotFound reports it from now on. The
                                // map is also dropped from the registry, so a later lookup cannot
                                // merge it a second time.
                                AudioCacheService.markNotFound(AudioCacheService.this, path);
                                if(null != cacheMaps)
                                {
                                    cacheMaps.remove(path);
                                }
                                merged = true;
                            }
                        }
                        if(merged)
                        {
                            // Moving lastChangeTime forward makes hasUnsavedChanges true, so the
                            // next saveIfChanged writes out the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    }
                    else
                    {
                        // A normal load is applied only when it is for the current file, and it
                        // merges the contents gathered before the load into the loaded map.
                        // loadingFilename is cleared only after selectCache, so if this load came
                        // through startLoader, any startLoader call inside selectCache sees the
                        // same name and does not start a second load.
                        if(path.equals(currentFilename))
                        {
                            selectCache(path, true); // only must select cache
                            if(path.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                // Only the file being loaded counts. A late cancel for any other name is ignored.
                if((null != path) && path.equals(loadingFilename))
                {
                    broadcastCancelled(path);
                    loadingFilename = "";
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                if(intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE", false))
                {
                    // mark and ignore when loading in background
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if((null != filename) && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                // Errors from background merge loads are dropped silently. For a foreground load
                // they are reported only when they match the file being loaded.
                if(!intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE", false) && (null != path) && path.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver outcomes. Each outcome for the file now being saved frees the save
     * slot, and if a load was queued behind the save, that load starts now.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                if((null != filename) && filename.equals(savingFilename))
                {
                    // lastSaveTime is set only on success. After a cancel or error,
                    // hasUnsavedChanges stays true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if((null != queuedFilename) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                if((null != filename) && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if((null != queuedFilename) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
                if((null != filename) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if((null != queuedFilename) && (queuedFilename.length() > 0))
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastChangeTime and lastSaveTime both start at 0, so nothing counts as unsaved until a status
     * change or merge moves lastChangeTime forward.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Empty until selectCache picks a file. downloadAudio sends it with each download, and the
     * receivers compare incoming events against it.
     */
    String currentFilename = "";
    private String queuedFilename = "";
    /**
     * savingFilename and loadingFilename are null until onCreate sets them to "". Each holds the
     * file whose save or load is in flight, which stops a second request for the same file from
     * starting.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Reads the "notfound_" + filename flag from the private preferences named after this class.
     * filename must not be null because its length is read directly. An empty name always reports
     * false.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean status = false;
        if(filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(null != prefs)
            {
                status = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return status;
    }

    /**
     * Sets the same flag that isMarkedNotFound reads. apply() writes in the background, and
     * nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if((null != filename) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(null != prefs)
            {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if(null != prefEdit)
                {
                    prefEdit.putBoolean("notfound_" + filename, true);
                    prefEdit.apply();
                }
            }
        }
    }

    /**
     * A change is unsaved when it is newer than the last successful save. For example, a change at
     * 1000 with the last save at 900 is unsaved, and a save that completes at 1200 clears it.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. startSaver ignores an empty name, so before any
     * selectCache nothing is written.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Source URIs whose downloads this service is tracking. The set is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    /**
     * Downloads started by downloadAudio and not yet released by a terminal event. The
     * notification leaves the foreground only when this returns to zero.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so every call changes the same builder. The "audio_cache" channel id
     * must match the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(null == notificationBuilder)
        {
            String channelId = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;

        }
        return notificationBuilder;
    }

    private void addPendingDownload(String path)
    {
        if(null == pendingDownloads)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Given to every map this service adopts. It turns a delete outcome into a DELETED broadcast,
     * or into an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String path, String fullpath, boolean ok)
        {
            if(ok)
            {
                broadcastDeleted(path, fullpath);
            }
            else
            {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fullpath));
            }
        }
    };

    /**
     * The starting map, registered under no file name. It may be replaced in onCreate, selectCache
     * or a merge.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener statusListener;

    // local broadcasts
    final void broadcastLoaded(String filename)
    {
        // Every broadcast here adds CATEGORY_DEFAULT. An intent filter matches only if it lists
        // every category of the intent, so receivers must include CATEGORY_DEFAULT, as the filters
        // in onCreate do.
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error with an empty FILE and no message, used when there is no detail to pass on.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this sends both the key the error concerns and a message to show.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must come first, because every receiver registration and broadcast below depends on
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionUtils.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, notifications need their channel to exist before they are
        // posted. Low importance and no lights, vibration or badge keep the download notice quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or equal to the EMPTY sentinel is replaced, so the receivers
        // always work on a map that can be changed.
        if((null == cacheMap) || cacheMap == AudioCacheMap.EMPTY)
        {
            // filename is set with select-cache
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attaching statusBroadcaster means status changes on this map reach listeners and mark
        // the cache as changed.
        cacheMap.statusListener = statusBroadcaster;

        if(null == downloaderReceiver)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.Al_Shatri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(null == saverReceiver)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFilename is cleared when the saver receiver is registered, so no stale
                // name blocks the first save.
                savingFilename = "";
            }
        }

        if(null == loaderReceiver)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFilename is cleared the same way, so the first startLoader call is not
                // refused.
                loadingFilename = "";
            }
        }

        if(null == updaterReceiver)
        {
            IntentFilter filter = new IntentFilter("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late broadcast changes state while the service
        // shuts down.
        if(null != downloaderReceiver)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(null != saverReceiver)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(null != loaderReceiver)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(null != updaterReceiver)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to happen before cacheMap is nulled, because startSaver refuses a null map.
        // startSaver registers the map under the file name, which keeps it in the static registry
        // after this instance lets go of it.
        saveIfChanged();

        // Detaching both listeners stops a map still held in the registry from calling back into
        // the destroyed service.
        if(null != cacheMap)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is read without a null check. Under START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();

        if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.START"))
        {
            // just wanted it to run in background
        }
        else if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If there is no current
            // file either, startSaver gets an empty name and does nothing.
            if(((null == filename) || (filename.length() == 0)) && (null != currentFilename) &&
                    (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasUnsavedChanges is true.
            if(!intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
            if(((null == filename) || (filename.length() == 0)) && (null != currentFilename) &&
                    (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }
            // startLoader ignores empty names and a file that is already loading.
            startLoader(filename);
        }
        else if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.SET_ITEM"))
        {
            // nothing to do for this action
        }
        else if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY_INTENT");
            downloadAudio(key, overwrite, autoplay, pendingIntent);
        }
        else if(action.equals("com.cyrevik.Al_Shatri.AudioCache.action.DELETE"))
        {
            // The boolean result of deleteCache is not used. The outcome reaches listeners as a
            // DELETED or ERROR broadcast.
            deleteCache(intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start command comes.
        return START_NOT_STICKY;
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String key, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", key);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * If no map is registered for filename, a fresh map is registered and a load is started to
     * fill it. If a map is registered, it is adopted, and with merge true the previous map's items
     * are merged into it. When merge is false, the previous map is left behind. currentFilename is
     * updated last in both cases.
     */
    final void selectCache(String filename, boolean merge)
    {
        AudioCacheMap registeredMap = getCacheMap(filename);
        if(null == registeredMap)
        {
            // start creating cache
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusBroadcaster;
            if(merge && (null != cacheMap) && (registeredMap != cacheMap))
            {
                registeredMap.mergeFrom(cacheMap);
            }
            cacheMap = registeredMap;
        }
        currentFilename = filename;
    }

    final void startLoader(String filename)
    {
        // A second request for the file already loading is dropped. For example, two calls with
        // "a.cache" start one load until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears
        // loadingFilename.
        if((null != filename) && (filename.length() > 0) && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
            loadingFilename = filename;
            // The loader starts with startService, while the saver below starts as a foreground
            // service.
            startService(intent);
            if(filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // The same file is never saved twice at once. A null map or an empty name also does
        // nothing.
        if((null != filename) && (filename.length() > 0) && (null != cacheMap) &&
                !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the service starts, because the
            // intent carries only the file name.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Every status change counts as an unsaved change, because it moves lastChangeTime forward
     * before anything else. It then sends STATUS_CHANGE with the enum constant name and the item
     * path, and forwards to statusListener.
     */
    private AudioCacheListener.StatusListener statusBroadcaster = new AudioCacheListener.StatusListener()
    {
        @Override
        public void onStatusChanged(String path, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.cyrevik.Al_Shatri.extra.STATUS", status.name());
            broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILE", path);
            broadcastManager.sendBroadcast(broadcast);
            if(null != statusListener)
            {
                statusListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * The binder-facing accessors below return false, "", an empty item or do nothing after
     * onDestroy has nulled cacheMap.
     */
    public final boolean containsItem(String path)
    {
        if(null != cacheMap)
        {
            return cacheMap.contains(path);
        }
        return false;
    }

    public final boolean isItemCached(String path)
    {
        if(null != cacheMap)
        {
            return cacheMap.isCached(path);
        }
        return false;
    }

    public final void setItemProgress(String path, int value)
    {
        if(null != cacheMap)
        {
            cacheMap.setProgress(path, value);
        }
    }

    public final void setItemStatus(String path, CacheItem.CacheState value)
    {
        if(null != cacheMap)
        {
            cacheMap.setStatus(path, value);
        }
    }

    public final void setItemMerged(String path, boolean value)
    {
        if(null != cacheMap)
        {
            cacheMap.setMerged(path, value);
        }
    }

    public final CacheItem getCacheItem(String path)
    {
        if(null != cacheMap)
        {
            return cacheMap.getItem(path);
        }
        // An empty item is returned, never null, so callers need no null check.
        return CacheItem.empty();
    }

    public final boolean deleteCache(final String path)
    {
        // Returns true once a cached item's deletion has been arranged, before the asynchronous
        // delete finishes. Returns false when offline, when the item is not cached, or when the
        // map or path is missing.
        if((null != cacheMap) && (null != path) && (path.length() > 0))
        {
            if(ConnectionUtils.isOnline())
            {
                if(cacheMap.isCached(path))
                {
                    final String fullPath = cacheMap.getPath(path);
                    if((null != fullPath) && (fullPath.length() > 0))
                    {
                        File file = new File(fullPath);
                        if(file.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onResult(boolean result)
                                {
                                    // On success, the item loses its merged flag and returns to
                                    // READY, so it can be downloaded again.
                                    if(result)
                                    {
                                        cacheMap.setMerged(path, false);
                                        cacheMap.setStatus(path, CacheItem.CacheState.READY);
                                        broadcastDeleted(path, fullPath);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fullPath));
                                    }
                                }
                            } ).execute(fullPath);
                        }
                        else
                        {
                            // If the file is already gone, the item is reset the same way right
                            // away, and no broadcast is sent.
                            cacheMap.setMerged(path, false);
                            cacheMap.setStatus(path, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCachePath(String path)
    {
        if(null != cacheMap)
        {
            return cacheMap.getPath(path);
        }
        return "";
    }

    public final boolean download(String path)
    {
        // Same as downloadAudio with no overwrite and no autoplay.
        return downloadAudio(path, false, false, null);
    }

    final boolean isDownloadPending(String path)
    {
        // False while the set is null or for a null path. The set is null whenever no download is
        // tracked.
        return (pendingDownloads != null) && (null != path) && pendingDownloads.contains(path);
    }

    public final boolean downloadAudio(String path, boolean overwrite, boolean playOnDownload,
                                 PendingIntent autoplayIntent)
    {
        // already being downloaded
        if(isDownloadPending(path))
        {
            // No second download starts, and activeDownloads is not raised again for a URI already
            // in flight.
            return true;
        }

        if((null != cacheMap) && (null != path) && (path.length() > 0))
        {
            // With overwrite true, the cache check is skipped. Otherwise a map entry counts only
            // if its file still exists, and a missing file is downloaded again.
            if(!overwrite && cacheMap.isCached(path))
            {
                String localPath = cacheMap.getPath(path);
                File file = new File(localPath); // not getFileStreamPath from context
                if(file.exists())
                {
                    // Answers from the cache: the item returns to READY and ALREADY_IN_CACHE is
                    // sent with the local path, without going online.
                    cacheMap.setStatus(path, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cyrevik.Al_Shatri.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", path);
                    broadcast.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            // Offline, nothing is queued and the method returns false. The item keeps its previous
            // status.
            if(ConnectionUtils.isOnline())
            {
                // The destination comes from createPath and is stored in the map first, so TO_PATH
                // and the later cache lookups use the same path.
                cacheMap.setStatus(path, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getCacheDirectory());
                cacheDir.mkdirs(); // create the directory before the download starts
                String filePath = cacheMap.createPath(path);
                cacheMap.setPath(path, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", path);
                intent.putExtra("com.cyrevik.Al_Shatri.extra.TO_PATH", cacheMap.getPath(path));
                intent.putExtra("com.cyrevik.Al_Shatri.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", playOnDownload);
                // Sends the current file name so the receivers can tell whether a result belongs
                // to the cache now in use.
                intent.putExtra("com.cyrevik.Al_Shatri.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.cyrevik.Al_Shatri.extra.TIMESTAMP", System.currentTimeMillis());
                if(null != autoplayIntent)
                {
                    intent.putExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.cyrevik.Al_Shatri.extra.OVERWRITE", overwrite);
                // mime types the downloader must reject
                ArrayList<String> blocked = new ArrayList<>();
                blocked.add("text/html");
                intent.putStringArrayListExtra("com.cyrevik.Al_Shatri.extra.UNACCEPTABLE_MIME_TYPES", blocked);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter goes up only for a download that starts, and the foreground
                // notification uses the same id that PROGRESS updates later replace in place
                // through notificationManager.notify.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URI is marked pending after the downloader has been started.
                addPendingDownload(path);
                return true;
            }
        }
        return false;
    }
}
