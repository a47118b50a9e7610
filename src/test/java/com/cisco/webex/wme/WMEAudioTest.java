/*
 * Checks WMEAudioCapture and WMEAudioPlayback against Robolectric's audio shadows, with the
 * Microphone stub as the recorder's source and the engine shadows' static counters as the output
 * under test. Each test starts capture or playback on its own thread, polls the counters until
 * enough data has arrived, and then stops it. Log lines under the WMEAudio tag show which init and
 * effect paths ran. The static shadow state outlives a single test, so it is reset before every
 * one.
 */
package com.cisco.webex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import device.Microphone;
import engine.ShadowWMEAudioCapture;
import engine.ShadowWMEAudioPlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WMEAudioTest {
	private static final byte[] SINK = {7};
	private static final int MONO_IN = AudioFormat.CHANNEL_IN_MONO;
	private static final int PCM_16 = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * JUnit builds a new instance for each test, so every test gets an unstarted capture thread.
	 */
	private final WMEAudioCapture capture = new WMEAudioCapture(SINK);

	/** The microphone says 1, 2, 3, ... 100, 1, 2, ... */
	@Before
	public void setUp() {
		// The counters are static and would otherwise carry over from the previous test.
		ShadowWMEAudioCapture.reset();
		ShadowWMEAudioPlayback.reset();
		// A new Microphone restarts the byte pattern at 1.
		ShadowAudioRecord.setSource(new Microphone());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		// Fails the test if the condition still doesn't hold after about 10 s.
		assertTrue(condition.getAsBoolean());
	}

	private static int logCount(String text) {
		// Counts WMEAudio log lines containing the text, so a message logged twice counts 2.
		return (int) ShadowLog.getLogsForTag("WMEAudio").stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void captureSendsMicrophoneToEngine() throws Exception {
		capture.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes >= 9600);
		capture.stopCapture();
		assertFalse(capture.isAlive());
		// The reported value is the minimum buffer size in bytes halved into 16-bit samples; for
		// example, 3840 bytes gives 1920.
		assertEquals(AudioRecord.getMinBufferSize(48000, MONO_IN, PCM_16) / 2, ShadowWMEAudioCapture.lastValue);
		assertEquals(1, logCount("Leave capture thread"));
	}

	@Test
	public void effectsAnswerTheirBitAndApplyAtStart() throws Exception {
		// With no built-in effect present, each setter answers its own bit: AEC 1, AGC 2, NS 4.
		assertEquals(1, capture.setAECEnabled(true));
		assertEquals(2, capture.setAGCEnabled(true));
		assertEquals(4, capture.setNSEnabled(true));
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
				"00000000-0000-0000-0000-000000000001", AudioEffect.EFFECT_INSERT, "ns", "test"));
		// Once an NS descriptor exists, enabling NS answers 0, and disabling AGC answers 0 as
		// well.
		assertEquals(0, capture.setNSEnabled(true));
		assertEquals(0, capture.setAGCEnabled(false));

		capture.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes > 0);
		// While capture runs, disabling NS answers 8 instead.
		assertEquals(8, capture.setNSEnabled(false));
		capture.stopCapture();
		// The effect choices are applied and logged once, when the capture starts.
		assertEquals(1, logCount("Build-in NS is enabled"));
		assertEquals(1, logCount("Built-in AGC is not enabled"));
	}

	@Test
	public void wiredHeadsetRestartsCaptureAndBluetoothDoesNot() throws Exception {
		capture.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes > 0);
		// Notifications 3 and 4 leave the recorder alone: after 9600 more bytes there is still one
		// "init success".
		capture.SendDevcieNotification(3, 0, 0);
		capture.SendDevcieNotification(4, 0, 0);
		long seen = ShadowWMEAudioCapture.capturedBytes;
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes > seen + 9600);
		assertEquals(1, logCount("init success"));

		// Notification 1 rebuilds the recorder, which logs a second "init success".
		capture.SendDevcieNotification(1, 0, 0);
		waitFor(() -> logCount("init success") == 2);
		capture.stopCapture();
	}

	@Test
	public void eightBitFallsBackToNoRateAndEndsCapture() throws Exception {
		assertEquals(44100, WMEAudioCapture.GetValidSampleRate(44100, MONO_IN, PCM_16));
		// An 8-bit format has no valid rate, so the start below fails init and the thread ends
		// without sending any bytes.
		assertEquals(0, WMEAudioCapture.GetValidSampleRate(44100, MONO_IN, AudioFormat.ENCODING_PCM_8BIT));

		capture.startCapture(44100, MONO_IN, AudioFormat.ENCODING_PCM_8BIT, MediaRecorder.AudioSource.MIC);
		capture.join(10000);
		assertFalse(capture.isAlive());
		assertEquals(1, logCount("init fail"));
		assertEquals(0, ShadowWMEAudioCapture.capturedBytes);
	}

	/** The microphone fails: its reads answer an error code, or throw. */
	@Test
	public void failingReadsEndCaptureAndReleaseTheRecorder() throws Exception {
		// Keeps every AudioRecord that gets built, so the last one can be checked after each run.
		List<AudioRecord> records = new CopyOnWriteArrayList<AudioRecord>();
		boolean[] throwing = {false};
		ShadowAudioRecord.setSourceProvider(record -> {
			records.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
					if (throwing[0]) {
						throw new IllegalStateException("microphone gone");
					}
					// A negative read result, which ends the capture the same way a thrown read
					// does.
					return AudioRecord.ERROR_DEAD_OBJECT;
				}
			};
		});
		// The first pass fails by error code, the second by exception.
		for (boolean throwsOnRead : new boolean[] {false, true}) {
			throwing[0] = throwsOnRead;
			WMEAudioCapture failing = new WMEAudioCapture(SINK);
			failing.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
			failing.join(10000);
			assertFalse(failing.isAlive());
			// The recorder is released in both cases, which leaves it uninitialised.
			assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(records.size() - 1).getState());
		}
		assertEquals(0, ShadowWMEAudioCapture.capturedBytes);
	}

	/** A microphone held by another app: the recorder is made, but does not initialise. */
	@Implements(AudioRecord.class)
	public static class ShadowBusyAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// A fixed minimum size, so that building the recorder goes ahead.
			return 3840;
		}

		@Implementation
		protected int native_setup(Object recordThis, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int bufferSize, int[] sessionId, Parcel attributionSource,
				long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
			// Setup fails, so the recorder exists but never initialises.
			return AudioRecord.ERROR;
		}
	}

	/**
	 * The shadow is applied to this test only.
	 */
	@Test
	@Config(shadows = ShadowBusyAudioRecord.class)
	public void busyMicrophoneFailsInit() throws Exception {
		capture.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
		capture.join(10000);
		assertFalse(capture.isAlive());
		assertEquals(1, logCount("init fail"));
	}

	@Test
	public void playbackPlaysWhatCaptureSentThroughTheEcho() throws Exception {
		capture.startCapture(48000, MONO_IN, PCM_16, MediaRecorder.AudioSource.MIC);
		// Capture runs first, so the echo holds microphone data for playback to play.
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes >= 9600);
		capture.stopCapture();

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		AtomicReference<AudioTrack> track = new AtomicReference<AudioTrack>();
		ShadowAudioTrack.addAudioDataListener((audioTrack, audioData, format) -> {
			// Keeps the track, so its volume can be read after playback starts.
			track.set(audioTrack);
			played.write(audioData, 0, audioData.length);
		});
		WMEAudioPlayback playback = new WMEAudioPlayback(SINK);
		// Set before startPlayback; the test still finds it on the track, 32768 becoming 0.5.
		playback.setVolume(32768);
		playback.startPlayback(48000, AudioFormat.CHANNEL_OUT_MONO, PCM_16,
				AudioManager.STREAM_VOICE_CALL, AudioTrack.MODE_STREAM);
		waitFor(() -> ShadowWMEAudioPlayback.playedBytes >= 9600);
		// Read before stopPlayback, while the track is still in use.
		float volume = ReflectionHelpers.getField(track.get(), "mLeftVolume");
		playback.stopPlayback();

		// the microphone's pattern, from wherever the echo queue starts
		byte[] out = played.toByteArray();
		for (int i = 1; i < 9600; i++) {
			// Each byte follows the one before it in the pattern, so 37 is followed by 38 and 100
			// by 1, whatever offset playback starts from.
			assertEquals(out[i - 1] % 100 + 1, out[i]);
		}
		assertTrue(ShadowWMEAudioPlayback.lastPlayedSampleCount > 0);
		assertEquals(0.5f, volume, 0.001f);
		assertEquals(32768, playback.getVolume());
	}
}
