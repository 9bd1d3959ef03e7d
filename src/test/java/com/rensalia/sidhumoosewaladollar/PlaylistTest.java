/*
 * Checks Playlist navigation and comparison on lists from playlist(), which uses each name as the
 * track's file, title and description, with type FILE.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String name, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "FILE");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = name;
        return expander.addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A new list starts at index 0, and before any repeat mode is set, previous from there
        // returns false.
        Playlist list = playlist("A/list", "a", "b", "c");
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // OFF stops at the end
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // ALL_TRACKS wraps both ways
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK repeats at the end of a track, but a user's next moves on
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("A/list", "a", "b", "c", "d", "e", "f");
        // Shuffling from index 3 keeps that track current, then next visits each of the six once
        // before it returns false.
        list.setCurrentIndex(3);
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceType.MANUAL)) {
            assertTrue(visited.add(list.getCurrentIndex()));
        }
        assertEquals(6, visited.size());
        assertTrue(list.isIdentical(list));
        Playlist sequential = playlist("A/list", "a", "b", "c", "d", "e", "f");
        // A shuffled list still matches a sequential one with the same name and tracks, but
        // isIdentical tells them apart.
        assertTrue(list.matches(sequential));
        assertFalse(sequential.isIdentical(list));
    }

    @Test
    public void samenessIsTheIdAndMatchingAlsoTheTracks() {
        Playlist list = playlist("A/list", "a", "b");
        // The folder is the part of the name before the slash: "A/list" gives "A".
        assertEquals("A", list.folder);
        assertFalse(list.isSame(null));
        // isSame compares only the name, so a list with other tracks is the same list but does not
        // match.
        assertTrue(list.isSame(playlist("A/list", "c")));
        assertFalse(list.matches(playlist("A/list", "c")));
        assertFalse(list.matches(playlist("B/list", "a", "b")));
        assertTrue(list.matches(playlist("A/list", "a", "b")));
        // indexOf by file finds "b" at 1; an item not in the list gives -1.
        assertEquals(1, list.indexOf("b"));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }
}
