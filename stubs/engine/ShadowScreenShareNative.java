/*
 * OnCaptureData copies the buffer up to its limit, so lastData keeps the frame; all counters are
 * static and stay until reset.
 */
package engine;

import com.cisco.wme.appshare.ScreenShareCaptureDataPackage;
import com.cisco.wme.appshare.ScreenShareNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the native engine's side of ScreenShareNative: it keeps what the capturer hands
 * over, the display size, the frames and the cleanups.
 */
@Implements(ScreenShareNative.class)
public class ShadowScreenShareNative {
	public static volatile int displayWidth;
	public static volatile int displayHeight;
	public static volatile int frameCount;
	public static volatile int cleanupCount;
	public static volatile int lastFps;
	public static volatile ScreenShareCaptureDataPackage.ScreenShareCaptureDataFormat lastFormat;
	public static volatile int lastWidth;
	public static volatile int lastHeight;
	public static volatile int lastRowStride;
	public static volatile byte[] lastData;

	@Implementation
	protected static void OnScreenShareCapturerCleanup() {
		cleanupCount++;
	}

	@Implementation
	protected static void OnCaptureDisplaySizeChanged(int displayWidth, int displayHeight) {
		ShadowScreenShareNative.displayWidth = displayWidth;
		ShadowScreenShareNative.displayHeight = displayHeight;
	}

	@Implementation
	protected static synchronized void OnCaptureData(int captureFPS,
			ScreenShareCaptureDataPackage captureDataPackage) {
		ByteBuffer data = captureDataPackage.data;
		byte[] copy = new byte[data.limit()];
		for (int i = 0; i < copy.length; i++) {
			copy[i] = data.get(i);
		}
		lastFps = captureFPS;
		lastFormat = captureDataPackage.nFormat;
		lastWidth = captureDataPackage.nWidth;
		lastHeight = captureDataPackage.nHeight;
		lastRowStride = captureDataPackage.nRowStride;
		lastData = copy;
		frameCount++;
	}

	public static void reset() {
		displayWidth = 0;
		displayHeight = 0;
		frameCount = 0;
		cleanupCount = 0;
		lastFps = 0;
		lastFormat = null;
		lastWidth = 0;
		lastHeight = 0;
		lastRowStride = 0;
		lastData = null;
	}
}
