/*
 * Keeps one lazily created context around a ScreenShareCapturer for MediaProjection screen
 * capture. init creates the capturer on first use and hands it the permission result plus a
 * callback. When the projection stops, that callback tells every registered stop listener and then
 * calls finit. finit cleans up capture but keeps the capturer, while destroyInstance also drops
 * the capturer and the singleton and tells native code.
 */
package com.cisco.wme.appshare;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class ScreenShareContext {
	private static ScreenShareContext instance = null;
	public static String traceTag = "[ScreenShare],[Core],[Java]";
	public static final int SCREEN_CAPTURER_SUCCESS = 0;
	public static final int SCREEN_CAPTURER_FAIL = (-1);
	public static String LOG_TAG = traceTag + ",[ScreenShareContext],";

	protected boolean mInited = false;
	protected ScreenShareCapturer mScreenShareCapturer = null;

	public interface OnShareStoppedListener {
		void onShareStopped();
	}

	protected Set<OnShareStoppedListener> listeners = new HashSet<OnShareStoppedListener>();

	private ScreenShareContext() {
		/*
		 * do not do something.
		 */
	}

	public static ScreenShareContext getInstance() {
		if (instance == null) {
			instance = new ScreenShareContext();
		}

		return instance;
	}

	/**
	 * Always returns null; the cleanup and the native notice run only when an instance exists.
	 */
	public static ScreenShareContext destroyInstance() {
		if (instance != null) {
			if (instance.mScreenShareCapturer != null) {
				instance.mScreenShareCapturer.cleanUpCapture();
			}
			instance.mScreenShareCapturer = null;
			/* notify the native side of the cleanup */
			ScreenShareNative.OnScreenShareCapturerCleanup();
		}

		instance = null;
		return instance;
	}

	/**
	 * Unlike getInstance, this never creates the context; it returns null until one exists.
	 */
	public static ScreenShareCapturer getScreenShareCapturer() {
		if (instance == null) {
			return null;
		} else {
			return ScreenShareContext.getInstance().mScreenShareCapturer;
		}
	}

	public boolean init(Context appContext, int resultCode,
			Intent resultIntent) {
		if (!isSupportScreenCapture()) {
			Log.e(LOG_TAG,
					"Don't support MediaProjection before API level 21!!"
							+ " current API level=" + Build.VERSION.SDK_INT);
			return false;
		}
		Log.i(LOG_TAG, "init enter " + "mInited=" + mInited);
		// After a successful init, later calls return true at once and ignore their new resultCode
		// and intent.
		if (mInited) {
			return mInited;
		}

		// The capturer survives finit, so a re-init after a stop reuses the same object.
		if (null == mScreenShareCapturer) {
			mScreenShareCapturer = new ScreenShareCapturer(appContext);
		}

		MediaProjection.Callback listenerCallback = new MediaProjection.Callback() {
			@Override
			public void onStop() {
				Log.i(LOG_TAG,
						"MediaProjection.Callback listenerCallback >> onStop");

				// Listeners run before finit, so they see the capture still set up. A copy is walked,
				// so a listener may unregister itself, or register another, from its callback.
				synchronized (listeners) {
					for (OnShareStoppedListener listener : new HashSet<OnShareStoppedListener>(listeners)) {
						listener.onShareStopped();
					}
				}

				finit();
			}
		};

		// Only a return of SCREEN_CAPTURER_SUCCESS (0) marks the context inited; a failure such as
		// -1 leaves mInited false, so the next init tries again.
		mInited = (SCREEN_CAPTURER_SUCCESS == mScreenShareCapturer
				.initCaptureProjectionContext(resultCode, resultIntent,
						listenerCallback));

		Log.i(LOG_TAG, "init end with ret=" + mInited);
		return mInited;
	}

	public void registerCallback(OnShareStoppedListener callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback should not be null");
		}

		synchronized (listeners) {
			listeners.add(callback);
		}
	}

	public void unregisterCallback(OnShareStoppedListener callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback should not be null");
		}

		synchronized (listeners) {
			listeners.remove(callback);
		}
	}

	/**
	 * Resets the flag so init can run again; registered listeners stay registered.
	 */
	public void finit() {
		Log.i(LOG_TAG, "finit enter " + "mInited=" + mInited);

		if (mScreenShareCapturer != null) {
			mScreenShareCapturer.cleanUpCapture();
		}
		mInited = false;
	}

	/**
	 * LOLLIPOP is API level 21, so a device on level 20 gets false and init refuses to start.
	 */
	public boolean isSupportScreenCapture() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	public int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns SCREEN_CAPTURER_FAIL (-1) when init has not yet created a capturer.
	 */
	public int EnableCaptureLockedScreen(boolean bCaptureLockedScreen) {
		if (mScreenShareCapturer != null) {
			mScreenShareCapturer
					.EnableCaptureLockedScreen(bCaptureLockedScreen);

			return SCREEN_CAPTURER_SUCCESS;
		} else {
			return SCREEN_CAPTURER_FAIL;
		}
	}
}
