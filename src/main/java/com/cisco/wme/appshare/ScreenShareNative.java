package com.cisco.wme.appshare;

/**
 * Implemented in native code; Java calls these to report capture events.
 */
public class ScreenShareNative {

	// native call back interfaces
	public static native void OnScreenShareCapturerCleanup();

	// reports a change of the captured display size
	public static native void OnCaptureDisplaySizeChanged(int displayWidth,
			int displayHeight);

	public static native void OnCaptureData(int captureFPS,
			ScreenShareCaptureDataPackage captureDataPackage);
}
