package com.meldavan.mafon;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldavan.mafon.controls.Button;
import com.meldavan.mafon.system.media.MusicDialog;
import com.meldavan.mafon.system.media.PlayListFragment;
import com.meldavan.mafon.system.media.PlayerService;

import host.PhoneHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** The app started as the README starts it, and what a user does in its music dialog. */
public abstract class AppDriver {
    PhoneHost h;

    @Before
    public void start() throws Exception {
        h = PhoneHost.start(PhoneHost.SAMPLE_MUSIC);
    }

    static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    MusicDialog openDialog() {
        h.tap(h.element(Button.class, "eject"));
        h.frames(700);
        return (MusicDialog) h.activity.get().getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static ListView list(MusicDialog d) {
        return d.getActiveFragment().getListView();
    }

    static PlayListFragment playlist(MusicDialog d) {
        return (PlayListFragment) d.getChildFragmentManager().findFragmentById(R.id.playlist);
    }

    /** The texts of that TextView in each row of a list, after a frame has laid them out. */
    List<String> texts(ListView l, int id) {
        h.frames(32);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < l.getChildCount(); i++) {
            texts.add(((TextView) l.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The first row of the list whose TextView of that id shows the text. */
    View row(ListView l, int id, String text) {
        return l.getChildAt(texts(l, id).indexOf(text));
    }

    void tapRow(ListView l, int id, String text) {
        View row = row(l, id, text);
        int position = l.getPositionForView(row);
        l.performItemClick(row, position, l.getItemIdAtPosition(position));
        h.frames(32);
    }

    void tab(MusicDialog d, int index) {
        ((TabHost) d.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        h.frames(32);
    }

    void check(ListView l, int id, String text) {
        row(l, id, text).findViewById(R.id.check).performClick();
        h.frames(32);
    }

    /** Picks the songs in the music dialog and confirms them with Play. */
    void confirm(String... titles) {
        MusicDialog d = openDialog();
        for (String title : titles) {
            tapRow(list(d), R.id.title, title);
        }
        playlist(d).getView().findViewById(R.id.play).performClick();
        h.frames(700);
    }

    PlayerService.PlayerBinder binder() {
        return h.view.mafon.getBinder();
    }
}
