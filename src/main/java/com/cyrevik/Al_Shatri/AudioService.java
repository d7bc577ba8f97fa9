/*
 * Owns one MediaPlayer and the current Playlist and turns command intents into playback. Each
 * play(index) releases the old player, builds a new one and picks its source: an asset descriptor,
 * a downloaded file, or the uri to stream. It then prepares asynchronously; onPrepared starts the
 * track, onCompletion advances and onError stops with a message. A PLAY for a playlist the service
 * doesn't hold is parked until notifyPlaylistLoaded or notifyPlaylistExpanded hands the playlist
 * over on the main thread. Every state change goes through setState, which copies the state into
 * the playlist and broadcasts it.
 */
package com.cyrevik.Al_Shatri;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets of the app, urls (from the
 * downloaded copy when the audio cache holds one, else streamed) and live streams. Commands come
 * as intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); every change is told through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Playing and Paused imply a prepared
     * player, and Stopped means none.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.cyrevik.Al_Shatri.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyrevik.Al_Shatri.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyrevik.Al_Shatri.audio.action.STOP";
    private static final String ACTION_NEXT = "com.cyrevik.Al_Shatri.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.cyrevik.Al_Shatri.audio.action.PREVIOUS";

    /** The live service, so the playlist manager's worker thread can hand playlists over. */
    private static volatile AudioService instance;

    /** Milliseconds to start the next prepared track at; back to 0 once used. */
    public int startPosition = 0;

    /**
     * Bound to the main looper, where onStartCommand also runs, so playlist handovers from a
     * worker thread touch the service's fields on that one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no track is loaded, and released and replaced on every play.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only while a url plays without a downloaded copy; releasePlayer resets it.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Echoed in every state broadcast, and kept from the last command that carried it.
     */
    private int playerType;

    /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * The track requested together with the pending playlist; -1 or an invalid value means the
     * playlist's current index.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The static is cleared only if it still points to this object, so a newer instance
        // already registered is kept.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or a missing action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service just to deliver a null intent.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Defaults to the previous value, so a command without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra("com.cyrevik.Al_Shatri.extra.PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored unless playing, so during Preparing it has no effect and onPrepared
            // still starts the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                // When next gives -1, NEXT does nothing and the current track carries on.
                if (index != -1) {
                    play(index);
                }
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
                else if (isPrepared()) {
                    seekTo(0);
                }
                else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // "com.cyrevik.Al_Shatri.audio.action.START" only keeps the service running.
        return START_NOT_STICKY;
    }

    /**
     * Plays the requested track. A playlist id the service doesn't hold, sent with a load intent,
     * is remembered and loaded first; the current track while paused resumes where it stopped.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_LOAD_INTENT");
        // The request is parked only when it has both an id and a load intent and the id differs
        // from the held playlist; otherwise it plays from the held playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.TITLE");
            if (title != null) {
                // The title is broadcast at once, while the playlist is still loading.
                sendNowPlayingText(title);
            }
            try {
                // Loading happens elsewhere; takePendingPlaylist resumes this request when the
                // playlist arrives.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will never lead to a handover, so the parked request is
                // dropped.
                pendingPlaylistId = null;
                sendError(getString(R.string.unable_to_load_playlist, title != null ? title : playlistId));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // For the same uri with a live player, a paused track resumes. While preparing or playing,
        // only the current index moves (the same uri at another position) and nothing restarts.
        if (player != null && AudioItem.isSameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state != PlaybackState.Stopped) {
                playlist.setCurrentIndex(index);
                return;
            }
        }
        play(index);
    }

    /** Starts preparing the playlist's track at index, replacing whatever the player held. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Kept before releasePlayer clears currentItem, so TRACK_CHANGED is sent only for a
        // different uri; replaying the same track sends none.
        AudioItem previousItem = currentItem;
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (!AudioItem.isSameTrack(item, previousItem)) {
            send(new Intent("com.cyrevik.Al_Shatri.broadcast.TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "audio" with uri "a.mp3"
                // opens "audio/a.mp3".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // By the MediaPlayer contract the caller may close the descriptor once
                    // setDataSource has returned.
                    afd.close();
                }
            } else {
                String path = getDownloadedPath(item);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.uri);
            }
            // State and text go out before prepareAsync; onPrepared later moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            sendNowPlayingText(getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    /** The full path of the item's downloaded copy, or null when there is none. */
    private String getDownloadedPath(AudioItem item) {
        // Only the map registered as audio_cache.dat is consulted, so with none registered, urls
        // always stream.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isDownloadable() && cacheMap != null && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            // The map may record a copy whose file is gone; in that case the url streams instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been released and replaced are ignored.
        if (mp != player) {
            return;
        }
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // startPosition applies to one prepare only: it is cleared either way, so later tracks
        // start at 0.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        // -1 from the playlist, or having no playlist, stops playback at the end of the track.
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Stops, then tells the track couldn't be played, so the message stays on the screen. */
    private void fail(AudioItem item) {
        stop();
        sendError(getString(R.string.unable_to_play, nameOf(item)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing currentItem means that after a stop, handlePlay's same-track check can't match
        // and getNowPlayingText returns "".
        currentItem = null;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so anyone holding it can see playback
            // state without the service.
            playlist.playbackState = newState;
        }
        Intent i = new Intent("com.cyrevik.Al_Shatri.broadcast.STATE_CHANGED");
        i.putExtra("com.cyrevik.Al_Shatri.extra.STATE", newState.name());
        i.putExtra("com.cyrevik.Al_Shatri.extra.PLAYER_TYPE", playerType);
        send(i);
    }

    private void sendNowPlayingText(String text) {
        Intent i = new Intent("com.cyrevik.Al_Shatri.broadcast.NOW_PLAYING_TEXT_CHANGED");
        i.putExtra("com.cyrevik.Al_Shatri.extra.NOW_PLAYING_TEXT", text);
        send(i);
    }

    private void sendError(String message) {
        Intent i = new Intent("com.cyrevik.Al_Shatri.broadcast.ERROR");
        i.putExtra("com.cyrevik.Al_Shatri.extra.ERROR_MESSAGE", message);
        send(i);
    }

    private void send(Intent i) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Called by the playlist manager (on its worker thread) once a playlist is loaded. */
    public static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist manager (on its worker thread) once a playlist is expanded. */
    public static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // The volatile field is read once into a local, so the null check and the post use the
        // same object.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(loaded);
                }
            });
        }
    }

    /** Takes the playlist a waiting PLAY asked for, and plays the requested track. */
    private void takePendingPlaylist(Playlist loaded) {
        // Playlists that no waiting PLAY asked for are ignored, including after the request was
        // dropped.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // A requested index that is invalid, such as -1, falls back to the playlist's current
            // index.
            play(loaded.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : loaded.getCurrentIndex());
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Whether handing a playlist over starts playing its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A null new playlist never counts as different, so clearing the playlist never triggers
        // autoplay.
        boolean isDifferentPlaylist = newPlaylist != null && !newPlaylist.isSameAs(playlist);
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (autoPlay && isDifferentPlaylist) {
            play(playlist.getCurrentIndex());
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared player: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Playing from the network rather than an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The item being played, null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title, or its uri when it has none; "" with no item. */
    public String getNowPlayingText() {
        return nameOf(currentItem);
    }

    private static String nameOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /** Milliseconds into the track, -1 when not prepared. */
    public int getCurrentPosition() {
        // player is read only when prepared, because Playing or Paused implies a live player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when not prepared or a live stream. */
    public int getDuration() {
        // currentItem is set whenever the player is prepared, because play assigns it before
        // entering Preparing.
        return isPrepared() && !currentItem.source.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
        // POSITION_CHANGED is broadcast even when nothing is prepared and the seek had no effect.
        Intent i = new Intent("com.cyrevik.Al_Shatri.broadcast.POSITION_CHANGED");
        i.putExtra("com.cyrevik.Al_Shatri.extra.SEEK_POSITION", position);
        send(i);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist, and setRepeatMode then changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
