/*
 * Each test drives the playlist manager service by calling onHandleIntent with intents built from
 * the ACTION and EXTRA prefixes, then reads the outcome from the latest recorded broadcast as its
 * action suffix plus any STATUS extra. A sample playlist is saved to p.json, and the file's first
 * eight bytes are then overwritten to set the save time that the age check reads. A local HTTP
 * server on port 8080 serves an M3U list, so expansion and cancellation do real network reads. The
 * playlist under test sits in the manager's static current playlist, which tests set before a
 * request and read after it. The last two tests start the activity instead and check which manager
 * intents it sends for each status kept in preferences, and how the refresh item shows progress.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/** Audio23562_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, and how the screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every intent or broadcast name is one of these prefixes plus a suffix such as LOAD or
     * PLAYLIST_SAVED, and last() strips BROADCAST back off.
     */
    static final String ACTION = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.";
    static final String BROADCAST = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.";
    static final String EXTRA = "com.cyrevik.Al_Shatri.PlaylistManager.extra.";
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Extra one\nextra1.mp3\nhttp://localhost:8080/extra2.mp3\n";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the load limit, and save times are moved by whole
     * multiples of it.
     */
    static final long DAY = 86400000L;

    /**
     * p.json lives in this application's files directory and is reached through getFileStreamPath
     * and openFileOutput.
     */
    Application app = RuntimeEnvironment.getApplication();
    Audio23562_PlaylistManager manager;
    List<Intent> broadcasts;

    @Before
    public void start() {
        // Tests call onHandleIntent on this instance themselves, so each request is handled on the
        // calling thread before the next line runs.
        manager = Robolectric.buildService(Audio23562_PlaylistManager.class).create().get();
        // Collects broadcasts with these five actions in the order they arrive; last() reads the
        // end of the list, and the expand test also reads index 0.
        broadcasts = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    Intent intent(String action, String filename) {
        // An explicit intent to the manager. A null filename is still put, as an extra whose value
        // is null.
        Intent intent = new Intent(ACTION + action, null, app, Audio23562_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    Intent load(long maxAge) {
        // The load test shows that a file older than this limit, or dated in the future, is
        // refused as STALE.
        return intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    Intent expand() {
        // SAVE_AFTER_EXPANDING makes a successful expansion end in PLAYLIST_SAVED. The four
        // resource ids name parallel arrays of files, titles, descriptions and track types.
        return intent("EXPAND", "p.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23562_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23562_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23562_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23562_track_types);
    }

    /** The last broadcast's action name and status, once the main looper has delivered it. */
    String last() {
        Host.idle();
        // Throws if nothing was recorded, so every check on last() also checks that some broadcast
        // arrived.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // For example, action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE", while a broadcast with no STATUS gives only its suffix,
        // such as "PLAYLIST_SAVED".
        return intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : "");
    }

    void saveSample() {
        Playlist.Builder builder = new Playlist.Builder("list", "List");
        // Mixed asset and url types, an empty description, non-default shuffle and repeat modes, a
        // folder and a current index are all set so the round-trip test can check that each one
        // survives p.json.
        builder.setTracks(new String[]{"a.wav", "http://localhost:8080/b.mp3", "c.wav"}, new String[]{"A", "B", "C"},
            new String[]{"first", "", "third"}, new String[]{"asset", "url", "asset"});
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.folder = "audio";
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        // SAVE carries no playlist in its intent; it writes whatever is in the manager's static
        // current playlist.
        Audio23562_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(intent("SAVE", "p.json"));
        assertEquals("PLAYLIST_SAVED", last());
    }

    void setSavedTime(long millis) throws Exception {
        // Mode "rw" opens the file without truncating it, so writeLong replaces only the first
        // eight bytes with a big-endian long. The age tests show these bytes are the save time
        // that LOAD compares with now.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("p.json"), "rw")) {
            file.writeLong(millis);
        }
    }

    @Test
    public void saveThenLoadGivesBackAnEqualPlaylist() throws Exception {
        saveSample();
        Playlist saved = Audio23562_PlaylistManager.getCurrentPlaylist();
        // Clearing the static playlist means the one read after LOAD can only have come from the
        // file.
        Audio23562_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(DAY));
        assertEquals("PLAYLIST_LOADED", last());
        // readStatus reads the status the screen acts on; a successful load leaves FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio23562_PlaylistManager.readStatus(app));
        Playlist loaded = Audio23562_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("list", loaded.id);
        assertEquals("List", loaded.name);
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadRefusesStaleFutureMissingAndUnreadableFiles() throws Exception {
        // There is no p.json yet, so the result is NOT_FOUND.
        manager.onHandleIntent(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

        saveSample();
        // Two days old against a one-day limit gives STALE.
        setSavedTime(System.currentTimeMillis() - 2 * DAY);
        manager.onHandleIntent(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // createLoadIntent sets no MAX_AGE extra, yet it loads the same two-day-old file, so that
        // intent applies no limit or one longer than two days.
        manager.onHandleIntent(Audio23562_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals("PLAYLIST_LOADED", last());
        // A save time one day ahead is refused as STALE too, so future dates fail the check as
        // well as old ones.
        setSavedTime(System.currentTimeMillis() + DAY);
        manager.onHandleIntent(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        // Mode 0 (MODE_PRIVATE) replaces the contents. The file is then found but is not a
        // playlist, which gives ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = app.openFileOutput("p.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        manager.onHandleIntent(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        // An empty filename gives a general ERROR broadcast, not PLAYLIST_NOT_LOADED.
        manager.onHandleIntent(intent("LOAD", ""));
        assertEquals("ERROR ERROR_LOADING", last());
    }

    @Test
    public void expandReplacesPlaylistLinksByTheirTracksTellsTheServiceAndSaves() throws Exception {
        // Because the playlist starts empty, every track after expansion comes from the resource
        // arrays and the served M3U.
        Playlist empty = new Playlist.Builder("list", "List").build();
        Audio23562_PlaylistManager.setCurrentPlaylist(empty);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction()).putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_ID", "list")
            .putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, new Intent(app, Audio23562_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The server closes when the try block ends, so /more.m3u is fetched while EXPAND runs
        // inside it.
        try (LocalServer server = new LocalServer(8080).serve("/more.m3u", "audio/x-mpegurl", M3U)) {
            manager.onHandleIntent(expand());
        }
        Host.idle();
        // EXPANDED arrives first and SAVED last.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(BROADCAST.length()));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = Audio23562_PlaylistManager.getCurrentPlaylist();
        // The last two titles come from the served M3U: the titled entry by its #EXTINF title, and
        // the untitled one by its URL.
        assertEquals(List.of("Track 1", "Track 2", "Track 3", "Live stream", "Extra one", "http://localhost:8080/extra2.mp3"),
            Audio23562LaunchTest.titles(expanded));
        assertEquals("http://localhost:8080/extra1.mp3", expanded.getItemUri(4));
        assertTrue(app.getFileStreamPath("p.json").exists());
        assertTrue(empty.isSameAs(service.getPlaylist()));

        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        Audio23562_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(expand());
        assertEquals("ERROR ERROR_EXPANDING", last());
    }

    @Test
    public void playlistLinksInEitherFormatAreReadAndUnreadableOnesLeftOut() throws Exception {
        // The PLS entry 1 has a title and an absolute URL; entry 2 has only a relative path.
        String pls = "[playlist]\nFile1=http://localhost:8080/one.mp3\nTitle1=One\nFile2=two.mp3\nNumberOfEntries=2\n";
        Playlist.Builder builder = new Playlist.Builder("x", "x");
        // Only /a.pls is served, so gone.m3u fails; the expected titles show it is dropped while
        // the other rows stay.
        try (LocalServer server = new LocalServer(8080).serve("/a.pls", "audio/x-scpls", pls)) {
            builder.addTracks(new String[]{"http://localhost:8080/a.pls", "http://localhost:8080/gone.m3u", "c.wav"},
                new String[]{"", "", "C"}, new String[]{"", "", ""}, new String[]{"playlist", "playlist", "asset"});
        }
        assertEquals(List.of("One", "http://localhost:8080/two.mp3", "C"), Audio23562LaunchTest.titles(builder.build()));
        // A link that fails does not mark the builder cancelled.
        assertFalse(builder.isCancelled());
    }

    @Test
    public void saveWithoutAPlaylistOrAFilenameFails() {
        Audio23562_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("SAVE", "p.json"));
        // No current playlist gives ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", last());
        Audio23562_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("x", "x").build());
        // A null filename fails the same way even with a playlist, and neither attempt creates
        // p.json.
        manager.onHandleIntent(intent("SAVE", null));
        assertEquals("ERROR ERROR_SAVING", last());
        assertFalse(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void cancelStopsAnExpansionUnderWayOrALoad() throws Exception {
        Audio23562_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("list", "List").build());
        try (LocalServer server = new LocalServer(8080).serve("/more.m3u", "audio/x-mpegurl", M3U)) {
            server.heldPath = "/more.m3u";
            // EXPAND runs on its own thread because onHandleIntent returns only when the expansion
            // ends.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand()));
            worker.start();
            // Waits until the request for heldPath reaches the server, so CANCEL lands while the
            // expansion is mid-fetch; released then lets the fetch go on.
            assertTrue(server.arrived.await(10, java.util.concurrent.TimeUnit.SECONDS));
            // CANCEL goes through onStartCommand rather than onHandleIntent, so it reaches the
            // manager while the worker is still inside EXPAND.
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            server.released.countDown();
            // The ten-second bound stops a stuck expansion from hanging the test.
            worker.join(10000);
        }
        assertEquals("ERROR CANCELLED_EXPANDING", last());

        Audio23562_PlaylistManager other = Robolectric.buildService(Audio23562_PlaylistManager.class).create().get();
        // A fresh manager gets CANCEL before any work; the next LOAD still reports
        // CANCELLED_LOADING, so a cancel sent while idle applies to the following request.
        other.onStartCommand(intent("CANCEL", null), 0, 1);
        other.onHandleIntent(Audio23562_PlaylistManager.createLoadIntent(app, "p.json"));
        assertEquals("ERROR CANCELLED_LOADING", last());
    }

    void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the activity built next reads this status.
        app.getSharedPreferences("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void theScreenHonoursTheStatusKeptInPreferences() {
        setStatus(PlaylistStatus.EXPANDING);
        Host host = new Host();
        ActivityController<Audio23562> controller = Robolectric.buildActivity(Audio23562.class).setup();
        controller.pause().stop();
        // While EXPANDING, neither starting nor stopping the screen sends the manager anything.
        assertNull(host.nextFor(Audio23562_PlaylistManager.class));

        setStatus(PlaylistStatus.EXPANDED);
        controller.restart();
        // While EXPANDED, restarting sends EXPAND and stopping sends SAVE.
        assertEquals(ACTION + "EXPAND", host.nextFor(Audio23562_PlaylistManager.class).getAction());
        controller.stop();
        assertEquals(ACTION + "SAVE", host.nextFor(Audio23562_PlaylistManager.class).getAction());
        setStatus(PlaylistStatus.SAVED);
        controller.restart();
        Intent load = host.nextFor(Audio23562_PlaylistManager.class);
        assertEquals(ACTION + "LOAD", load.getAction());
        // While SAVED, restarting sends LOAD with a one-day age limit.
        assertEquals(DAY, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
    }

    @Test
    public void refreshShowsProgressUntilTheNewTracksArrive() throws Exception {
        Host host = new Host();
        Audio23562 activity = Robolectric.buildActivity(Audio23562.class).setup().get();
        host.run();
        try (LocalServer server = new LocalServer(8080).serve("/more.m3u", "audio/x-mpegurl", M3U)) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            // While the refresh is pending, the menu item shows a ProgressBar in place of its
            // icon.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            host.run();
            // Once the new tracks arrive, the action view is cleared.
            assertNull(refresh.getActionView());
        }
        // Six rows, the same six tracks the expand test expects.
        assertEquals(6, ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItemCount());
    }
}
