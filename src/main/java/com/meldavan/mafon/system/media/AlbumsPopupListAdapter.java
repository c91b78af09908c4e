/*
 * List adapter over the device's MediaStore albums, optionally limited to one artist, for choosing
 * playlist contents by album. Each row shows the artist and album with a checkbox whose state is
 * read from the PlayListFragment. Toggling the checkbox queries every music track of that album
 * and artist and adds or removes each one in the fragment. checkAll applies one checkbox's state
 * to all rows and asks the fragment to refresh once. When storage is not accessible the cursor
 * stays null and the list is empty.
 */
package com.meldavan.mafon.system.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldavan.mafon.MainActivity;
import com.meldavan.mafon.R;

public class AlbumsPopupListAdapter extends BaseAdapter implements CheckableListAdapter{

	Context context;
	/**
	 * Album rows queried once in the constructor; getItem moves this shared cursor on each call.
	 */
	Cursor cursor;
	
	PlayListFragment mFragment;
	
	public AlbumsPopupListAdapter(Context context, String artist, PlayListFragment fragment){
		this.context = context;
		if(MainActivity.isStorageAccessible(context)){
			Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			String[] cursor_cols = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM};
			String where = null;
			String[] whereArgs = null;
			if(artist != null){
				where = "artist = ?";
				whereArgs = new String[1];
				whereArgs[0] = artist;
			}
			// Without an artist, the where clause stays null and all albums are listed.
			cursor = context.getContentResolver().query(uri, cursor_cols, where, whereArgs, null);
		}
		mFragment = fragment;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getCount() {
		return cursor==null ? 0 : cursor.getCount();
	}

	@Override
	public Track getItem(int position) {
		cursor.moveToPosition(position);
		Track track = new Track();
        track.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
        track.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        track.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
		return track;
	}

	@Override
	public long getItemId(int position) {
		Track track = getItem(position);
		return track.id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RowHandler holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.album_row, parent, false);
			holder = new RowHandler();
			holder.artist = (TextView)convertView.findViewById(R.id.artist);
			holder.album = (TextView)convertView.findViewById(R.id.album);
			holder.check = (CheckBox)convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		}
		else{
			holder = (RowHandler)convertView.getTag();
		}
		
		Track track = getItem(position);
		holder.artist.setText(track.artist);
		holder.album.setText(track.album);
		// Checkbox state comes from the fragment, not the row, so a recycled view shows the
		// current selection.
		holder.check.setChecked(mFragment.containsAlbum(track.album));
		// The listener is replaced on every bind so a recycled view checks the position it now
		// shows.
		holder.check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				check(v, position);
				
			}
		});
		return convertView;
	}
	
	public static class RowHandler{
		TextView artist, album;
		CheckBox check;
	}

	@Override
	public void checkAll(View v) {
		for(int i=0;i<getCount();i++){
			check(v, i, i == getCount() - 1);
		}
		// Only the last row notifies the playlist, which refreshes its view and every list once.
		notifyDataSetChanged();
		
	}

	@Override
	public void check(View v, int position) {
		check(v, position, true);
		
	}
	
	/**
	 * The view must be a CheckBox, and its checked state decides add or remove for each matched
	 * track. A notify of false lets checkAll put off the fragment refresh until the last row.
	 */
	public void check(View v, int position, boolean notify){
		if(MainActivity.isStorageAccessible(context)){
			Track track = getItem(position);	
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] cursor_cols = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
		    String[] whereArgs = null;
		    String where;
		    // Without an album name, all music tracks on the device are affected. An album is
		    // matched with its artist, so a same-named album of another artist is left alone.
		    if(track.album != null){
		    	where = MediaStore.Audio.Media.ALBUM + " = ? and " + MediaStore.Audio.Media.ARTIST + " = ? and " + MediaStore.Audio.Media.IS_MUSIC +"=?";
		    	whereArgs = new String[3];
		    	whereArgs[0] = track.album;
		    	whereArgs[1] = track.artist;
		    	// IS_MUSIC is bound as "1" so only music entries match, not other audio.
		    	whereArgs[2] = "1";
		    }
		    else{
		    	where = MediaStore.Audio.Media.IS_MUSIC + "=1";
		    }
			Cursor c = context.getContentResolver().query(uri, cursor_cols, where, whereArgs, null);
			while(c.moveToNext()){
				Track t = new Track();
				t.id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
				t.album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
				t.artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
				t.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				t.duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
				// The track's content uri is the external audio uri with the media id appended as
				// a path segment.
				t.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(t.id));
				if(((CheckBox)v).isChecked()){
					mFragment.addItem(t);
				}
				else{
					mFragment.removeItem(t);
				}
			}
			c.close();
			if(notify){
				mFragment.notufyDatasetChanged();
			}
		}
	}

	@Override
	public boolean isAllSelected() {
		for(int i=0;i<getCount();i++){
			if(!mFragment.containsAlbum(getItem(i).album)){
				return false;
			}
		}
		return true;
	}
	
}
