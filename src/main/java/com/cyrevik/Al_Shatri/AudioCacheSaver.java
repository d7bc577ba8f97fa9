/*
 * Saves a cache map that AudioCacheService holds to its private file on a worker thread and
 * reports SAVED or ERROR by local broadcast. The service stays in the foreground for its whole
 * lifetime. AudioCacheUpdater also uses startForeground, with its own notification id.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file and answers with SAVED or ERROR. Started
 * as a foreground service, so it shows a small notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts service in the foreground with a quiet notification on AudioCacheService's channel. */
    @SuppressWarnings("deprecation")
    static void startForeground(Service service, int id) {
        // From Android O a notification must name a channel, and the channel id given here must
        // already exist for it to show; older versions take no channel.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? new Notification.Builder(service, "audio_cache") : new Notification.Builder(service);
        service.startForeground(id, builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command goes to the foreground before the intent is queued, so the service
        // is already in the foreground when work begins.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty; true removes the notification at
        // that point.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name with no registered map and a failed save both produce
        // ERROR.
        String action = "com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.cyrevik.Al_Shatri.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, so receivers match the answer to their request by name.
        broadcast.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
