/*
 * Drives the player through its screen under Robolectric: each test launches Audio23562, lets Host
 * deliver the services the launch starts, then acts through clicks, menu items or the seek bar and
 * asserts on both AudioService's state and the views. The helpers pair each action with host.run()
 * so started services are delivered before any assertion, and playRow also waits out the 100 ms
 * preparation. Time only passes through Host.idleFor, which advances the main looper and with it
 * the player callbacks and progress updates.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player's jobs from the screen. ShadowMediaPlayer stands in for the decoder: every source is
 * a minute long and prepares in 100 ms, but for the url track where a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    static final String URL_TRACK = "http://localhost:8080/003.mp3";

    Host host;
    ActivityController<Audio23562> controller;
    Audio23562 activity;
    AudioService service;
    /**
     * The provider reads this each time it is asked, so a test can set it after launch.
     */
    boolean urlTrackBroken;

    @Before
    public void launch() {
        // Installed before the activity is built so every player created afterwards uses it; the
        // url track gets no media info only while urlTrackBroken is true.
        ShadowMediaPlayer.setMediaInfoProvider(source -> urlTrackBroken && source.equals(DataSource.toDataSource(URL_TRACK))
            ? null : new ShadowMediaPlayer.MediaInfo(60000, 100));
        // Host is built first so its bind stubs are registered before the activity starts.
        host = new Host();
        controller = Robolectric.buildActivity(Audio23562.class).setup();
        activity = controller.get();
        // Delivers the services the launch started, and what those start in turn, before any test
        // acts.
        host.run();
        // The same instance Host hands to bindService and delivers started intents to.
        service = host.audioService;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Positions count from zero, so playRow(1) plays the row titled Track 2; the 100 ms wait lets
     * the shadow player finish preparing.
     */
    void playRow(int position) {
        Host.row(activity, position).performClick();
        host.run();
        Host.idleFor(100);
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Exactly one of the two buttons is shown: VISIBLE for the current state, GONE for the other.
     */
    void assertPlaying(boolean playing) {
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() {
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Track 2", service.getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
        assertPlaying(true);
        // Both come from the 60000 ms duration, which formats as 1:00.
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        // After 2000 ms of progress updates the current time reads 0:02.
        Host.idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(service.getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItStopped() {
        playRow(0);
        Host.idleFor(3000);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertPlaying(false);
        // Position at the pause; resuming must come back within 50 ms of it.
        int position = service.getCurrentPosition();
        // The paused time blinks: hidden after 500 ms, shown again after another 500.
        Host.idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        Host.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition(), 50);
        assertPlaying(true);
    }

    @Test
    public void nextAndPreviousGoToTheServiceWhilePlayingElseMoveTheList() {
        playRow(0);
        tap(R.id.next);
        Host.idleFor(100);
        assertEquals("Track 2", service.getCurrentItem().title);
        tap(R.id.prev);
        Host.idleFor(100);
        assertEquals("Track 1", service.getCurrentItem().title);

        // Once stopped, next only moves the list's current index to 1 and highlights that row with
        // a non-transparent color; the service stays stopped.
        menu(R.id.stop);
        tap(R.id.next);
        Host.idleFor(100);
        assertTrue(service.isStopped());
        assertTrue(service.getPlaylist().isCurrentIndex(1));
        assertTrue(((ColorDrawable) Host.row(activity, 1).getBackground()).getColor() != 0);
    }

    @Test
    public void nextWithNoPlaylistSaysSo() {
        // Built without host.run(), so the services its launch starts are not delivered before the
        // click, which the toast check relies on.
        Audio23562 waiting = Robolectric.buildActivity(Audio23562.class).setup().get();
        waiting.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenuResetsTheTimesAndBlanksTheTitle() {
        playRow(0);
        Host.idleFor(2000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertPlaying(false);
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackAndTheTime() {
        playRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms reads as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // Row 3 is the fourth entry; with the repeat mode as launched, the end of its minute
        // leaves the player stopped.
        playRow(3);
        Host.idleFor(60000);
        assertTrue(service.isStopped());

        // One tap makes the end of row 3 move on to the item titled Live stream; the extra 100 ms
        // covers that item's preparation.
        tap(R.id.indicator_repeat);
        playRow(3);
        Host.idleFor(60100);
        assertEquals("Live stream", service.getCurrentItem().title);

        // The second tap gives ALL_TRACKS, as the shuffle test shows, so the end of the last item
        // wraps to Track 1 and keeps playing.
        tap(R.id.indicator_repeat);
        Host.idleFor(60100);
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatModesReachTheServiceAndSurviveARestart() {
        playRow(0);
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The modes are read from the playlist a new screen loads, which shows they outlast the
        // destroyed one.
        controller.pause().stop().destroy();
        host.run();
        Robolectric.buildActivity(Audio23562.class).setup();
        host.run();
        Playlist reloaded = Audio23562_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, reloaded.repeatMode);
    }

    @Test
    public void shareTellsTheCurrentTrackOrWhatIsPlaying() {
        // Before any play the share names the first track alone; once the url track plays, its URL
        // follows the title.
        menu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        playRow(2);
        menu(R.id.share);
        assertEquals("Listening to Track 3 " + URL_TRACK, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsRowOrSaysThereIsNone() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Twelve extra entries make the list longer than the 800 px screen shows, so index 13
        // starts off screen.
        StringBuilder m3u = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            m3u.append("extra").append(i).append(".mp3\n");
        }
        // The server only has to live through refresh, whose started services host.run() delivers
        // before the block closes it.
        try (LocalServer server = new LocalServer(8080).serve("/more.m3u", "audio/x-mpegurl", m3u.toString())) {
            menu(R.id.refresh);
        }
        // Plays index 13 straight through the service, since its row is not on screen to tap.
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
            .putExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", 13));
        host.run();
        Host.idleFor(100);
        // Cleared so the final check sees only toasts shown by going to the current track.
        ShadowToast.reset();
        // row() lays the screen out first, so the list's visible positions are up to date.
        ListView list = (ListView) Host.row(activity, 0).getParent();
        assertTrue(list.getLastVisiblePosition() < 13);
        menu(R.id.goto_current_track);
        // Laid out again so the scroll just requested is applied before the visible range is
        // checked.
        Host.row(activity, 0);
        assertTrue(list.getFirstVisiblePosition() <= 13 && 13 <= list.getLastVisiblePosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheError() {
        urlTrackBroken = true;
        playRow(2);
        assertTrue(service.isStopped());
        // The title line shows the error in place of the track name.
        assertEquals("Unable to play Track 3", text(R.id.track_title));
    }

    @Test
    public void aRestartedScreenTakesOverThePlayingPlaylist() {
        playRow(1);
        // The same activity is stopped and restarted rather than recreated; it must pick up the
        // still playing service.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run();
        assertTrue(service.isPlaying());
        assertPlaying(true);
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() {
        // A fresh service with no playlist; the play intent carries the playlist id and a
        // PendingIntent that loads it.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(fresh.getPlayAction(), null, activity, AudioService.class);
        play.putExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", 1);
        play.putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_ID", Audio23562_PlaylistManager.getCurrentPlaylist().id);
        play.putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
            Audio23562_PlaylistManager.createLoadIntent(activity, "Audio23562_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        fresh.onStartCommand(play, 0, 1);
        // Nothing is prepared until host.run() delivers the started load and the 100 ms
        // preparation passes.
        assertFalse(fresh.isPrepared());
        host.run();
        Host.idleFor(100);
        assertTrue(fresh.isPlaying());
        assertEquals("Track 2", fresh.getCurrentItem().title);
    }
}
