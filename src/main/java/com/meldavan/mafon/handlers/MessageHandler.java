/*
 * Process-wide publish/subscribe registry keyed by message name, reached through a lazily created
 * singleton. Handlers are held through weak references, so registering does not keep them alive.
 * invoke calls each live handler for a name in registration order, and removeHandler unregisters a
 * handler from every name.
 */
package com.meldavan.mafon.handlers;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageHandler {
	
	Map<String, ArrayList<WeakReference<Handler>>> handlers = new HashMap<String, ArrayList<WeakReference<Handler>>>();
	
	private static MessageHandler instance;
	
	public static MessageHandler getInstance(){
		if(instance == null){
			instance = new MessageHandler();
		}
		return instance;
	}
	
	private MessageHandler(){
		
	}
	
	public void addHandler(String message, Handler handler){
		if(!handlers.containsKey(message)){
			handlers.put(message, new ArrayList<WeakReference<Handler>>());
		}
		// Duplicates are not checked, so a handler added twice is called twice.
		handlers.get(message).add(new WeakReference<Handler>(handler));
	}
	
	public void invoke(String message, Bundle bundle){
		ArrayList<WeakReference<Handler>> actions = handlers.get(message);
		if(actions != null){
			for(WeakReference<Handler> el : actions){
				if(el.get() != null){
					el.get().onReceive(message, bundle);
				}
			}
		}
	}
	
	public void removeHandler(Handler handler){
		Iterator<String> i = handlers.keySet().iterator();
		while(i.hasNext()){
			String key = i.next();
			int j = 0;
			// Also drops references whose handler was already collected
			while(j < handlers.get(key).size()){
				if(handlers.get(key).get(j).get() == null || handlers.get(key).get(j).get().equals(handler)){
					// Removing shifts later entries down, so j only advances when the entry is
					// kept.
					handlers.get(key).remove(j);
				}else{
					j++;
				}
			}
		}
	}

}
