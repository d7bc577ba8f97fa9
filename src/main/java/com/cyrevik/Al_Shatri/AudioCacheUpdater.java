/*
 * Finds the map for a given cache file: the registered one, else the one loaded from disk, else a
 * new empty map. It sets one key to downloaded at a path, saves the map and registers it, all on a
 * worker thread. Like AudioCacheSaver it runs in the foreground, using that class's helper with
 * its own notification id.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks one key downloaded in a cache file other than the current one (a download that finished
 * after the cache was switched), then answers with SAVED (the request's extras) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped with no broadcast.
        if (!"com.cyrevik.Al_Shatri.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.KEY");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file starts a fresh empty map, while any other load failure reaches
                // the outer catch and answers ERROR.
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath keeps only the name part of PATH; a null PATH makes the File constructor
            // throw, which answers ERROR.
            map.setPath(key, intent.getStringExtra("com.cyrevik.Al_Shatri.extra.PATH"));
            map.setMerged(key, true);
            // The status is set after the path and flag, so a listener told of DOWNLOADED already
            // sees the file name and the downloaded flag.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The map is saved before it is registered, so a failed save leaves the registry
            // unchanged.
            map.save(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            broadcast.setAction("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.SAVED");
            // All request extras are copied back, including KEY, PATH and AUDIO_CACHE_FILENAME.
            broadcast.putExtras(intent.getExtras());
        } catch (Exception e) {
            e.printStackTrace();
            broadcast.setAction("com.cyrevik.Al_Shatri.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.cyrevik.Al_Shatri.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
