/*
 * Runs a screen that lists one audio playlist and controls its playback through a bound
 * AudioService, keeping a control strip (seek bar, time labels, title, play/pause, previous/next,
 * shuffle and repeat) in step with that service. Commands go out as intents started on the
 * service, and state comes back through local broadcasts; the four receivers and both service
 * bindings are set up in onStart and undone in onStop. A second binding to AudioCacheService
 * tracks downloads, and CacheRefreshTask reconciles its records with files on storage and with the
 * playing track before redrawing the list. An expandable playlist is loaded, expanded and saved by
 * Audio23562_PlaylistManager, whose broadcasts replace the local playlist and may pass it to the
 * service; any other playlist is built from four string arrays in resources. Shuffle and repeat
 * modes live in shared preferences, and getShuffleMode and getRepeatMode read them afresh on each
 * call.
 */
package com.cyrevik.Al_Shatri;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The three listener interfaces tie the views to this class: control buttons reach onClick, a
 * tapped playlist row reaches onItemClick, and a long-pressed row fills its menu in
 * onItemContextMenu, with the chosen entry handled in onContextItemSelected. refreshList passes
 * this activity three times to the PlaylistAdapter constructor.
 */
public class Audio23562 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate. Every receiver of this class is registered on it in onStart and removed in
     * onStop, so they hear only broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Null until the player connection delivers the service, and set back to null only in
     * onDestroy, so code throughout checks it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives and false in onServiceDisconnected or
     * onStop. serviceBinding is set when bindService is called and cleared only in onStop; it
     * stops onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to the player service. On connect it repaints the strip, decides which playlist
     * instance the service and this screen share, and then uses up any pending autoplay request,
     * because that request needs both a playlist and a service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service; get() may yield null, and the steps
            // below check audioService before touching it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            // Called before the playlist handoff, so the strip first shows whatever the service
            // already holds.
            updatePlayerUi();
            // A service already paused on this playlist starts the blinking time here, just as the
            // Paused broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }
            // Nothing is handed over without both a playlist and a service. A service playlist
            // that is neither empty nor the same as this one is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without starting it: startPosition 0 and
                // autoplay off. Example: on a first launch with nothing played yet, the service
                // receives this screen's playlist and stays idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack is reset to -1 whether or not the track played, and resumePending
                // is cleared with it, so a request fires at most once. Example: AutoPlayTrack 2
                // with a stopped service plays track 2; with a service already playing, nothing
                // starts and the request is dropped.
                if (autoPlayTrack >= 0) {
                    // As in refreshList, a track already playing is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons are redrawn once the service is known, from the modes stored in
            // preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheService and cacheBound mirror the player fields for AudioCacheService: set on connect,
     * with cacheBound cleared on disconnect or in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheStore;
    /**
     * On connect it makes "audio_cache.dat" the selected cache, queues the per-activity file
     * "Audio23562_cache.dat" for merging, and starts a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            final String currentAudioCacheFilename = "audio_cache.dat";
            if (currentAudioCacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    // Nothing is switched when "audio_cache.dat" is already the service's current
                    // file. A map held without a filename is replaced through selectCache with
                    // true. A map held under another name is first registered and saved under that
                    // name, then selectCache runs with false. With no map loaded at all, the outer
                    // else selects with false directly.
                    if (!currentAudioCacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache("audio_cache.dat", true);
                        }
                        else {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }
            final String currentAppIdCacheFilename = "Audio23562_cache.dat";
            if (currentAppIdCacheFilename.length() > 0) {
                // A file the service has marked as not found is not sent to the loader again, and
                // neither is one that is already the current file.
                if (!AudioCacheService.isMarkedNotFound(cacheService, currentAppIdCacheFilename)) {
                    if (!currentAppIdCacheFilename.equals(cacheService.currentFilename)) {
                        // The loader is started from the cache service's context with the filename
                        // and a merge-and-delete flag. It runs on its own, and this method does
                        // not wait for it.
                        Intent i = new Intent(cacheService, AudioCacheLoader.class);
                        i.putExtra("com.cyrevik.Al_Shatri.extra.FILENAME", currentAppIdCacheFilename);
                        i.putExtra("com.cyrevik.Al_Shatri.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(i);
                    }
                }
            }
            // The pass starts at once with whatever the cache holds now; when a load finishes, the
            // LOADED broadcast reaches AudioCacheServiceReceiver and starts another pass.
            refreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // With cacheBound false, refreshList stops starting cache passes until the next bind.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * The playlist shown in the list. It is null until built in onCreate or delivered by
     * Audio23562_PlaylistManager, and may be swapped for the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Whether the playlist goes through Audio23562_PlaylistManager. Saved with the instance state,
     * it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 once both playlist and service are ready; cleared in onCreate and after
     * each attempt.
     */
    private boolean resumePending;

    /**
     * Contents of the track info dialog, saved with the instance state so the dialog can be filled
     * again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * trackInfoItem is non-null while a lookup is pending, and infoTask is the running lookup;
     * both are cleared when it finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    /**
     * Saved and restored with the instance state. A live stream whose URL equals it skips the
     * network lookup, and its dialog then shows only the title and description.
     */
    volatile String lastBadUrl;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, which lets
     * onStart and onStop pair registration with removal.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Root of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState for its fields and scroll position.
     */
    private View trackInfoView;
    private boolean retaining;
    /**
     * refreshNeeded keeps the refresh item in the options menu. startProgressWhenReady records a
     * request from updateRefreshItem that arrived before the menu item existed;
     * onCreateOptionsMenu carries it out. Both survive recreation through the instance state.
     */
    private boolean refreshNeeded;
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has no refresh item, in which case updateRefreshItem only sets the
     * pending flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * Position of this class in R.array.activity_000_classes, used as the title index when
     * sharing; -1 when absent.
     */
    int activityIndex = -1;

    /**
     * A "set as" request in flight: the request code and playlist row kept across the
     * write-settings screen and the storage permission prompt. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton, pauseButton;
    /**
     * Views are looked up lazily and cached. seekBar and trackTitleView are set to null in onStop,
     * and trackTitleView also in playTrack, so the next lookup finds the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even without a view. It is saved with the state and
     * compared to the no_track string to decide whether a title may be replaced.
     */
    private String statusText;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Until applyThemeColors runs, both colours are white with reduced alpha: 0xFFFFFFFF -
     * 0x20000000 = 0xDFFFFFFF, white at alpha 223 of 255.
     */
    private int primaryColor = Color.WHITE - 0x20000000;
    private int secondaryColor = Color.WHITE - 0x20000000;

    /**
     * The first four flags are checked both when the row context menu is built and again when its
     * entry is handled; shareOptionEnabled decides the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Toggled by the blinker to flash the current time while paused
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there; it is used to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * The list view and its layout manager, set up in onCreate; the manager also supplies the
     * scroll row saved in savePlaylistState.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one cache pass is referenced here. refreshCache cancels it before starting another,
     * and onStop cancels it before unbinding.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Each tick switches currentTimeView between visible and invisible. timeVisible starts false,
     * so the first tick hides the time and the next one shows it. startBlinking schedules the
     * tick, and stopBlinking cancels it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and current time, then posts itself again one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. It also ends once onStop
     * clears seekBar. A position of -1 is passed to the seek bar as it is, and the label reads
     * "0:00".
     */
    private Runnable progressUpdater =
        new Runnable() {

            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    String timeText = null;
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(currentTime);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MILLISECONDS_PER_SECOND);
                    }
                }
            }
        };

    /**
     * Saves the track info fields and UI flags that onCreate reads back. The dialog's scroll
     * offset is stored only while the dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate instead, which reads the same keys.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Wires the control strip and list, restores saved fields, then builds or loads the playlist;
     * binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio23562_activity_title);

        // With View.NO_ID the inflated root keeps whatever id the layout declares instead of being
        // given a new one.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up only when not already cached; all control
        // buttons route their clicks to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a full layout on them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in R.array.activity_000_classes, whose entries are names relative to
        // the package. For example, an entry "Audio23562" matches
        // "com.cyrevik.Al_Shatri.Audio23562". activityIndex stays -1 when nothing matches and is
        // later passed to ActivityTitles.getTitle.
        if (activityIndex == -1) {
            String activityName = this.getClass().getName();
            String manifestName;
            Resources resources = getResources();
            String[] activityArray = resources.getStringArray(R.array.activity_000_classes);
            String prefixName = getPackageName() + ".";
            int found = -1;
            for (int i=0, len=activityArray.length; i<len; i++) {
                manifestName = prefixName + activityArray[i];
                if (activityName.equals(manifestName)) {
                    found = i;
                    break;
                }
            }
            activityIndex = found;
        }

        // Restores what onSaveInstanceState wrote; trackInfoScrollY falls back to 0 when the
        // dialog was not showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown straight away, before the service connects and
            // updatePlayerUi decides what to show.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is used up by whichever of
            // onServiceConnected and refreshList first finds both the playlist and the service
            // ready, and played there unless that interrupts a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumePending = false;

        // When the manager is idle, an expandable playlist is loaded from its file and any other
        // is built from resources at once. When it is busy, its result will arrive as a broadcast,
        // so only flags are set here.
        if (!Audio23562_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day, passed to the loader as the maximum age.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // The one-day age drops to 0 when the track info dialog was showing or a lookup
                // was pending before recreation.
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The four resource arrays supply the files, titles, descriptions and types of the
                // tracks. expandPlaylist builds the same id, so both routes name the playlist
                // alike.
                Playlist.Builder builder = new Playlist.Builder(this);
                String playlistIdSuffix = "231917_62321_23562";
                String playlistId = "Audio23562/playlist_" + playlistIdSuffix;
                builder.id = playlistId;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio23562_track_files),
                    res.getStringArray(R.array.Audio23562_track_titles),
                    res.getStringArray(R.array.Audio23562_track_descriptions),
                    res.getStringArray(R.array.Audio23562_track_types));

                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // audioService is still null here, because binding starts in onStart, so
                // refreshList only fills the list and leaves autoPlayTrack to onServiceConnected.
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these; a recreated activity keeps the values restored
            // above.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            // An expansion already running gets its refresh progress shown, or queued until the
            // menu exists.
            if (Audio23562_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar colour as the base; onToolbarSwatchReady may call this
        // again with another base colour.
        applyThemeColors(-1);
    }

    /**
     * Each time the screen leaves the foreground, the scroll row and playback cursor are written
     * to the activity's preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the four receivers; onStop undoes each step. Registration
     * is skipped for any receiver still held, so a repeated onStart does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The intent carries the START action and player type 0, and BIND_AUTO_CREATE creates the
        // service if it is not already running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.cyrevik.Al_Shatri.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.cyrevik.Al_Shatri.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.Al_Shatri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyrevik.Al_Shatri.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Hears only the cache LOADED broadcast, each of which starts a fresh cache pass.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyrevik.Al_Shatri.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }
        // With no service yet, this resets the strip to "no track"; the connection callback
        // repaints it once the service arrives.
        updatePlayerUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved first, unless the manager is already
     * saving or expanding. The cache pass, which reads both service fields of this activity, is
     * cancelled before the services are unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio23562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears serviceBinding too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Dropping these makes later lookups fetch fresh views, and progressUpdater stops
        // rescheduling because it finds seekBar null.
        trackTitleView = null;
        seekBar = null;

        // Clears the refresh progress and its pending flag.
        hideRefreshItem();
    }

    /**
     * Cancels a pending track lookup and drops references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no toolbar colour was picked, and then the control background is left as it is. The
     * base colour goes to applyThemeColors, where -1 again means the theme's own toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int baseColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(baseColor);
    }

    /**
     * The same array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed. The refresh item stays only
     * while refreshNeeded; it is remembered in refreshMenuItem, and a progress request made before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entry that matches the stored mode. Example: REPEAT_MODE "ONE_TRACK" ticks
     * repeat_mode_single, "ALL_TRACKS" ticks repeat_mode_all, and "OFF" ticks repeat_mode_off; any
     * shuffle mode other than SEQUENTIAL ticks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Entries handled here set result true; anything left false, including the two shuffle
     * entries, is offered to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current row only while the service holds this playlist and is not
                // stopped; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            // The scroll row is saved first, because the expanded playlist is shown through
            // refreshList, which scrolls back to the stored row.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            }
            // Builds the shared text in steps. A prepared service gives "listening to" plus its
            // now-playing text, unless that text is the no_track string, then the item URI is
            // appended when the item allows it. Without a prepared service, the playlist's current
            // item is formatted instead. Example: now playing "Song A" with a sharable URI gives
            // the listening_to text for "Song A", a space, then the URI.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String audioStatus = getString(R.string.no_track);
                        if (!nowPlaying.equals(audioStatus)) {
                            title = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.shouldShareUri()) {
                            if (title.length() > 0) {
                                title += ' ';
                            }
                            title += nowPlayingItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        title = formatTrackTitle(currentTrack);
                    }
                }

                // With nothing found, the activity title fills in.
                if (title.length() == 0) {
                    String activityTitle = ActivityTitles.getTitle(this, this.activityIndex);
                    title = getString(R.string.listening_to, activityTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // Sent as a service intent with the service's stop action even when nothing is
            // playing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent si = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(si);
                }
                result = true;
                break;
            }
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Maps the granted storage permission back to its ringtone type using the stored row. A denial
     * or an empty result does nothing, and the pending request is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the system write-settings screen, the stored request continues into the
     * storage check if writing is now allowed, and is dropped otherwise. The base class still sees
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play, pause, stop, next, previous and the two mode toggles are told apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent si = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                si.putExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", trackIndex);
                si.putExtra("com.cyrevik.Al_Shatri.extra.PLAYER_TYPE", 0);
                startService(si);
            }
        }
        else
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent si = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(si);
            }
        }
        else
        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent si = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(si);
            }
        }
        else
        if (viewId == R.id.next) {
            // While the service is active on this playlist, it moves the track; otherwise only the
            // local cursor advances and the list redraws, without starting playback. Previous
            // below works the same way.
            if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                Intent si = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(si);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                Intent si = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(si);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // it off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (viewId == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; others start that row through playTrack.
     */
    @Override
    public final void onItemClick(int viewPosition) {
        if (viewPosition < 0) {
            return;
        }
        playTrack(viewPosition);

    }

    /**
     * Each entry uses the row as its item id and the action as its group id, which is how
     * onContextItemSelected decodes it. The row must be valid in the local playlist, or no menu is
     * built.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int viewPosition) {
        if (playlist == null || !playlist.isValidIndex(viewPosition)) {
            return;
        }
        // A row with no item still gets the set-as and share entries, under a generic header.
        AudioItem audioItem = playlist.getItem(viewPosition);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, viewPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its flag and a phone, matching the check in
        // setRingtoneFromItem.
        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(MENU_GROUP_SET_RINGTONE, viewPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, viewPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, viewPosition, 0, R.string.audio_context_menu_share);
        }
        // The download and playback entries are offered only where their handlers would act.
        if (audioItem != null) {
            // Without a bound cache service, no row counts as downloaded.
            boolean downloaded = cacheService != null && cacheService.isItemCached(audioItem.uri);
            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream() && !downloaded) {
                menu.add(MENU_GROUP_DOWNLOAD, viewPosition, 0, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, viewPosition, 0, R.string.audio_context_menu_download_and_play);
            }
            // Without a cache map every row reads as NONE, so cancel is not offered.
            CacheItem.CacheState state = (cacheService != null && cacheService.cacheMap != null)
                ? cacheService.cacheMap.getState(audioItem.uri) : CacheItem.CacheState.NONE;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, viewPosition, 0, R.string.audio_context_menu_cancel_download);
            }
            if (downloaded) {
                menu.add(MENU_GROUP_DELETE_DOWNLOADED, viewPosition, 0, R.string.audio_context_menu_delete_download);
            }
            // current needs the service to hold this playlist with this row as its current index.
            // Example: row 3 current and paused gives Resume, Stop and Reset position; row 4 of
            // the same list gives Play.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(viewPosition);
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            // Play is offered for any row that is neither playing nor paused, including the
            // current row of a stopped service.
            if (audioService != null && !playing && !paused) {
                menu.add(MENU_GROUP_PLAY_TRACK, viewPosition, 0, R.string.audio_context_menu_play);
            }
            if (paused) {
                menu.add(MENU_GROUP_RESUME, viewPosition, 0, R.string.audio_context_menu_resume);
            }
            if (playing) {
                menu.add(MENU_GROUP_PAUSE, viewPosition, 0, R.string.audio_context_menu_pause);
            }
            if (playing || paused) {
                menu.add(MENU_GROUP_STOP, viewPosition, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_GROUP_RESET_POSITION, viewPosition, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row travels as the item id; an id of -1 goes to the base class without checking
        // groups.
        int viewPosition = item.getItemId();
        if (viewPosition == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        Intent intent;
        int groupId = item.getGroupId();

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // On API 23 and later, writing system settings is checked first; without it,
                    // the user is sent to the settings screen and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(REQUEST_SET_RINGTONE, viewPosition);
                    }
                    else {
                        checkWriteSettingsAndSetAs(REQUEST_SET_RINGTONE, viewPosition);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(REQUEST_SET_NOTIFICATION_SOUND, viewPosition);
                    }
                    else {
                        checkWriteSettingsAndSetAs(REQUEST_SET_NOTIFICATION_SOUND, viewPosition);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAs(REQUEST_SET_ALARM_SOUND, viewPosition);
                    }
                    else {
                        checkWriteSettingsAndSetAs(REQUEST_SET_ALARM_SOUND, viewPosition);
                    }
                }
                break;
            }
            // Shares one row's formatted title, falling back to the activity title when the text
            // comes out empty.
            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewPosition);
                        if (audioItem != null) {
                            String title = formatTrackTitle(audioItem);
                            if (title.length() == 0) {
                                String activityTitle = ActivityTitles.getTitle(this, this.activityIndex);
                                title = getString(R.string.listening_to, activityTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // lookup for it.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewPosition);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Resume is served by the same playTrack call as play.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME: {
                playTrack(viewPosition);
                break;
            }
            // Uses the bound cache service when there is one, else sends a DOWNLOAD intent with
            // autoplay off, which startService delivers whether or not the service is running.
            // Live streams and items that are not downloadable are skipped.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.cyrevik.Al_Shatri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Queues a download that plays the row when done. The play request is wrapped in a
            // PendingIntent holding the track index, player type, playlist id, manager prefix,
            // title, and a second PendingIntent that reloads the playlist from its JSON file.
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // keeping the two distinct.
                        int requestCode = RequestCodes.next();
                        String trackName = audioItem.title;

                        Intent playIntent = new Intent("com.cyrevik.Al_Shatri.audio.action.PLAY", null, this,
                            AudioService.class);
                        playIntent.putExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", viewPosition);
                        playIntent.putExtra("com.cyrevik.Al_Shatri.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_MANAGER_PREFIX", Audio23562_PlaylistManager.getPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.Al_Shatri.extra.TITLE", trackName);
                        }

                        String playlistFilename = "Audio23562_playlist.json";
                        Intent loadIntent = Audio23562_PlaylistManager.createLoadIntent(this, playlistFilename);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0);

                        playIntent.putExtra("com.cyrevik.Al_Shatri.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0);
                        // A null PendingIntent leads to a toast instead of a download.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.cyrevik.Al_Shatri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY", true);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Deletes the stored file through the bound service, or through a DELETE intent when
            // unbound.
            case MENU_GROUP_DELETE_DOWNLOADED: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewPosition);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.cyrevik.Al_Shatri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Needs a bound cache service, unlike download and delete. Only a row still queued or
            // downloading is cancelled, by a CANCEL intent to FileDownloader carrying the URI, the
            // current time and the cache filename.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(viewPosition);

                    if (audioItem != null) {
                        String fromUri = audioItem.uri;

                        if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(fromUri);

                            if (state == CacheItem.CacheState.QUEUED
                                    || state == CacheItem.CacheState.DOWNLOADING) {
                                long timestamp = System.currentTimeMillis();

                                intent = new Intent("com.cyrevik.Al_Shatri.FileDownloader.action.CANCEL", null,
                                    cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.FROM_URI", fromUri);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.TIMESTAMP", timestamp);
                                intent.putExtra("com.cyrevik.Al_Shatri.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the row is the service's current track in this
            // playlist; both reset startPosition and autoplay first.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(viewPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(viewPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // The current track is sought back to 0 and its stored progress zeroed; any other row
            // only has its stored progress zeroed, which needs the cache service. The list redraws
            // if either happened.
            case MENU_GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(viewPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(viewPosition), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(viewPosition), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores it with a
     * synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is shuffled first so its order can be copied: the service playlist takes
     * a copy of shuffleOrder when it has no items or the same item count, and otherwise calls
     * shuffle itself. Example: a local order of 10 with 10 service items is copied; with 12
     * service items the service shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sync = false;
                if (playlist != null) {
                    Playlist basePlaylist = playlist;
                    if (basePlaylist != null) {
                        if (basePlaylist.shuffleOrder != null) {
                            if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                    || basePlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                                servicePlaylist.shuffleOrder = new ArrayList<>(basePlaylist.shuffleOrder);
                                sync = true;
                            }
                        }
                    }
                }
                if (!sync) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Icon and preference follow; the preference is what getShuffleMode reads back.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        ProgressDialog progress = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request creates a fresh one; it does nothing once infoTask has been
                // cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * In the info dialog, each optional section (artist, album, year, stream stats, description)
     * shows with its heading and divider only when its text is non-empty; the title always shows,
     * with a placeholder when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText;
                View heading;
                View line;

                trackInfoText = trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText.setText(trackInfoTitle);
                    }
                    else {
                        trackInfoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // The scroll restore is posted to run after the current layout pass, and
                        // happens only when a description exists.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup: a live stream asks its URL unless that is the last bad one, an
            // asset is opened from the assets folder, and anything else is read as a file. Every
            // path ends in showTrackInfo or in removing the progress dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A URL equal to lastBadUrl fills the dialog straight from the item with no
                    // stats.
                    if (differsFromLastBadUrl(item.uri)) {
                        TrackInfoListener callback = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(ListenerStats info) {
                                showTrackInfo(item, info);
                            }

                            // On failure the pending state is cleared and the progress dialog
                            // removed through the main-thread handler.
                            @Override
                            public void onError() {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // The task is stored before execute, so a cancel on the progress dialog
                        // can reach it.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(ListenerStats info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError() {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets and files share the same callback; only the task and its input
                    // differ.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            // The asset path is prefixed with the playlist folder when it has one.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String filename = item.uri;
                            String prefix = playlist.folder;
                            if (prefix != null && !"".equals(prefix)) {
                                filename = prefix + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // A file that cannot be opened is handled like a lookup error.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on the main thread swaps the progress dialog for the
     * info dialog. Artist, album and year are set to empty so those sections hide.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle, trackStats;
                    // ListenerStats.empty() is compared by reference, so only that instance counts
                    // as no stats. Example: with now-playing text "Live Show", the title becomes
                    // the item title, two line breaks, then "Live Show".
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (listenerStats.getNowPlaying().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + listenerStats.getNowPlaying();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // A status of 0 reads offline and any other value online; the five stats
                        // lines are joined with the system line separator.
                        int statusResId = listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackStats = getString(statusResId) + lineSeparator +
                            getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, listenerStats.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackStats = "";
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackStats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new lookup always opens its dialog at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Static entry points that let code holding an instance show stats or clear the lookup state.
     */
    static void showStreamStats(Audio23562 activity, AudioItem item, ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    static void clearInfoTask(Audio23562 activity) {
        activity.infoTask = null;
    }

    static void clearTrackInfoItem(Audio23562 activity) {
        activity.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio23562 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL never does.
     */
    private boolean differsFromLastBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Keeps the request, then asks the user. OK opens the system write-settings screen for this
     * package under REQUEST_WRITE_SETTINGS, so the answer arrives in onActivityResult; any other
     * button or a cancel drops the request.
     */
    private void checkWriteSettingsAndSetAs(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyrevik.Al_Shatri"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    /**
     * The ringtone request code doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a type. With storage permission already granted the
     * row is set at once; otherwise a rationale dialog or a direct request comes first.
     */
    private void checkPermissionAndSetAs(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the platform says the user should get an explanation,
            // typically after an earlier denial; the request then goes out only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio23562.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted: the row is applied at once and nothing stays pending.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone when the type is ringtone. Each failure ends in its own toast; success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyrevik.Al_Shatri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyrevik.Al_Shatri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Both buttons report to the one click listener, which tells them apart by the button value;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        // Adds a cancel button that reports to the same click listener
        builder.P.mNegativeButtonText = builder.P.mContext.getText(android.R.string.cancel);
        builder.P.mNegativeButtonListener = onClickListener;

        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the manager to load "Audio23562_playlist.json" with maxAgeMillis as the maximum age.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.LOAD", null,
            this, Audio23562_PlaylistManager.class);

        String filename = "Audio23562_playlist.json";
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a playlist with this screen's id, modes and owner but no tracks set, then
     * asks it to expand from the four resource arrays and save the result to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio23562_PlaylistManager.class);

        String playlistIdSuffix = "231917_62321_23562";
        String playlistId = "Audio23562/playlist_" + playlistIdSuffix;
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = playlistId;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio23562_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23562_track_files);
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23562_track_titles);
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23562_track_descriptions);
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23562_track_types);

        String filename = "Audio23562_playlist.json";
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * The modes live in the named file "com.cyrevik.Al_Shatri.AudioActivity". Scroll position and
     * cursor use getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyrevik.Al_Shatri.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads from the adapter's playlist, not from the playlist field, and returns null before the
     * adapter exists.
     */
    private AudioItem getSelectedItem(int viewPosition) {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        return (adapter == null) ? null
            : (adapter.playlist != null ? adapter.playlist.getItem(viewPosition) : null);
    }

    /**
     * The stored name is parsed with valueOf, which returns a constant or throws for an unknown
     * name, so the fallbacks below run only when getPrefs returns null. Example: nothing stored
     * gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when none is, together with the playlist's
     * playback state name and current index. refreshList scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // Get the index of the first completely visible element in the playlist
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);

                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no such runtime permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone; if no TelephonyManager is returned, the
     * answer stays true.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Sets the pending flag, then, if the menu item exists, calls MenuItemCompat.b on it and
     * clears the flag; otherwise onCreateOptionsMenu acts on the flag later.
     */
    private void updateRefreshItem() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Calls MenuItemCompat.a on the item when there is one, and always clears the pending flag.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh on each call. Without a service on this playlist the strip is
     * reset and the list redrawn; otherwise the bar is enabled and, once the service is prepared,
     * gets its range, position, labels and, while playing, the one-second updater.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no view is cached yet, nothing was set, or it
                // reads no_track, so an error or stream text set by a broadcast stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position or duration of -1 shows "0:00".
                int currentTime = audioService.getCurrentPosition();
                String currentTimeText;
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    currentTimeText = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int totalTime = audioService.getDuration();
                String totalTimeText;
                if (totalTime != -1) {
                    totalTimeText = TimeFormatter.format(totalTime);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);
                // Posting here starts the one-second updater loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, MILLISECONDS_PER_SECOND);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every call. A user drag seeks only while the service
            // still holds this playlist, but the label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String currentTimeText = TimeFormatter.format(progress);
                        setCurrentTime(currentTimeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; exactly
     * one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (showPause) {
            if (!isPlayingThisPlaylist()) {
                showPause = false;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and keeps it.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // Starts flashing the current time, used while playback is paused
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise cancels the tick and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is stored even when no title view is found, so saving and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI when
     * the item allows sharing it, and wraps the result in listening_to. Example: title "Song",
     * album "Live", artist "Ann" and no year give "Song (Live, Ann)". An item with no title uses
     * its URI, and a null item or missing URI gives an empty name inside listening_to.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    name += " (";
                    if (showAlbum) {
                        name += album;
                        if (showArtist) {
                            name += ", " + artist;
                        }
                        if (showYear) {
                            name += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        name += artist;
                        if (showYear) {
                            name += ", " + year;
                        }
                    }
                    else if (showYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.shouldShareUri()) {
                    if (name.length() > 0) {
                        name += ' ';
                    }
                    name += item.uri;
                }
            }
            else {
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }
            }
            title = name;
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart. EXPANDED expands again, and SAVED loads the
        // file with the one-day limit. Any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio23562_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * row saved by savePlaylistState. A bound cache is checked against the new playlist.
     */
    private void refreshList() {
        if (cacheBound) {
            refreshCache();
        }
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the item visible in the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The autoplay request is used once and cleared even when skipped. Example: AutoPlayTrack
        // 1 with the service paused on another playlist plays track 1; paused on this one, nothing
        // starts. Without autoplay or resume the method returns before the final clear.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    // Play the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumePending) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    // Play the first track
                    playTrack(0);
                }
            } else {
                return;
            }
            resumePending = false;
        }
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter's playlist; nothing is
     * sent when there is no item or no service. The service gets this playlist and a play intent
     * for the row, and is bound with that same intent if the binding is gone.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = getSelectedItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            si.putExtra("com.cyrevik.Al_Shatri.extra.TRACK_INDEX", position);
            startService(si);
            trackTitleView = null; // forces the title to be refreshed by updatePlayerUi()
            if (!serviceBound) {
                serviceBinding = true;
                bindService(si, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is handed over directly. Otherwise the local and
        // service playlists are compared by identity, then field by field; only when they differ
        // must the new playlist be isSameAs the service's, or the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.sourceUri, current.sourceUri)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched for in the new playlist by equals,
                    // then by URI ignoring case. Example: playing uri "A.mp3" matches an entry
                    // "a.mp3" at index 4, which becomes current.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        itemIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        itemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (itemIndex == -1) {
                                String fromUrl = currentItem.uri;
                                if (newPlaylist.items != null && fromUrl != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (fromUrl.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            itemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.Al_Shatri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes adjust the
     * buttons, blinking, seek bar and title and then redraw the list; position, now-playing and
     * error broadcasts update only their labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyrevik.Al_Shatri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.STATE");

                // The state name is parsed with valueOf, which throws for a missing or unknown
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and restarts the position at 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing repaints the whole strip, which also restarts the updater loop.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused swaps to the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Stopped resets position and buttons; a title holding real text is blanked,
                    // while no_track stays.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        String audioStatus = getString(R.string.no_track);

                        if (statusText != null && !statusText.equals(audioStatus)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyrevik.Al_Shatri.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar follows the reported position, which defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cyrevik.Al_Shatri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.cyrevik.Al_Shatri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked if the title already shows something other than no_track.
                String text = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.cyrevik.Al_Shatri.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cyrevik.Al_Shatri.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String errorText = intent.getStringExtra("com.cyrevik.Al_Shatri.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one and are
     * synced to the service; a failed load starts an expansion; an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceTakesPlaylist is decided before this.playlist is replaced. It is true when the
            // service has no playlist or holds one isSameAs the old local one, and only then is
            // the service given the newly loaded playlist. The saved modes override whatever modes
            // the loaded playlist carries.
            if ("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceTakesPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        serviceTakesPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio23562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before refreshList, so the service's current track is marked in
                    // the new playlist before the list draws it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without the save, since the expand request already asked
                // for saving; the refresh progress is then hidden.
                boolean serviceTakesPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        serviceTakesPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio23562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen; save and load errors are ignored.
                String statusString = intent.getStringExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.SAVE", null,
            this, Audio23562_PlaylistManager.class);

        String filename = "Audio23562_playlist.json";
        intent.putExtra("com.cyrevik.Al_Shatri.PlaylistManager.extra.FILENAME", filename);
        Audio23562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it primary; every other mode resets the
     * shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted primary, OFF
     * and anything else secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * primaryColor is the given base, or the contrast colour of the theme's toolbar when the base
     * is -1; with no toolbar theme it keeps its previous value. secondaryColor derives from
     * toolbar and primary colours, or equals primary without a toolbar theme.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeToolbarColor = ThemeAttrs.getToolbarColor(this, toolbarTheme);
                this.primaryColor = ThemeAttrs.getContrastColor(themeToolbarColor);
            }
        }
        else {
            this.primaryColor = baseColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int themeToolbarColor = ThemeAttrs.getToolbarColor(this, toolbarTheme);
            this.secondaryColor = ThemeAttrs.getSecondaryColor(themeToolbarColor, this.primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take the primary colour; the
        // shuffle and repeat toggles take the secondary one until their icons are redrawn.
        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Runs once per refreshCache call. In the background it compares each playlist row's cache
     * record with storage and with the service, writes corrections into the cache service, and
     * reports whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by refreshCache before execute; the background work reads the activity's playlist
         * and both services through it.
         */
        Audio23562 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Files count as present only on storage that is mounted read-write or read-only;
                // otherwise every check below treats the file as missing.
                String storageState = Environment.getExternalStorageState();
                boolean storageReadable = false;
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    storageReadable = true;
                }

                // Read once per pass; queued rows start downloading only when it allows.
                boolean allowDownloading = ConnectionUtils.isDownloadAllowed();
                AudioCacheService cacheService = activity.cacheService;
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist the service's current item is not consulted;
                    // AudioItem.empty() takes its place.
                    AudioItem nowPlayingItem = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isNowPlaying = false;
                            // URIs are normalised and compared ignoring case.
                            if (nowPlayingItem != null && audioItem.uri != null &&
                                nowPlayingItem.uri != null) {
                                String nowPlayingUri = AudioItem.normalizeUri(nowPlayingItem.uri);
                                String itemUri = AudioItem.normalizeUri(audioItem.uri);
                                if (itemUri.equalsIgnoreCase(nowPlayingUri)) {
                                    isNowPlaying = true;
                                }
                            }
                            // Rows without a cache record skip the file and state checks.
                            if (cacheService.containsItem(url)) {
                                CacheItem item = cacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone is set unmerged. A
                                // record not marked downloaded but in state DOWNLOADED is set
                                // merged when its file exists and reset to NONE when it does not.
                                if (item.downloaded) {
                                    boolean exists = false;

                                    if (storageReadable && activity.cacheService != null
                                        && item.filename != null &&
                                        item.filename.length() > 0) {
                                        String itemFilePath = activity.cacheService.getCachePath(item.filename);
                                        File itemFile = new File(itemFilePath);
                                        if (itemFile.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        cacheService.setItemMerged(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean exists = false;

                                        if (storageReadable && activity.cacheService != null
                                            && item.filename != null &&
                                            item.filename.length() > 0) {
                                            String itemFilePath = activity.cacheService.getCachePath(item.filename);
                                            File itemFile = new File(itemFilePath);
                                            if (itemFile.exists()) {
                                                exists = true;
                                            }
                                        }

                                        if (exists) {
                                            cacheService.setItemMerged(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;

                                // A queued row is downloaded now if downloading is allowed and the
                                // item is downloadable and not a live stream. A row marked playing
                                // or streaming is set to STOPPED unless it is the service's
                                // current track in this playlist.
                                if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isThisPlaylist || !isNowPlaying) {
                                        cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs for the current track even without a cache record, setting
                            // STREAMING, PLAYING or PAUSED from the service.
                            if (isThisPlaylist) {
                                if (isNowPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, with no playback marks.
                    int count = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < count && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cacheService.containsItem(url)) {
                                CacheItem item = cacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    boolean exists = false;

                                    if (storageReadable && activity.cacheService != null
                                        && item.filename != null &&
                                        item.filename.length() > 0) {
                                        String itemFilePath = activity.cacheService.getCachePath(item.filename);
                                        File itemFile = new File(itemFilePath);
                                        if (itemFile.exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        cacheService.setItemMerged(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean exists = false;

                                        if (storageReadable && activity.cacheService != null
                                            && item.filename != null &&
                                            item.filename.length() > 0) {
                                            String itemFilePath = activity.cacheService.getCachePath(item.filename);
                                            File itemFile = new File(itemFilePath);
                                            if (itemFile.exists()) {
                                                exists = true;
                                            }
                                        }

                                        if (exists) {
                                            cacheService.setItemMerged(url, true);
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is read by onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; the list redraws only when the pass was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The cache has loaded, so its records are checked against this playlist. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCache();
        }
    }

    /** Starts a cache pass; one runs at a time, so an older pass is cancelled first. */
    private void refreshCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // activity is set before execute, since doInBackground reads it.
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Used as the pending request code, the storage permission request code, and the selector in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_SET_RINGTONE = 1;
    static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the row context menu; onContextItemSelected switches on them while the item id
     * carries the row.
     */
    static final int MENU_GROUP_SET_RINGTONE = 1;
    static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY_TRACK = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET_POSITION = 18;
    static final int MENU_GROUP_DELETE_DOWNLOADED = 19;

    /**
     * Keys in the activity's own preferences from getPreferences.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the shared "com.cyrevik.Al_Shatri.AudioActivity" file for the shuffle and repeat
     * modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Interval at which the progress updater posts itself again.
     */
    static final long MILLISECONDS_PER_SECOND = 1000L;

}
