/*
 * Shows a list of Track objects in a ListView and lets other code query it by album, artist or id,
 * add tracks without repeating an id, and remove them. setItems must come before onCreateView to
 * seed the list, and the adapter then keeps that same list object rather than a copy, so getItems
 * hands out the live list. The play button passes that list to the OnDialogClose callback, and the
 * adapter's notifyDataSetChanged refreshes the MusicDialog given through setMusicDialog. The query
 * and edit methods read mAdapter, so they assume onCreateView has already run.
 */
package com.meldavan.mafon.system.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavan.mafon.R;

import java.util.ArrayList;

public class PlayListFragment extends Fragment implements AdapterView.OnItemClickListener{
	ListView mList;
	PlaylistAdapter mAdapter;
	
	MusicDialog.OnDialogClose callback;
	MusicDialog mDialog;
	/**
	 * Tracks given before the view exists; read only in onCreateView.
	 */
	ArrayList<Track> oldTracks;
	
	public void setItems (ArrayList<Track> tracks) {
		oldTracks = tracks;
	}
	
	public void setOnDialogClose (MusicDialog.OnDialogClose callback) {
		this.callback = callback;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.playlist, container, false);
		mList = (ListView) v.findViewById(R.id.list);
		mAdapter = new PlaylistAdapter(getActivity());
		if (oldTracks != null) {
			mAdapter.mItems = oldTracks;
		}
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		ViewGroup.LayoutParams lp = mList.getLayoutParams();
		
		// The list takes two thirds of the screen height, and multiplying before dividing keeps
		// integer precision, e.g. 1920 * 2 / 3 = 1280 pixels.
		lp.height = getActivity().getWindowManager().getDefaultDisplay().getHeight()*2/3;
		mList.setLayoutParams(lp);
		mList.setVerticalFadingEdgeEnabled(true);
		
		
		v.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callback.onClose(getItems());
			}
		});
		
		v.findViewById(R.id.clear_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing empties the shared list in place, so anyone holding the result of
				// getItems sees it empty too.
				mAdapter.mItems.clear();
				mAdapter.notifyDataSetChanged();
				if (mDialog != null) {
					mDialog.refresh();
				}
			}
		});
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
	}
	
	public boolean containsAlbum (String name) {
		for (int i = 0; i < mAdapter.mItems.size(); i++) {
			if (mAdapter.mItems.get(i).album.equals(name))
				return true;
		}
		return false;
	}
	
	public boolean containsArtist (String name) {
		for (int i = 0; i < mAdapter.mItems.size(); i++) {
			if (mAdapter.mItems.get(i).artist.equals(name))
				return true;
		}
		return false;
	}
	
	public boolean contains (Track track) {
		for (int i = 0; i < mAdapter.mItems.size(); i++) {
			if (mAdapter.mItems.get(i).id == track.id)
				return true;
		}
		return false;
	}
	
	/**
	 * Tracks match by id, so adding a track whose id is already present does nothing. The
	 * adapter's addItem does not notify the list, so callers refresh the view through
	 * notufyDatasetChanged.
	 */
	public void addItem (Track track) {
		for (int i = 0; i < mAdapter.mItems.size(); i++) {
			if (mAdapter.mItems.get(i).id == track.id)
				return;
		}
		mAdapter.addItem(track);
	}
	
	public void removeItem (Track track) {
		for (int i = 0; i < mAdapter.mItems.size(); i++) {
			if (mAdapter.mItems.get(i).id == track.id) {
				mAdapter.removeItem(track);
				break;
			}
		}
	}
	
	public void notufyDatasetChanged() {
		mAdapter.notifyDataSetChanged();
	}
	
	public ArrayList<Track> getItems () {
		return mAdapter.mItems;
	}
	
	public void setMusicDialog (MusicDialog dialog) {
		mDialog = dialog;
	}
	
	/**
	 * Holds the child views of one row so that a recycled row needs no findViewById calls.
	 */
	public static class RowHandler {
		TextView artist;
		TextView title;
		ImageButton delete;
	}
	
	public class PlaylistAdapter extends BaseAdapter {
		
		Context context;
		ArrayList<Track> mItems;
		
		public PlaylistAdapter (Context context) {
			this.context = context;
			mItems = new ArrayList<Track>();
		}
		
		public void addItem (Track track) {
			mItems.add(track);
		}
		
		public void removeItem (Track track) {
			// Stopping right after the remove matters, because continuing a for-each over a list
			// changed mid-loop would throw ConcurrentModificationException.
			for (Track t : mItems) {
				if (t.id == track.id) {
					mItems.remove(t);
					break;
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mDialog.refresh();
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Track getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not track ids, so they shift when an earlier row is removed.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RowHandler handler;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.playlist_row,parent, false);
				handler = new RowHandler ();
				handler.artist = (TextView) convertView.findViewById(R.id.artist);
				handler.title = (TextView) convertView.findViewById(R.id.title);
				handler.delete = (ImageButton) convertView.findViewById(R.id.delete);
				convertView.setTag(handler);
			}
			else
				handler = (RowHandler) convertView.getTag();
			Track track = getItem(position);
			handler.artist.setText(track.artist);
			handler.title.setText(track.title);
			// The listener is set anew on each bind because rows are recycled. It captures this
			// call's position, so a tap removes whatever track sits at that position then.
			handler.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PlayListFragment.this.removeItem(getItem(position));
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		
	}

}
