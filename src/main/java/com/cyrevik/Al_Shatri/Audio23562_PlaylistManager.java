/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Jobs share a static current playlist: a
 * successful load sets it, expand reads it and replaces it with the built result, and save writes
 * it to an app-private file. Each job records its progress in a status enum that is persisted to
 * shared preferences, so other components can query it through the static readers without binding.
 * A cancel intent is intercepted on the main thread in onStartCommand, where it sets a flag and
 * cancels whichever store or builder is active; the worker checks these after its blocking step.
 */
package com.cyrevik.Al_Shatri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23562_PlaylistManager extends IntentService {
	/**
	 * Actions routed by onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand, so
	 * it takes effect without waiting behind the running job.
	 */
	private static final String ACTION_LOAD = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cyrevik.Al_Shatri.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.cyrevik.Al_Shatri.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.Al_Shatri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.Al_Shatri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cyrevik.Al_Shatri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.Al_Shatri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.Al_Shatri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.Al_Shatri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.Al_Shatri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored under a single key in this file, so readStatus still returns the last
	 * status after the service instance is destroyed.
	 */
	private static final String PREFS_NAME = "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
	 * main thread, read it and mark it cancelled.
	 */
	private volatile Playlist.Store playlistStore = null;
	/**
	 * Static, so it outlives any one service instance; it is the hand-off between a load, a later
	 * expand and a later save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel intent and never cleared in this class, so later loads and expands
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelRequested = false;
	private volatile Playlist.Builder expander = null;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public Audio23562_PlaylistManager() {
		super("Audio23562_PlaylistManager");
	}

	/**
	 * Common prefix of the action and broadcast names, letting receivers build matching filters.
	 */
	public static String getPrefix()
	{
		return "com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.";
	}

	/**
	 * The field is updated first and commit() writes synchronously, so once this returns
	 * readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name.
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = Audio23562_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = Audio23562_PlaylistManager.readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = Audio23562_PlaylistManager.readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Receivers tell the cause (for example ERROR_SAVING or CANCELLED_LOADING) from the status
	 * extra; null filename or id extras are left out rather than sent empty.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The store is published to the field so a cancel arriving on the main thread can mark it
		// CANCELLED while the write runs.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.Store(playlistToSave);
		if (playlistStore != null)
		{
			Playlist.Store store = playlistStore;
			try
			{
				store.state = Playlist.Store.State.RUNNING;
				DataOutputStream out = null;
				try
				{
					// MODE_PRIVATE replaces any existing file of this name in the app's private
					// storage.
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					store.write(out);
					store.state = Playlist.Store.State.FINISHED;
				}
				catch (IOException e)
				{
					store.state = Playlist.Store.State.FAILED;
					// Rethrown after marking the store FAILED so the outer catch sets
					// ERROR_SAVING.
					throw e;
				}
				finally
				{
					// Flush runs first and close still runs if flush throws; an IOException from
					// either reaches the outer catch, so SAVED is set only after the file is fully
					// written and closed.
					if (out != null)
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives. The cancel intent is still passed to super,
	 * which queues it; onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.Store.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Status stays LOADING for the whole load unless loadPlaylist or a check below changes
			// it.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours. createLoadIntent passes 0, which turns off the age check
				// in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result; a playlist loaded at the same moment is
					// discarded and the current playlist is left unchanged.
					if (cancelRequested ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load; STALE,
						// NOT_FOUND and load errors take the NOT_LOADED branch, with the status
						// extra giving the reason.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				final Playlist playlistToExpand = Audio23562_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.id;
					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces false. A null filename reads the extra, since
					// "".equals(null) is false; if it is true, savePlaylist then rejects the null
					// name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					// Checked before building, so a cancel received during an earlier job skips
					// the resource reads entirely.
					if (cancelRequested)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// Published to the field so onStartCommand can cancel it while
							// addTracks runs; metadata is copied from the playlist being expanded.
							expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.baseUrl = playlistToExpand.baseUrl;
								expander.description = playlistToExpand.description;
								expander.version = playlistToExpand.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during building takes precedence over a built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notifies with the playlist as it was before expansion; the expanded one
						// becomes current just below.
						AudioService.notifyPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No load has succeeded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist may replace this at once with ERROR_SAVING when the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = Audio23562_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.Store();
		if (playlistStore != null)
		{
			try
			{
				// Captured before the file is read, so the age is measured from the start of the
				// load.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed read leaves the status at LOADING and returns null.
				if (!playlistStore.isCancelled() && playlistStore.state != Playlist.Store.State.FAILED)
				{
					final long timeFromSaved = currentTimeMillis - playlistStore.savedTimeMillis;
					// A value of 0 skips the check. With the 86,400,000 ms default, a file saved
					// 25 hours ago gives 90,000,000 ms, which is over the limit, so it is STALE. A
					// negative age, meaning the save time is later than now, is also treated as
					// stale.
					if (maxAgeMillis > 0 && (timeFromSaved < 0 || timeFromSaved > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onDestroy()
	{
		// A store that is still saving is left alone, so shutting down does not mark a save in
		// progress as cancelled.
		if (!(status == PlaylistStatus.SAVING) && playlistStore != null &&
			(playlistStore.state == Playlist.Store.State.PENDING || playlistStore.state == Playlist.Store.State.RUNNING))
		{
			playlistStore.state = Playlist.Store.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Builder.Source.PENDING || expander.state == Playlist.Builder.Source.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Builds an explicit intent for this service; pass it to startService to queue the load.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23562_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
