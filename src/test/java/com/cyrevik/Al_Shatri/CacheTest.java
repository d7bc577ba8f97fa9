/*
 * Robolectric tests of the audio cache: AudioCacheService's record of tracks and their states,
 * FileDownloader runs, and the screen's context-menu entries that drive them. Before each test,
 * AsyncTasks are moved onto a paused executor, so background passes run only when run() drains it.
 * Host holds the service intents the code starts until the test delivers them. A LocalServer on
 * port 8080 answers requests, and with heldPath it keeps a request open until released, so a
 * cancel can arrive mid-download. Chosen broadcasts are recorded in arrival order and compared by
 * the last segment of their action.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Downloads, the audio cache and its services, from the screen's context menu and from intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The track of the third playlist row, which is why the menus below are opened on position 2.
     */
    static final String URL = "http://localhost:8080/003.mp3";
    static final String EXTRA = "com.cyrevik.Al_Shatri.extra.";
    static final byte[] AUDIO = new byte[3000];

    Application app = RuntimeEnvironment.getApplication();
    Host host;
    ActivityController<Audio23562> controller;
    Audio23562 activity;
    AudioCacheService cache;
    PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Collects these five broadcast actions in the order they are sent.
     */
    List<Intent> broadcasts = Host.record("com.cyrevik.Al_Shatri.AudioCache.broadcast.DELETED",
        "com.cyrevik.Al_Shatri.AudioCache.broadcast.ERROR", "com.cyrevik.Al_Shatri.FileDownloader.broadcast.CANCELLED",
        "com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADED", "com.cyrevik.Al_Shatri.FileDownloader.broadcast.DOWNLOADING");

    @Before
    public void launch() {
        // Background passes stay queued until tasks.runAll() is called.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 60000 ms duration and a 100 ms preparation delay, which is why
        // playback checks first idle for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        AUDIO[0] = 7;
        host = new Host();
        cache = host.cacheService;
    }

    void open() {
        controller = Robolectric.buildActivity(Audio23562.class).setup();
        activity = controller.get();
        run();
        // Drops the broadcasts of the launch itself, so actions() holds only what the test caused.
        broadcasts.clear();
    }

    /**
     * Host work runs before and after the background passes, because those passes can start
     * further intents.
     */
    void run() {
        host.run();
        tasks.runAll();
        host.run();
    }

    void choose(int position, String entry) {
        // Opens the row's context menu and picks the entry with that title.
        Host.choose(Host.contextMenu(activity, position), entry);
    }

    LocalServer server() throws Exception {
        // Answers with status 200, type audio/mpeg and the 3000 AUDIO bytes.
        return new LocalServer(8080).serve("/003.mp3", 200, "audio/mpeg", AUDIO);
    }

    List<String> actions() {
        // Pending broadcasts are delivered first; then "...FileDownloader.broadcast.DOWNLOADED"
        // becomes "DOWNLOADED".
        Host.idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }

    @Test
    public void theScreenSelectsTheSharedCacheAndMergesItsOwnOnce() throws Exception {
        // The shared file marks "a" as merged, and the screen's own file holds "b" as STOPPED.
        // After launch the shared file is current, holds both entries, and the own file is deleted
        // and marked not found, so it cannot be merged again.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setMerged("a", true);
        shared.save(app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("b", CacheItem.CacheState.STOPPED);
        own.save(app, "Audio23562_cache.dat");
        open();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isItemCached("a"));
        assertTrue(cache.containsItem("b"));
        assertFalse(app.getFileStreamPath("Audio23562_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(activity, "Audio23562_cache.dat"));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndSavesIt() throws Exception {
        open();
        try (LocalServer server = server()) {
            choose(2, "Download");
            // The row is QUEUED as soon as the entry is chosen, before the download intent is
            // delivered.
            assertEquals(CacheItem.CacheState.QUEUED, cache.cacheMap.getState(URL));
            host.deliver(host.next());
            // The downloader asked for any audio type.
            assertEquals("audio/*", server.lastAccept);
        }
        // Two main-looper tasks run before the progress notification is fetched.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Notification progress = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        run();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(URL));
        assertTrue(cache.isItemCached(URL));
        File file = new File(cache.getCachePath(URL));
        assertEquals(new File(cache.cacheMap.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The notification names the cached file and shows its progress in bytes, here 3000.
        assertEquals(file.getName(), shadowOf(progress).getContentText());
        assertEquals(AUDIO.length, shadowOf(progress).getProgress());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Refused and already cached requests leave the count alone, so the overwrite still saves.
        Intent download = new Intent("com.cyrevik.Al_Shatri.AudioCache.action.DOWNLOAD").setClass(activity, AudioCacheService.class);
        try (LocalServer server = new LocalServer(8080).serve("/003.mp3", 200, "audio/mpeg", new byte[2000])) {
            // A DOWNLOAD intent without a source url.
            host.deliver(download);
            assertTrue(cache.download(URL));
            // Removing the saved file means its reappearance can only come from the overwrite's
            // save.
            app.deleteFile("audio_cache.dat");
            // The overwrite fetches the 2000-byte body, so the file length drops from 3000 to
            // 2000.
            host.deliver(new Intent(download).putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "OVERWRITE", true));
            run();
        }
        assertEquals(2000, file.length());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Clearing the static cacheMaps makes the new service read the file from disk, proving the
        // record was saved.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectCache("audio_cache.dat", false);
        run();
        assertTrue(restarted.isItemCached(URL));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        open();
        try (LocalServer server = server()) {
            choose(2, "Download and play");
            run();
        }
        // 100 ms matches the media provider's preparation delay set in launch.
        Host.idleFor(100);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Track 3", host.audioService.getCurrentItem().title);
        // The track plays from the downloaded file rather than as a stream.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void cancellingAQueuedDownloadEndsItWhenItsTurnComes() throws Exception {
        open();
        String first = "http://localhost:8080/004.mp3";
        try (LocalServer server = server().serve("/004.mp3", 200, "audio/mpeg", AUDIO)) {
            // The server keeps the request for 004.mp3 open until released counts down.
            server.heldPath = "/004.mp3";
            cache.download(first);
            Intent download = host.next();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            // The downloader works on its own thread as an IntentService worker would, leaving
            // this thread free to queue and cancel.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            // Waits up to 10 seconds for the held request to reach the server.
            assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
            choose(2, "Download");
            // The second download is queued behind the held one and cancelled before its turn.
            Intent queued = host.next();
            choose(2, "Cancel download");
            Intent cancel = host.next();
            command(downloader, cancel);
            server.released.countDown();
            worker.join(10000);
            // The cancel and then the queued download are handled by hand in that order. The
            // expected broadcasts, DOWNLOADING and DOWNLOADED for 004.mp3 and then CANCELLED, show
            // the cancelled track never started.
            downloader.onHandleIntent(cancel);
            downloader.onHandleIntent(queued);
        }
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "CANCELLED"), actions());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(URL));
        assertFalse(new File(cache.getCachePath(URL)).exists());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        open();
        try (LocalServer server = server()) {
            server.heldPath = "/003.mp3";
            choose(2, "Download");
            Intent download = host.next();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
            Host.idle();
            // While the server holds the request, the row is DOWNLOADING.
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.cacheMap.getState(URL));

            choose(2, "Cancel download");
            command(downloader, host.next());
            server.released.countDown();
            worker.join(10000);
        }
        // The held download ends as CANCELLED with no DOWNLOADED, and its file is removed.
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), actions());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(URL));
        assertFalse(new File(cache.getCachePath(URL)).exists());
    }

    /**
     * Hands a command to a running IntentService as the system does. Its queue is paused first:
     * the system destroys a service that stopped itself before the queued copy would run.
     */
    static void command(IntentService service, Intent intent) {
        // mServiceLooper is IntentService's own looper; pausing it keeps the copy that
        // onStartCommand queues from running.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        open();
        try (LocalServer server = server()) {
            choose(2, "Download");
            run();
        }
        File file = new File(cache.getCachePath(URL));
        choose(2, "Delete download");
        run();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(URL));
        assertEquals(CacheItem.CacheState.READY, cache.cacheMap.getState(URL));
        // The third broadcast, after DOWNLOADING and DOWNLOADED, is DELETED.
        assertEquals("DELETED", actions().get(2));
    }

    @Test
    public void playbackEntriesActOnTheirRow() {
        open();
        AudioService player = host.audioService;
        choose(0, "Play");
        host.run();
        // Idling 100 ms lets preparation finish before isPlaying is checked.
        Host.idleFor(100);
        assertTrue(player.isPlaying());
        choose(0, "Pause");
        host.run();
        assertTrue(player.isPaused());
        choose(0, "Resume");
        host.run();
        assertTrue(player.isPlaying());
        // Playback runs for five seconds, so Reset position has a non-zero position to bring back
        // to 0, within 50 ms.
        Host.idleFor(5000);
        choose(0, "Reset position");
        assertEquals(0, player.getCurrentPosition(), 50);
        choose(0, "Stop");
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void badAnswersAndNoServerEndInErrorAndOfflineQueuesNothing() throws Exception {
        open();
        // Three failures in turn: an HTML answer, a 500 answer, and, once the server is closed, no
        // server at all. Each gives DOWNLOADING then ERROR.
        try (LocalServer server = new LocalServer(8080).serve("/003.mp3", "text/html", "<html></html>")) {
            choose(2, "Download");
            run();
            assertEquals(CacheItem.CacheState.ERROR, cache.cacheMap.getState(URL));
            server.serve("/003.mp3", 500, "audio/mpeg", AUDIO);
            choose(2, "Download");
            run();
        }
        choose(2, "Download");
        run();
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertEquals(CacheItem.CacheState.ERROR, cache.cacheMap.getState(URL));
        // The four playlist rows are still listed after the failures.
        assertEquals(4, ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItemCount());

        // With no active network, download returns false, records nothing and starts no intent.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(URL + "?again"));
        assertFalse(cache.containsItem(URL + "?again"));
        assertNull(host.next());
    }

    /**
     * Starts the screen in a fresh process whose cache file holds stale records, and runs each
     * pass as soon as it starts, as on a device. Returns the urls sent to download again.
     */
    List<String> launchWithStaleRecords() throws Exception {
        // Stale records: a merged entry for another server, a track saved as PLAYING, and one
        // QUEUED download.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setMerged("http://localhost:8000/", true);
        saved.setStatus("001.wav", CacheItem.CacheState.PLAYING);
        saved.setStatus("http://localhost:8080/extra.mp3", CacheItem.CacheState.QUEUED);
        saved.save(app, "audio_cache.dat");
        host = new Host();
        cache = host.cacheService;
        controller = Robolectric.buildActivity(Audio23562.class).setup();
        activity = controller.get();
        List<String> resent = new ArrayList<>();
        // Takes each started intent in turn and then drains the background passes. FileDownloader
        // intents are only recorded, and the rest are delivered and the main looper idled. The
        // loop ends when no intent is waiting.
        for (Intent intent; (intent = host.next()) != null; tasks.runAll()) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                resent.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            } else {
                host.deliver(intent);
                Host.idle();
            }
        }
        // The merged record is gone, and the PLAYING track was reset to STOPPED.
        assertFalse(cache.isItemCached("http://localhost:8000/"));
        assertEquals(CacheItem.CacheState.STOPPED, cache.cacheMap.getState("001.wav"));
        return resent;
    }

    @Test
    public void theRefreshPassRunsOnceTheCacheLoadsAndOnceAPlaylistArrives() throws Exception {
        // The served more.m3u lists extra.mp3, so the expanded playlist holds the track that was
        // queued.
        try (LocalServer server = new LocalServer(8080).serve("/more.m3u", "audio/x-mpegurl", "extra.mp3\n")) {
            // The cache loads first, then the expanded playlist brings the extra track.
            assertEquals(List.of("http://localhost:8080/extra.mp3"), launchWithStaleRecords());
        }
        controller.pause().stop().destroy();
        // The Host's cache service is destroyed by hand, so the second launch starts from the
        // saved file; one resend is expected again, not two.
        host.cacheService.onDestroy();
        host.run();
        // The saved playlist arrives first, then the cache loads.
        assertEquals(List.of("http://localhost:8080/extra.mp3"), launchWithStaleRecords());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenThereAndStillPlays() throws Exception {
        open();
        // The pending intent plays row index 2 once the download finishes.
        Intent play = new Intent(host.audioService.getPlayAction(), null, activity, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2);
        cache.downloadAudio(URL, false, true, PendingIntent.getService(activity, 5, play, PendingIntent.FLAG_IMMUTABLE));
        // The current cache changes to other.dat before the download runs; the track still lands
        // in audio_cache.dat and still plays.
        cache.selectCache("other.dat", false);
        try (LocalServer server = server()) {
            run();
        }
        assertFalse(cache.containsItem(URL));
        assertTrue(AudioCacheMap.load(activity, "audio_cache.dat").isCached(URL));
        Host.idleFor(100);
        assertEquals("Track 3", host.audioService.getCurrentItem().title);
    }

    @Test
    public void theServiceTakesItsIntentsFromAnyCaller() throws Exception {
        open();
        Intent save = new Intent("com.cyrevik.Al_Shatri.AudioCache.action.SAVE_CACHE").setClass(activity, AudioCacheService.class);
        host.deliver(save);
        run();
        // With nothing changed since the save, ONLY_IF_CHANGED starts no intent.
        Intent onlyIfChanged = new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.deliver(onlyIfChanged);
        assertNull(host.next());
        // A change in the same millisecond as the save counts as saved, so the clock moves on first.
        Thread.sleep(2);
        cache.setItemStatus("001.wav", CacheItem.CacheState.STOPPED);
        host.deliver(onlyIfChanged);
        // After a change, the same request starts AudioCacheSaver.
        assertEquals(AudioCacheSaver.class.getName(), host.next().getComponent().getClassName());

        host.deliver(new Intent("com.cyrevik.Al_Shatri.AudioCache.action.LOAD_CACHE").setClass(activity, AudioCacheService.class));
        assertEquals(AudioCacheLoader.class.getName(), host.next().getComponent().getClassName());
    }

    @Test
    public void theDownloaderKeepsOrNamesFilesAndIgnoresOlderCancels() throws Exception {
        File dir = new File(app.getCacheDir(), "d");
        dir.mkdirs();
        File existing = new File(dir, "kept.mp3");
        Files.write(existing.toPath(), new byte[]{1});
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        try (LocalServer server = server()) {
            // The target file exists and OVERWRITE is false, so it keeps its single byte; the
            // first broadcast is DOWNLOADED with no DOWNLOADING.
            downloader.onHandleIntent(new Intent().putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TO_PATH", existing.getPath())
                .putExtra(EXTRA + "OVERWRITE", false));
            assertEquals(1, existing.length());
            // A directory target takes the url's file name, giving dir/003.mp3 with the 3000
            // bytes.
            downloader.onHandleIntent(new Intent().putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TO_PATH", dir.getPath())
                .putExtra(EXTRA + "TIMESTAMP", 2000L));
        }
        assertEquals(AUDIO.length, new File(dir, "003.mp3").length());
        // A cancel stamped 1000 is older than the download's 2000, so no CANCELLED is broadcast.
        command(downloader, new Intent("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TIMESTAMP", 1000L));
        assertEquals(List.of("DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), actions());
        // Stamped 3000, newer than the download, this cancel produces the fourth broadcast,
        // CANCELLED; it is started without pausing the queue.
        downloader.onStartCommand(new Intent("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TIMESTAMP", 3000L), 0, 3);
        assertEquals("CANCELLED", actions().get(3));
        // a cancel with no extras stops whatever is running and names it
        command(downloader, new Intent("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL"));
        Host.idle();
        // The fifth broadcast names URL, the download the bare cancel applied to.
        assertEquals(URL, broadcasts.get(4).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void onlyTheLastFinishedDownloadSavesAndLeavesTheForeground() throws Exception {
        open();
        try (LocalServer server = server().serve("/004.mp3", 200, "audio/mpeg", AUDIO)) {
            cache.download(URL);
            cache.download("http://localhost:8080/004.mp3");
            host.deliver(host.next());
            Intent second = host.next();
            assertEquals(FileDownloader.class.getName(), second.getComponent().getClassName());
            // The second download is still waiting, so the service stays in the foreground.
            assertFalse(shadowOf(cache).isForegroundStopped());
            host.deliver(second);
            host.run();
        }
        // Only after the second download finishes does the service leave the foreground, and the
        // saved file records 004.mp3.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.load(activity, "audio_cache.dat").isCached("http://localhost:8080/004.mp3"));
    }
}
