/*
 * Playback drains bytes queued by ShadowWMEAudioCapture and counts them; UpdateInfo only records
 * its arguments and returns 0.
 */
package engine;

import android.util.Log;

import com.cisco.webex.wme.WMEAudioPlayback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stands in for the native engine's side of WMEAudioPlayback: it plays back what capture put into
 * the engine's echo queue.
 */
@Implements(WMEAudioPlayback.class)
public class ShadowWMEAudioPlayback {
	public static volatile long playedBytes;
	public static volatile int lastPlayedSampleCount;
	public static volatile int lastBufferSampleCount;

	@Implementation
	protected int OnPlaybackDataAndroid(byte[] sinkId, ByteBuffer buffer, int playbackBufferLen) {
		int filled = ShadowWMEAudioCapture.takeEcho(buffer, playbackBufferLen);
		playedBytes += filled;
		return filled;
	}

	@Implementation
	protected int UpdateInfo(byte[] sinkId, int playedSampleCount, int bufferSanpleCount) {
		lastPlayedSampleCount = playedSampleCount;
		lastBufferSampleCount = bufferSanpleCount;
		return 0;
	}

	@Implementation
	protected int LogPrint(byte[] sinkId, int priority, String message) {
		return Log.println(priority, "WMEAudio", message);
	}

	public static void reset() {
		playedBytes = 0;
		lastPlayedSampleCount = 0;
		lastBufferSampleCount = 0;
	}
}
