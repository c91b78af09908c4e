/*
 * Opens the track picker when it receives "receiver" and stores the latest list sent with
 * "setplaylist", both arriving through MessageHandler. The dialog is shown on the UI thread
 * through parent.post, seeded with the stored tracks. Its close callback sends the picked list
 * back as "setplaylist".
 */
package com.meldavan.mafon.system.media;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.meldavan.mafon.Mafon;
import com.meldavan.mafon.MainActivity;
import com.meldavan.mafon.handlers.Handler;
import com.meldavan.mafon.handlers.MessageHandler;

import java.util.ArrayList;

public class MusicPopup implements Handler {
	PopupWindow popup;
	MusicPopupListAdapter adapter;
	MainActivity activity;
	View parent;
	MusicDialog dialog;
	ArrayList<Track> oldTracks;
	Mafon mafon;
	
public MusicPopup(View mainView,MainActivity m,Mafon mafon) {
	this.activity=m;
	this.parent=mainView;
	this.mafon=mafon;
}
@Override
public void onReceive(String message, Bundle data)  {
	if (message.equals("receiver")) {
		parent.post(new Runnable() {
			
			@Override
			public void run() {
			// A popup built by a recreated activity has had no "setplaylist" yet; the service still
			// holds the last playlist.
			if(oldTracks==null&&mafon.getBinder()!=null)
				oldTracks=mafon.getBinder().getPlaylist();
			dialog=MusicDialog.newInstance(
				oldTracks,new MusicDialog.OnDialogClose() {
					
					@Override
					public void onClose(ArrayList<Track> tracks) {
						Bundle b=new Bundle();
						b.putSerializable("tracks", tracks);
						MessageHandler.getInstance().invoke("setplaylist", b);
						// Dismissing while the dialog is added makes MusicDialog.onDismiss send
						// "eject".
						dialog.dismiss();
					}
				});
			dialog.show(activity.getSupportFragmentManager(),"dialog");
		}}
		);
	
}else if("setplaylist".equals(message)){
	// data must hold a serializable list under "tracks". The next dialog opens with this list.
	oldTracks=(ArrayList<Track>)data.getSerializable("tracks");
}
}
}
