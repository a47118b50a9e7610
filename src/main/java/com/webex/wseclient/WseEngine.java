package com.webex.wseclient;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners that want to hear of display rotations, and tells them when the app reports
 * one.
 */
public class WseEngine {
	public interface OnDisplayChangeListener {
		void OnDisplayRotationChanged(int rotation);
	}

	private static final CopyOnWriteArraySet<OnDisplayChangeListener> displayChangeListeners =
			new CopyOnWriteArraySet<OnDisplayChangeListener>();

	public static void registerDisplayChangedCallback(OnDisplayChangeListener listener) {
		displayChangeListeners.add(listener);
	}

	public static void unregisterDisplayChangedCallback(OnDisplayChangeListener listener) {
		displayChangeListeners.remove(listener);
	}

	/**
	 * Called by the app when its display turns; passes the new rotation to every registered
	 * listener.
	 */
	public static void notifyDisplayRotationChanged(int rotation) {
		for (OnDisplayChangeListener listener : displayChangeListeners) {
			listener.OnDisplayRotationChanged(rotation);
		}
	}
}
