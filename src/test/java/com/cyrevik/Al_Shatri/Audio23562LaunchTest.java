/*
 * Robolectric tests that launch Audio23562 with a Host helper, which holds the service intents the
 * app starts until the test hands them over. The first test delivers the playlist manager's LOAD
 * intent by hand, lets queued work run, and checks the expanded playlist, the saved file, and the
 * idle controls. It then draws the laid-out window to a PNG and relaunches to see the saved file
 * read back with status FRESH. The second test detaches the list and checks that a
 * PLAYLIST_EXPANDED broadcast installs a new adapter.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio23562LaunchTest {

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    static String text(Audio23562 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchExpandsThePlaylistShowsTheControlsAndSavesIt() throws Exception {
        Host host = new Host();
        ActivityController<Audio23562> controller = Robolectric.buildActivity(Audio23562.class).setup();
        Audio23562 activity = controller.get();
        // Launching queues the manager's LOAD intent; the test takes it and delivers it itself, so
        // loading runs only when the test chooses.
        Intent load = host.next();
        assertEquals("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.action.LOAD", load.getAction());
        host.deliver(load);
        host.run();

        // SAVED after one run means expanding finished and the result was written, as the file
        // check that follows confirms.
        assertEquals(PlaylistStatus.SAVED, Audio23562_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio23562_playlist.json").exists());
        assertEquals(List.of("Track 1", "Track 2", "Track 3", "Live stream"), titles(Audio23562_PlaylistManager.getCurrentPlaylist()));
        assertEquals("Audio", activity.getActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        View decor = activity.getWindow().getDecorView();
        // Nothing is laid out on its own here, so the window is measured and laid out at 480 by
        // 800 before its rows are counted and drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        ViewGroup recycler = activity.findViewById(R.id.recycler);
        assertEquals(4, ((ViewGroup) recycler.getChildAt(0)).getChildCount());
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        // The drawn screen is kept as target/audio23562.png; no pixel in it is asserted.
        try (FileOutputStream out = new FileOutputStream("target/audio23562.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A second launch loads the saved file instead of expanding.
        controller.pause().stop().destroy();
        // Lets the work left by the destroyed screen finish before the second launch starts.
        host.run();
        Audio23562 second = Robolectric.buildActivity(Audio23562.class).setup().get();
        host.deliver(host.next());
        // The status is read right after the LOAD delivery, before queued work runs, and is
        // already FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio23562_PlaylistManager.readStatus(second));
        host.run();
        assertEquals(4, Audio23562_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void detachedListDropsItsAdapterAndARefreshSetsANewOne() {
        Host host = new Host();
        Audio23562 activity = Robolectric.buildActivity(Audio23562.class).setup().get();
        host.run();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> first = recycler.getAdapter();
        assertNotNull(first);
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        // Taking the list out of the window leaves it with no adapter, which is the state the
        // refresh must recover from.
        assertNull(recycler.getAdapter());

        parent.addView(recycler);
        // Host.idle then runs the main looper so the broadcast is received; the adapter that
        // follows must be a different instance from the first.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cyrevik.Al_Shatri.Audio23562.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        Host.idle();
        assertNotNull(recycler.getAdapter());
        assertNotSame(first, recycler.getAdapter());
    }
}
