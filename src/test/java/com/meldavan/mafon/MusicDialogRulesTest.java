/*
 * Drives the music dialog through its UI. Artist and album taps step down through fragments tagged
 * "artist", "detailalbum" and "detail", and BACK steps up one level each time. The playlist's
 * check-all box, row delete and clear button keep the playlist and the box in agreement. With
 * storage removed, the lists stay empty and a toast explains why.
 */
package com.meldavan.mafon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meldavan.mafon.system.media.MusicDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicDialogRulesTest extends AppDriver {
    /**
     * Only the ACTION_DOWN half of a BACK press is sent; the test below relies on that alone
     * popping one fragment, and on the dialog staying shown once the top level is reached.
     */
    void back(MusicDialog d) {
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.frames(32);
    }

    @Test
    public void artistOpensItsAlbumsAlbumItsSongsAndBackReturns() {
        MusicDialog d = openDialog();
        tab(d, 2);
        tapRow(list(d), R.id.artist, "Alpha");
        assertEquals("detailalbum", d.getActiveFragment().getTag());
        assertTrue(texts(list(d), R.id.album).containsAll(List.of("First Album", "Second Album")));
        // Three album rows, all credited to Alpha, so the artist's detail list holds none of
        // another artist's albums.
        assertEquals(List.of("Alpha", "Alpha", "Alpha"), texts(list(d), R.id.artist));
        tapRow(list(d), R.id.album, "First Album");
        assertEquals("detail", d.getActiveFragment().getTag());
        assertEquals(List.of("One", "Two"), texts(list(d), R.id.title));
        back(d);
        assertEquals("detailalbum", d.getActiveFragment().getTag());
        back(d);
        assertEquals("artist", d.getActiveFragment().getTag());
        assertTrue(d.getDialog().isShowing());
    }

    @Test
    public void checkAllDeleteAndClearEditThePlaylist() {
        MusicDialog d = openDialog();
        ListView playlist = playlist(d).getView().findViewById(R.id.list);
        CheckBox all = d.getView().findViewById(R.id.check_all);
        all.performClick();
        h.frames(32);
        assertEquals(List.of("Four", "Three", "One", "Two"), texts(playlist, R.id.title));
        row(playlist, R.id.title, "Three").findViewById(R.id.delete).performClick();
        assertEquals(List.of("Four", "One", "Two"), texts(playlist, R.id.title));
        // Deleting a single row is enough to uncheck the check-all box.
        assertEquals(false, all.isChecked());
        playlist(d).getView().findViewById(R.id.clear_playlist).performClick();
        assertEquals(List.of(), texts(playlist, R.id.title));
        tapRow(list(d), R.id.title, "Two");
        // Checking then unchecking must leave the playlist empty, whatever the earlier tap on Two
        // did.
        all.performClick();
        all.performClick();
        assertEquals(List.of(), texts(playlist, R.id.title));
    }

    @Test
    public void withoutStorageTheListsAreEmptyWithAToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MusicDialog d = openDialog();
        // MEDIA_REMOVED is set before the dialog opens; both the first list and tab 1's list come
        // up empty.
        assertEquals(0, list(d).getCount());
        tab(d, 1);
        assertEquals(0, list(d).getCount());
        assertEquals(h.app.getString(R.string.media_unavailible), ShadowToast.getTextOfLatestToast());
    }
}
