/*
 * Drives the audio and screen-share classes on Robolectric and reads each result back from static
 * fields of the engine shadows or from an AudioTrack listener, not from the classes themselves.
 * Audio runs first: capture is started, left to gather data, sent a device notification and
 * stopped, and then playback runs the same way. Screen share needs its calls in order: init with
 * the grant's intent, then getScreenShareCapturer and startCapture. After that, each show paints a
 * frame and idles every looper so that the frame reaches the engine. Size, rate and rotation
 * changes post a rebuild to the capture's thread, so idle() has to run before the next frame.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.cisco.webex.wme.WMEAudioCapture;
import com.cisco.webex.wme.WMEAudioPlayback;
import com.cisco.wme.appshare.ScreenShareCapturer;
import com.cisco.wme.appshare.ScreenShareContext;
import com.webex.wseclient.WseEngine;

import device.Microphone;
import device.ProjectionGrant;
import device.ShadowVirtualDisplay;
import engine.ShadowScreenShareNative;
import engine.ShadowWMEAudioCapture;
import engine.ShadowWMEAudioPlayback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part, the engine's native layer inside an app, from start to end: audio capture
 * and playback, then a screen share. After each step it prints what the engine's stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	/**
	 * Both the capture and the playback constructors are given this same one-byte array.
	 */
	private static final byte[] SINK = {1};

	/**
	 * Polls at most 1000 times with 10 ms sleeps, about 10 s in all, and returns quietly if the
	 * condition never holds, whereas the test class's version asserts.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the queued work of every looper Robolectric knows, including the capture's own thread,
	 * not only the main one.
	 */
	private static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	/** The screen shows a colour some time after the last frame, and every looper handles it. */
	private static void show(int color, long afterMs) {
		// The clock moves before painting because the capturer drops frames that arrive inside its
		// frame interval; at 2 fps a frame 300 ms after the last kept one is dropped.
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
		ShadowVirtualDisplay.showScreen(color);
		idle();
	}

	/**
	 * Needs at least one delivered frame, since lastData is null until then; the first four bytes
	 * are one pixel in R, G, B, A order.
	 */
	private static void printFrame(String step) {
		byte[] data = ShadowScreenShareNative.lastData;
		System.out.println(">> " + step + ": engine has " + ShadowScreenShareNative.frameCount + " frames, last "
				+ ShadowScreenShareNative.lastWidth + "x" + ShadowScreenShareNative.lastHeight + " at "
				+ ShadowScreenShareNative.lastFps + " fps, first pixel RGBA "
				+ String.format("%02x%02x%02x%02x", data[0], data[1], data[2], data[3]));
	}

	@Test
	public void run() throws Exception {
		// Sends the engine's log lines to stdout, interleaved with the printed steps.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();

		// 1. Audio. The microphone says 1, 2, 3, ... 100, 1, 2, ...
		ShadowAudioRecord.setSource(new Microphone());
		WMEAudioCapture capture = new WMEAudioCapture(SINK);
		// Registers a built-in noise suppressor, so setNSEnabled(true) answers 0 here instead of
		// 4, while AEC and AGC still answer 1 and 2, as WMEAudioTest checks.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_NS.toString(),
				"00000000-0000-0000-0000-000000000001", AudioEffect.EFFECT_INSERT, "ns", "example"));
		System.out.println(">> effects: AEC " + capture.setAECEnabled(true) + ", AGC " + capture.setAGCEnabled(true)
				+ ", NS " + capture.setNSEnabled(true));
		capture.startCapture(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		// 9600 bytes is 100 ms of 48000 Hz mono 16-bit audio: 48000 × 2 bytes × 0.1 s.
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes >= 9600);
		System.out.println(">> capturing: engine got " + ShadowWMEAudioCapture.capturedBytes
				+ " bytes, delay " + ShadowWMEAudioCapture.lastValue + " samples");
		// Notification 1 makes the capture build its recorder again; WMEAudioTest sees a second
		// "init success" for it and none for 3 or 4.
		capture.SendDevcieNotification(1, 0, 0);
		// Taken before waiting, so the next wait counts only data captured after the restart.
		long beforePlug = ShadowWMEAudioCapture.capturedBytes;
		waitFor(() -> ShadowWMEAudioCapture.capturedBytes >= beforePlug + 9600);
		System.out.println(">> headset plugged in: engine got " + ShadowWMEAudioCapture.capturedBytes + " bytes");
		capture.stopCapture();
		System.out.println(">> capture stopped, thread alive: " + capture.isAlive());
		// A 16-bit format answers the asked rate, 44100, while 8-bit answers 0.
		System.out.println(">> GetValidSampleRate(44100) = " + WMEAudioCapture.GetValidSampleRate(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte any AudioTrack is given, to compare with what the engine handed out.
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.write(audioData, 0, audioData.length));
		WMEAudioPlayback playback = new WMEAudioPlayback(SINK);
		playback.startPlayback(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioManager.STREAM_VOICE_CALL, AudioTrack.MODE_STREAM);
		// 32768 puts the track's volume at 0.5, as WMEAudioTest reads from mLeftVolume, and
		// getVolume answers 32768 back.
		playback.setVolume(32768);
		waitFor(() -> ShadowWMEAudioPlayback.playedBytes >= 9600);
		playback.stopPlayback();
		System.out.println(">> playback: engine gave " + ShadowWMEAudioPlayback.playedBytes + " bytes, AudioTrack got "
				+ played.size() + ", starting " + Arrays.toString(Arrays.copyOf(played.toByteArray(), 8))
				+ ", played samples " + ShadowWMEAudioPlayback.lastPlayedSampleCount
				+ ", volume " + playback.getVolume());

		// 2. Screen share, on the grant the consent screen hands back.
		ProjectionGrant grant = new ProjectionGrant();
		ScreenShareContext context = ScreenShareContext.getInstance();
		// init answers true only for RESULT_OK together with an intent that carries a projection.
		System.out.println(">> init: " + context.init(app, Activity.RESULT_OK, grant.resultIntent()));
		context.registerCallback(() -> System.out.println(">> listener: the user stopped the share"));
		// Null until init succeeds; destroyInstance makes it null again.
		ScreenShareCapturer capturer = ScreenShareContext.getScreenShareCapturer();
		// Reports the display size to the engine; in the tests that is 470x320, while frames
		// arrive as 320x470.
		capturer.startCapture();
		System.out.println(">> startCapture: engine told display " + ShadowScreenShareNative.displayWidth + "x"
				+ ShadowScreenShareNative.displayHeight);
		show(Color.RED, 1000);
		printFrame("red screen");
		show(Color.GREEN, 1000);
		printFrame("green screen");
		capturer.setMaxCaptureSize(235, 160);
		// Without this idle, the next show would still paint into the display built at the old
		// size.
		idle(); // the capture's thread rebuilds at the fitted size
		show(Color.GREEN, 1000);
		printFrame("max capture size 235x160");
		// At 2 fps the interval is 500 ms, so the 300 ms frame below is dropped and the one at 600
		// ms is kept.
		capturer.setMaxFps(2);
		show(Color.GREEN, 300);
		printFrame("2 fps, 300 ms later (dropped)");
		show(Color.GREEN, 300);
		printFrame("2 fps, 600 ms later");
		shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The notify posts the rebuild straight away; with only setRotation, as ScreenShareTest
		// shows, one more frame still arrives at the old size.
		WseEngine.notifyDisplayRotationChanged(Surface.ROTATION_90);
		idle(); // the capture's thread rebuilds at the turned size
		show(Color.BLUE, 1000);
		printFrame("display turned");
		capturer.enableHWEncoder(true);
		// Restarting with the hardware encoder on sends frames to RenderThread instead of
		// OnCaptureData, so the engine's frame count stops growing.
		capturer.startCapture();
		show(Color.BLUE, 1000);
		// RenderThread logs one line for each frame it latches.
		System.out.println(">> hardware encoder: RenderThread has " + ShadowLog.getLogsForTag("RenderThread").size()
				+ " frame(s)");
		// Acts as the user ending the share: every projection callback is told once.
		grant.stop();
		// The listener registered above prints only once this queued work runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Tells the engine to clean up and ends the grant; the cleanup counter goes to 1.
		ScreenShareContext.destroyInstance();
		System.out.println(">> destroyInstance: engine told of " + ShadowScreenShareNative.cleanupCount + " cleanup(s)");
	}
}
