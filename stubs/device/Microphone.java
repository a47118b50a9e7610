package device;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * Stands in for the device's microphone: its PCM is a known pattern, the bytes 1, 2, 3, ... 100,
 * then 1, 2, ... again, going on from one read to the next.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
	private int next;

	@Override
	public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
		for (int i = 0; i < size; i++) {
			buffer.put(i, (byte) (next++ % 100 + 1));
		}
		return size;
	}
}
