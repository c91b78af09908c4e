/*
 * Backs a songs list with a MediaStore audio cursor, optionally limited to one album, and ties
 * each row's check box to membership in the shared PlayListFragment. Every getItem call moves the
 * cursor and builds a new Track, and checking a row adds or removes that track in the playlist.
 * When storage is not accessible no query runs and the list stays empty.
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

public class MusicPopupListAdapter extends BaseAdapter implements CheckableListAdapter {
	Context context;
	Cursor cursor;
	PlayListFragment mFragment;
public MusicPopupListAdapter(Context context,String album,PlayListFragment fragment) {
	this.context=context;
	this.mFragment=fragment;
	if(MainActivity.isStorageAccessible(context)){
		 Uri uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		 String[] cursor_cols={
		         MediaStore.Audio.Media._ID,
		         MediaStore.Audio.Media.ARTIST,
		         MediaStore.Audio.Media.ALBUM,
		         MediaStore.Audio.Media.TITLE,
		         MediaStore.Audio.Media.DURATION
		   	};
		String where=null;
		String[] whereArgs=null;
		// The album is bound as a selection argument instead of being spliced into the SQL, and
		// only rows flagged IS_MUSIC are listed in either case.
		if(album!=null){
			where=MediaStore.Audio.Media.ALBUM+" = ? and "+MediaStore.Audio.Media.IS_MUSIC+"=?";
			whereArgs= new String[]{album,"1"};
		}else where=MediaStore.Audio.Media.IS_MUSIC+"=1";
		// If the query returns null, getCount reports zero rows.
		cursor = context.getContentResolver().query(uri, cursor_cols,where, whereArgs, null);
	}

}

	@Override
	public boolean hasStableIds() {
		// Ids are MediaStore _ID values, which stay the same for a row across queries.
		return true;
	}

	@Override
	public int getCount() {
		return cursor==null?0:cursor.getCount();
	}

	@Override
	public Track getItem(int position) {
			// Requires a non-null cursor and 0 <= position < getCount(). The cursor is shared, so
			// each call repositions it.
			cursor.moveToPosition(position);
			Track track=new Track();
			track.id=cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			track.album=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			track.artist=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			track.title=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
			track.duration=cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
			// The playback URI is the external audio content URI with the row id appended.
			track.uri=Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(track.id));
			return track;
	}

	@Override
	public long getItemId(int position) {
		Track track=getItem(position);
		return track.id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RowHandler handler;
		if (convertView==null) {
			convertView=LayoutInflater.from(context).inflate(R.layout.row,parent,false);
			handler=new RowHandler();
			handler.artist=(TextView)convertView.findViewById(R.id.artist);
			handler.title=(TextView)convertView.findViewById(R.id.title);
			handler.check=(CheckBox)convertView.findViewById(R.id.check);
			convertView.setTag(handler);
		}else handler=(RowHandler)convertView.getTag();
		Track track=getItem(position);
		handler.artist.setText(track.artist);
		handler.title.setText(track.title);
		// The checked state comes from the playlist, not from the row, so a recycled row shows the
		// correct state for its new track.
		handler.check.setChecked(mFragment.contains(track));
		handler.check.setTag(position);
		// The listener is set again on every bind because a recycled row now holds a different
		// position.
		handler.check.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				check(v,position);				
			}
		});
		return convertView;
	}
	/**
	 * Applies the state of the passed box to every row: checked adds each track, unchecked removes
	 * each. With three rows, only i = 2 passes notify = true.
	 */
	@Override
	public void checkAll(View v){
		// The last row notifies the playlist, which refreshes its view and every list.
		for(int i=0;i<getCount();i++)
			check(v, i,i==getCount()-1);
		notifyDataSetChanged();
	}
	@Override
	public void check(View v, int position) {
		check(v,position,true);
	}
	/**
	 * With notify false, the playlist is changed but not refreshed; checkAll relies on this.
	 */
	public void check(View v, int position,boolean notify) {
		if(((CheckBox)v).isChecked())
			mFragment.addItem(getItem(position));
		else
			mFragment.removeItem(getItem(position));
		if (notify)
			mFragment.notufyDatasetChanged();
	}
	@Override
	public boolean isAllSelected() {
		for(int i=0;i<getCount();i++){
			if(!mFragment.contains(getItem(i)))
				return false;
		}
		return true;
	}
	/**
	 * Holds a row's child views in its tag, so a recycled row skips the findViewById lookups.
	 */
	public static class RowHandler{
		TextView title,artist;
		CheckBox check;
	}
}
