/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named private cache
 * file into a map, hands that map to AudioCacheService and reports the outcome as a local
 * broadcast.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file, registers its map under the file's name with AudioCacheService and answers
 * with LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
        String action;
        try {
            // Registration happens only after a complete, successful load, so a failed read
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            action = "com.cyrevik.Al_Shatri.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed from the request, false when absent; this service
        // doesn't act on it.
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
