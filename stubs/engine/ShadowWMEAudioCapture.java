package engine;

import android.util.Log;

import com.cisco.webex.wme.WMEAudioCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stands in for the native engine's side of WMEAudioCapture. The engine here is an echo: captured
 * PCM goes into one bounded queue, and playback takes it out again.
 */
@Implements(WMEAudioCapture.class)
public class ShadowWMEAudioCapture {
	/** The queue keeps the last 192,000 bytes, two seconds of 48 kHz mono 16-bit PCM. */
	static final int ECHO_LIMIT = 192000;
	private static final ArrayDeque<Byte> echo = new ArrayDeque<Byte>();
	public static volatile long capturedBytes;
	public static volatile int lastFlag;
	public static volatile int lastValue;

	@Implementation
	protected void OnCaptureDataAndroid(byte[] sinkId, ByteBuffer buffer, int size) {
		synchronized (echo) {
			for (int i = 0; i < size; i++) {
				if (echo.size() == ECHO_LIMIT) {
					echo.removeFirst();
				}
				echo.addLast(buffer.get(i));
			}
			capturedBytes += size;
		}
	}

	@Implementation
	protected int UpdateInfo(byte[] sinkId, int flag, int value) {
		lastFlag = flag;
		lastValue = value;
		return 0;
	}

	@Implementation
	protected int LogPrint(byte[] sinkId, int level, String infomation) {
		return Log.println(level, "WMEAudio", infomation);
	}

	/** Fills the buffer from its start with queued PCM, and answers how many bytes it filled. */
	static int takeEcho(ByteBuffer buffer, int max) {
		synchronized (echo) {
			int filled = 0;
			while (filled < max && !echo.isEmpty()) {
				buffer.put(filled++, echo.removeFirst());
			}
			return filled;
		}
	}

	public static void reset() {
		synchronized (echo) {
			echo.clear();
			capturedBytes = 0;
		}
		lastFlag = 0;
		lastValue = 0;
	}
}
