/*
 * Builds playlists of asset tracks t0.wav, t1.wav and so on, and checks how previous and next move
 * the cursor at the ends and under shuffle.
 */
package com.cyrevik.Al_Shatri;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The cursor rules playback rests on. */
public class PlaylistRulesTest {

    static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        // Parallel arrays of equal length; a size of 0 gives an empty playlist.
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        Playlist.Builder builder = new Playlist.Builder("id", "name").setTracks(files, titles, descriptions, types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void previousStopsAtTheStartUnlessRepeatingAll() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // At index 0 with repeat OFF, previous gives -1 and leaves the index at 0.
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());
        // Even ALL_TRACKS gives -1 when there are no tracks.
        assertEquals(-1, playlist(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleLeadsWithTheCurrentTrackAndNextFollowsItsOrder() {
        Playlist playlist = playlist(6, Playlist.RepeatMode.OFF);
        // Index 4 is set before shuffling, and shuffle puts it first in shuffleOrder.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(Integer.valueOf(4), order.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // With repeat OFF, next steps through the shuffled order until it returns -1, so played
        // ends equal to all six entries of order.
        for (int index; (index = playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) != -1; ) {
            played.add(index);
        }
        assertEquals(order, played);
    }
}
