/*
 * Callback that MessageHandler calls with a message name and an optional Bundle.
 */
package com.meldavan.mafon.handlers;

import android.os.Bundle;

public interface Handler {
	
	public void onReceive(String message, Bundle bundle);

}
