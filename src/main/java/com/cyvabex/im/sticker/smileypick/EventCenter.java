/*
 * Routes events between components through a static registry that keeps one listener per int key.
 * Registering a second listener with the same key replaces the first. Dispatching to a key with no
 * listener does nothing.
 */
package com.cyvabex.im.sticker.smileypick;

import android.util.SparseArray;

public class EventCenter {
	private static SparseArray<EventListener> listeners = new SparseArray<>();

	public static synchronized void register(EventListener listener) {
		try {
			listeners.put(listener.getEventKey(), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void unregister(EventListener listener) {
		try {
			listeners.remove(listener.getEventKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs under the class lock, so onEvent executes while register and unregister are blocked.
	 * Any exception thrown by the listener is printed and not passed back to the caller.
	 */
	public static synchronized void dispatch(int key, String msg, Object data) {
		try {
			EventListener listener = listeners.get(key);
			if (listener != null) {
				listener.onEvent(msg, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public interface EventListener {
		int getEventKey();

		void onEvent(String msg, Object data);
	}
}
