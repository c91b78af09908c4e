/*
 * Row-checking contract shared by the artist and album popup adapters.
 */
package com.meldavan.mafon.system.media;

import android.view.View;

public interface CheckableListAdapter {

	public void checkAll(View v);
	public void check(View v, int position);
	public boolean isAllSelected();
}
