/*
 * The main screen is started, and Host opens a row's context menu so each entry can be checked:
 * the track info dialog and its background lookups, the share text, and setting a track as a
 * system sound through the write-settings and storage-permission steps. AsyncTasks go to a paused
 * executor, so trackInfo runs them at a chosen point with runAll. A local server on port 8000
 * plays the live stream's stats page. Outcomes of the ringtone service are read from recorded
 * broadcasts, and its refusals from toasts.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A row's context menu: track info, share, and setting the track as a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Mapped through the expected dialog text: 5 listeners, 1 gives "Online", 10 peak, 100 max, 4
     * unique, 128 kbps, and everything from the seventh field on, commas included, is the
     * now-playing title.
     */
    static final String STATS = "<html><body>5,1,10,100,4,128,Artist - Song, Part 2</body></html>";

    Host host;
    ActivityController<Audio23562> controller;
    Audio23562 activity;
    /**
     * AsyncTasks queue here until runAll, so a test can run the lookups when it chooses.
     */
    PausedExecutorService tasks = new PausedExecutorService();
    List<Intent> ringtoneBroadcasts = Host.record("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_SET",
        "com.cyrevik.Al_Shatri.SetRingtoneService.ERROR");

    @Before
    public void launch() {
        // This must come before the activity is built, so the tasks it starts use this executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Storage starts out mounted; the refusal test later removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        controller = Robolectric.buildActivity(Audio23562.class).setup();
        activity = controller.get();
        host.run();
    }

    void choose(int position, String entry) {
        // position is the row index and entry the menu text chosen.
        Host.choose(Host.contextMenu(activity, position), entry);
    }

    /** Runs the background lookups, then shows the info dialog's section texts. */
    Dialog trackInfo(int position) {
        choose(position, "Track info");
        tasks.runAll();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null for any section that is not VISIBLE, so assertNull covers both GONE and
        // INVISIBLE.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theMenuOffersInfoSoundsAndShareUnderTheTitle() {
        AlertDialog menu = Host.contextMenu(activity, 0);
        // The menu title is the row's track title, and the first five entries come in this order.
        assertEquals("Track 1", shadowOf(menu).getTitle().toString());
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
            Host.entries(menu).subList(0, 5));
        menu.dismiss();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With phone type NONE, "Set as ringtone" is left out.
        assertFalse(Host.entries(Host.contextMenu(activity, 0)).contains("Set as ringtone"));
    }

    @Test
    public void trackInfoShowsTitleAndDescriptionAndHidesEmptySections() {
        Dialog info = trackInfo(0);
        assertEquals("Track 1", shown(info, R.id.title_text));
        assertEquals("One second of silence", shown(info, R.id.description_text));
        // Track 1 has only a title and a description, so the artist and stats sections are hidden.
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());

        info.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it, so the old one goes first.
        activity.removeDialog(Audio23562.DIALOG_TRACK_INFO);
        // Blanking row 2's title makes the dialog show track_has_no_title instead.
        Audio23562_PlaylistManager.getCurrentPlaylist().getItem(2).title = "";
        assertEquals(activity.getString(R.string.track_has_no_title), shown(trackInfo(2), R.id.title_text));
    }

    @Test
    public void aLiveStreamsInfoComesFromItsServerStatsPage() throws Exception {
        // Row 3 is the live stream, whose stats page is looked up on port 8000 at /7.html.
        try (LocalServer server = new LocalServer(8000).serve("/7.html", "text/html", STATS)) {
            Dialog info = trackInfo(3);
            String line = System.getProperty("line.separator");
            // The title section joins the track title, a blank line and the now-playing text using
            // the platform line separator.
            assertEquals("Live stream" + line + line + "Artist - Song, Part 2", shown(info, R.id.title_text));
            assertEquals(String.join(line, "Online", "Listeners: 5 (4 unique)", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                shown(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void withNoStatsServerTheProgressGoesAndNothingShows() {
        trackInfo(3);
        // With nothing listening on port 8000 the lookup fails: the progress dialog is removed and
        // no info dialog is shown.
        assertNull(shadowOf(activity).getDialogById(Audio23562.DIALOG_GETTING_TRACK_INFO));
        assertNull(shadowOf(activity).getDialogById(Audio23562.DIALOG_TRACK_INFO));
    }

    @Test
    public void theInfoDialogComesBackAfterRotation() {
        Dialog info = trackInfo(0);
        View decor = info.getWindow().getDecorView();
        // Measuring the decor at 480×120 makes the content overflow the scroll view, so scrollTo
        // can move it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 120);
        ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 20);
        int scrollY = info.findViewById(R.id.scrollview).getScrollY();
        assertTrue(scrollY > 0);

        // The activity is destroyed and rebuilt; the new instance shows the dialog again and keeps
        // the scroll offset in trackInfoScrollY.
        controller.recreate();
        host.run();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("Track 1", shown(again, R.id.title_text));
        assertEquals("One second of silence", shown(again, R.id.description_text));
        assertEquals(scrollY, controller.get().trackInfoScrollY);
    }

    @Test
    public void shareTellsTheTrackWithItsDetailsAndAddress() {
        AudioItem first = Audio23562_PlaylistManager.getCurrentPlaylist().getItem(0);
        first.album = "Live";
        first.artist = "Band";
        choose(0, "Share");
        // The album and artist set above follow the title in parentheses.
        assertEquals("Listening to Track 1 (Live, Band)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, "Share");
        // Row 2, with no album or artist set here, is shared with its address instead.
        assertEquals("Listening to Track 3 http://localhost:8080/003.mp3", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    void allowWriteSettings(int mode) {
        // This app-op is set for this app's uid and package; tests switch it between ERRORED and
        // ALLOWED so the screen sees write-settings as missing or granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void settingASoundAsksForBothRightsThenSetsIt() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as notification sound");
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(explain).getMessage().toString());
        // With write-settings missing, the screen explains first, and the positive button opens
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Once write-settings is allowed, coming back from Settings moves on to asking for
        // storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(Audio23562.REQUEST_SET_NOTIFICATION_SOUND,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();

        // After both grants, the ringtone service reports RINGTONE_SET and a default notification
        // sound is set.
        assertEquals("com.cyrevik.Al_Shatri.SetRingtoneService.RINGTONE_SET", ringtoneBroadcasts.get(0).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsDropThePendingRequestAndBadTracksSayWhy() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.onActivityResult(Audio23562.REQUEST_WRITE_SETTINGS, Activity.RESULT_OK, null);
        // Declining the explanation drops the pending request, so a later OK from Settings asks
        // for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as alarm sound");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // When the platform wants a rationale, a dialog shows it before the storage request is
        // made.
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Audio23562.REQUEST_SET_ALARM_SOUND, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(Audio23562.REQUEST_SET_ALARM_SOUND,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage request starts no SetRingtoneService.
        assertNull(host.nextFor(SetRingtoneService.class));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, "Set as alarm sound");
        // The live stream is refused with a toast even with storage granted.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The menu is built while ringtones are still offered; the phone type becomes NONE before
        // the choice, so the screen checks again when the entry is chosen.
        AlertDialog menu = Host.contextMenu(activity, 0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Host.choose(menu, "Set as ringtone");
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        // With storage removed, the set is refused with a toast.
        assertEquals("Can't set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statsPagesParseWithoutATitleAndRefuseBadOnes() throws Exception {
        // Six fields with no title parse, and now-playing is "".
        assertEquals("", UrlInfoTask.parse("1,0,2,3,1,64").getNowPlaying());
        for (String bad : new String[]{"<body>1,2,3</body>", "1,x,2,3,4,5,title"}) {
            try {
                UrlInfoTask.parse(bad);
                // This AssertionError is not caught below, so a bad page that parses fails the
                // test. The cases are too few fields, and a non-number in the second field.
                throw new AssertionError(bad);
            } catch (java.io.IOException | NumberFormatException expected) {
            }
        }
    }
}
