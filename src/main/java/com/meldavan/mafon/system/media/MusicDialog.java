/*
 * Builds a tabbed track picker: a TabHost whose songs, albums and artist tabs swap list fragments
 * in one content area, beside a PlayListFragment that collects the chosen tracks. A tab change
 * clears the child back stack, detaches the three tab lists and adds or reattaches the one picked.
 * Tapping an artist or album row pushes a filtered albums or songs list onto that back stack, and
 * the back key pops it. Each back-stack change calls refresh, which rebinds every tagged list and
 * sets the check-all box from the active list. The single PlayListFragment is handed to each list
 * fragment, which passes it to its adapter.
 */
package com.meldavan.mafon.system.media;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldavan.mafon.R;
import com.meldavan.mafon.handlers.MessageHandler;

import java.util.ArrayList;

/**
 * Dialog that lets the user pick tracks from the song, album and artist lists into a playlist
 * shown beside them. It is only built through newInstance, so callback and oldTracks are plain
 * fields and are not kept in the arguments bundle; a copy that the system rebuilds is dropped, and
 * MusicPopup opens a new one with the service's playlist.
 */
public class MusicDialog extends DialogFragment {
	/**
	 * Created anew in every onCreateView and handed to each list fragment, so that all check boxes
	 * read and write this one playlist.
	 */
	PlayListFragment playlist;
	TabHost tHost;
	OnDialogClose callback;
	/**
	 * The tracks the playlist starts with, passed to PlayListFragment.setItems when the view is
	 * built.
	 */
	ArrayList<Track> oldTracks;
	
	/**
	 * MusicPopup's implementation sends the list as a "setplaylist" message and then dismisses the
	 * dialog.
	 */
	public interface OnDialogClose{
		public void onClose(ArrayList<Track> tracks);
	}

	static MusicDialog newInstance(ArrayList<Track> oldTracks,OnDialogClose callback){
		MusicDialog f = new MusicDialog();
		f.callback=callback;
		f.oldTracks=oldTracks;
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect before the dialog is created, which is why it is called here
		// and not in onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
		// A copy restored by the FragmentManager has no callback, so it is dropped; the receiver,
		// restored open, asks MusicPopup for a new dialog.
		if(callback==null)
			dismiss();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every dismissal of the added dialog sends "eject", including the one made from the close
		// callback; a dialog torn down with its old activity, or dropped, sends none.
		if(isAdded())
			MessageHandler.getInstance().invoke("eject", null);
		super.onDismiss(dialog);
	}
	/**
	 * Applies the state of the check-all box to the list now shown, and does nothing before any
	 * list is added. Every list fragment's adapter must implement CheckableListAdapter, or the
	 * cast throws.
	 */
	public void checkAll(View v){
		ListFragment active=getActiveFragment();
		if(active!=null)
			((CheckableListAdapter)(active.getListAdapter())).checkAll(v);
	}
/**
 * Rebinds each list the child manager still holds, hidden ones included, so their check boxes
 * follow playlist changes. It then checks the check-all box only if every row of the active list
 * is in the playlist.
 */
public void refresh(){
	FragmentManager fm=getChildFragmentManager();
	if(fm.findFragmentByTag("songs")!=null)
		((BaseAdapter)((ListFragment)fm.findFragmentByTag("songs")).getListAdapter()).notifyDataSetChanged();
	if(fm.findFragmentByTag("albums")!=null)
		((BaseAdapter)((ListFragment)fm.findFragmentByTag("albums")).getListAdapter()).notifyDataSetChanged();
	if(fm.findFragmentByTag("artist")!=null)
		((BaseAdapter)((ListFragment)fm.findFragmentByTag("artist")).getListAdapter()).notifyDataSetChanged();
	if(fm.findFragmentByTag("detail")!=null)
		((BaseAdapter)((ListFragment)fm.findFragmentByTag("detail")).getListAdapter()).notifyDataSetChanged();
	if(fm.findFragmentByTag("detailalbum")!=null)
		((BaseAdapter)((ListFragment)fm.findFragmentByTag("detailalbum")).getListAdapter()).notifyDataSetChanged();
	ListFragment active=getActiveFragment();
	if(active!=null)
		((CheckBox)getView().findViewById(R.id.check_all)).setChecked(
				((CheckableListAdapter)(active.getListAdapter())).isAllSelected());
}
/**
 * Returns the first added list in the order songs, albums, artist, detail, detailalbum, or null if
 * none is added. A detached list is not added, so a tab list hidden behind its detail list is
 * skipped.
 */
public ListFragment getActiveFragment() {
	FragmentManager fm=getChildFragmentManager();
		return fm.findFragmentByTag("songs")!=null&&fm.findFragmentByTag("songs").isAdded()?
				(ListFragment)fm.findFragmentByTag("songs"):
				fm.findFragmentByTag("albums")!=null&&fm.findFragmentByTag("albums").isAdded()?
				(ListFragment)fm.findFragmentByTag("albums"):
				fm.findFragmentByTag("artist")!=null&&fm.findFragmentByTag("artist").isAdded()?
				(ListFragment)fm.findFragmentByTag("artist"):
				fm.findFragmentByTag("detail")!=null&&fm.findFragmentByTag("detail").isAdded()?
				(ListFragment)fm.findFragmentByTag("detail"):
				fm.findFragmentByTag("detailalbum")!=null&&fm.findFragmentByTag("detailalbum").isAdded()?
				(ListFragment)fm.findFragmentByTag("detailalbum"):
				null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A ColorDrawable with color 0 is fully transparent, so only the layout's own backgrounds
		// show.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View v = inflater.inflate(R.layout.music_dialog, container);
		tHost = (TabHost) v.findViewById(android.R.id.tabhost);
		tHost.setup();
		// setItems and setOnDialogClose are called before the add is committed, so the playlist
		// has its data and close callback before it builds its view.
		playlist=new PlayListFragment();
		playlist.setMusicDialog(this);
		playlist.setOnDialogClose(callback);
		playlist.setItems(oldTracks);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.playlist, playlist);
		ft.commit();
		// Pushing or popping a detail list changes the shown list, and the new list can differ in
		// whether all its rows are selected.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				refresh();
			}
		});

		tHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				FragmentManager fm=getChildFragmentManager();
				// Pops every detail list so that a tab switch starts from the tab's top-level
				// list.
				if(fm.getBackStackEntryCount()>0){
					for(int i=0;i<fm.getBackStackEntryCount();i++)
						fm.popBackStack();
				}
				SongsFragment songsFragment = (SongsFragment) fm.findFragmentByTag("songs");
				AlbumsFragment albumsFragment = (AlbumsFragment) fm.findFragmentByTag("albums");
				ArtistFragment artistFragment = (ArtistFragment) fm.findFragmentByTag("artist");
				// One transaction hides whichever tab list was shown and shows the chosen one.
				FragmentTransaction ft = fm.beginTransaction();
				if (songsFragment != null)
					ft.detach(songsFragment);
				if (albumsFragment != null)
					ft.detach(albumsFragment);
				if (artistFragment != null)
					ft.detach(artistFragment);
				
				if(tabId.equalsIgnoreCase("songs")){
					if(songsFragment == null){
						songsFragment = new SongsFragment();
						songsFragment.setCallback(playlist);
						ft.add(R.id.realtabcontent,songsFragment,"songs");
					}else{
						// A reattached fragment runs onCreateView again and builds a new adapter
						// from its stored playlist reference.
						songsFragment.setCallback(playlist);
						ft.attach(songsFragment);
					}
				}else if(tabId.equalsIgnoreCase("albums")){
					if(albumsFragment == null){
						albumsFragment = new AlbumsFragment();
						albumsFragment.setCallback(playlist);
						ft.add(R.id.realtabcontent,albumsFragment,"albums");
					}else{
						ft.attach(albumsFragment);
					}
				}else if(tabId.equalsIgnoreCase("artist")){
					if(artistFragment == null){
						artistFragment = new ArtistFragment();
						artistFragment.setCallback(playlist);
						ft.add(R.id.realtabcontent,artistFragment,"artist");
					}else{
						ft.attach(artistFragment);
					}
				}
				ft.commit();
			}
		});
		
		// The change listener is set before any addTab because adding the first tab selects it and
		// fires the listener, which adds the songs list.
		TabHost.TabSpec tSpecSongs = tHost.newTabSpec("songs");
		TextView label= (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null);
		label.setText(getResources().getString(R.string.song));
		tSpecSongs.setIndicator(label);
		// The tab content is an empty view; the real lists are placed in realtabcontent by the tab
		// listener.
		tSpecSongs.setContent(new DummyTabContent(getActivity()));
		tHost.addTab(tSpecSongs);
		

		TabHost.TabSpec tSpecAlbums = tHost.newTabSpec("albums");
		TextView labelAlbums= (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null);
		labelAlbums.setText(getResources().getString(R.string.album));
		tSpecAlbums.setIndicator(labelAlbums);
		tSpecAlbums.setContent(new DummyTabContent(getActivity()));
		tHost.addTab(tSpecAlbums);

		TabHost.TabSpec tSpecArtists = tHost.newTabSpec("artist");
		TextView labelArtists= (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tab_indicator, null);
		labelArtists.setText(getResources().getString(R.string.artist));
		tSpecArtists.setIndicator(labelArtists);
		tSpecArtists.setContent(new DummyTabContent(getActivity()));
		tHost.addTab(tSpecArtists);
		tHost.getTabWidget().setStripEnabled(false);
		
		// Only ACTION_DOWN is handled, so each press pops one detail list. Returning false with an
		// empty back stack lets the dialog's normal back handling close it.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
					if(getChildFragmentManager().getBackStackEntryCount()>0){
						getChildFragmentManager().popBackStack();
						return true;
					}
				}
				return false;
			}
		});
		v.findViewById(R.id.check_all).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkAll(v);
			}
		});
		return v;
	}

	/**
	 * Lists artists; tapping a row opens that artist's albums as a detail list tagged detailalbum.
	 */
	public static class ArtistFragment extends ListFragment {
		PlayListFragment mFragment;
		public void setCallback(PlayListFragment fragment){
			this.mFragment=fragment;
		}
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			AlbumsFragment f=new AlbumsFragment(((Track)(l.getAdapter().getItem(position))).artist);
			f.setCallback(mFragment);
			// The detail list goes into this fragment's own container (getId), and this list is
			// detached in the same back-stack entry, so one pop removes the detail and reattaches
			// this list.
			getFragmentManager().beginTransaction().add(getId(),f,"detailalbum").detach(this).addToBackStack("detailalbum").commit();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The adapter is rebuilt every time the view is created, including after a reattach.
			setListAdapter(new ArtistPopupListAdapter(getActivity(), mFragment));
			View v=super.onCreateView(inflater, container, savedInstanceState);
			ListView l=(ListView)(v.findViewById(android.R.id.list));
			l.setVerticalFadingEdgeEnabled(true);
			ViewGroup.LayoutParams lp=l.getLayoutParams();
			// The list is sized to two thirds of the display height; for example, a
			// 1920-pixel-tall display gives 1920*2/3 = 1280 pixels.
			lp.height=getActivity().getWindowManager().getDefaultDisplay().getHeight()*2/3;
			l.setLayoutParams(lp);
			return v;
		}
		@Override
		public void onStart() {
			super.onStart();
			// Done in onStart because getListView needs the view that onCreateView has just built.
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	/**
	 * Lists albums, filtered by mArtist when opened from an artist row. Tapping a row opens that
	 * album's songs as a detail list tagged detail.
	 */
	public static class AlbumsFragment extends ListFragment {
		PlayListFragment mFragment;
		public void setCallback(PlayListFragment fragment){
			this.mFragment=fragment;
		}
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			SongsFragment f=new SongsFragment(((Track)(l.getAdapter().getItem(position))).album);
			f.setCallback(mFragment);
			getFragmentManager().beginTransaction().add(getId(), f,"detail").detach(this).addToBackStack("detail").commit();
		}
		String mArtist=null;
		/**
		 * The framework re-creates fragments through the no-argument constructor, which leaves
		 * mArtist null.
		 */
		public AlbumsFragment(){}
		public AlbumsFragment(String artist) {
			mArtist=artist;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			setListAdapter(new AlbumsPopupListAdapter(getActivity(),mArtist,mFragment));
			View v=super.onCreateView(inflater, container, savedInstanceState);
			ListView l=(ListView)(v.findViewById(android.R.id.list));
			l.setVerticalFadingEdgeEnabled(true);
			ViewGroup.LayoutParams lp=l.getLayoutParams();
			lp.height=getActivity().getWindowManager().getDefaultDisplay().getHeight()*2/3;
			l.setLayoutParams(lp);
			return v;
		}
		@Override
		public void onStart() {
			super.onStart();
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	/**
	 * Lists songs and toggles a row's playlist membership on tap. mAlbum limits the list to one
	 * album, or lists all music when it is null.
	 */
	public static class SongsFragment extends ListFragment {
		PlayListFragment mFragment;
		public void setCallback(PlayListFragment fragment){
			this.mFragment=fragment;
		}
		String mAlbum=null;
		public SongsFragment(){}
		public SongsFragment(String album) {
			this.mAlbum=album;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			setListAdapter(new MusicPopupListAdapter(getActivity(),mAlbum,mFragment));
			View v=super.onCreateView(inflater, container, savedInstanceState);
			ListView l=(ListView)(v.findViewById(android.R.id.list));
			l.setVerticalFadingEdgeEnabled(true);
			ViewGroup.LayoutParams lp=l.getLayoutParams();
			lp.height=getActivity().getWindowManager().getDefaultDisplay().getHeight()*2/3;
			l.setLayoutParams(lp);
			return v;
		}

		/**
		 * The box is toggled first because check reads isChecked to decide between adding and
		 * removing the track.
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			((CheckBox)v.findViewById(R.id.check)).toggle();
			((CheckableListAdapter)(getListAdapter())).check(v.findViewById(R.id.check), position);
		}
	}

	/**
	 * Supplies each tab with an empty placeholder view, because the tab content is managed as
	 * fragments.
	 */
	public static class DummyTabContent implements TabHost.TabContentFactory {
		private Context mContext;

		public DummyTabContent(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			return v;
		}
	}
}
