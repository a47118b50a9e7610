/*
 * Exercises ScreenShareContext and ScreenShareCapturer on Robolectric from start to finish. A
 * ProjectionGrant stands in for the consent result, ShadowVirtualDisplay paints the frames and
 * ShadowScreenShareNative records what reaches the engine. Most tests go through startSharing and
 * then push frames with show, which moves the fake clock before painting so that the capturer's
 * frame-rate limit sees the gaps. The context is a singleton, so tearDown destroys it and setUp
 * clears the shadows' static state.
 */
package com.cisco.wme.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.webex.wseclient.WseEngine;

import device.ProjectionGrant;
import device.ShadowVirtualDisplay;
import engine.ShadowScreenShareNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * A new grant for each test, since one that has been stopped stays invalid.
	 */
	private final ProjectionGrant grant = new ProjectionGrant();
	/**
	 * Counts listener calls; the listener that gets removed adds 100, so it would show up if it
	 * fired.
	 */
	private int stops;

	@Before
	public void setUp() {
		ShadowScreenShareNative.reset();
		ShadowVirtualDisplay.reset();
	}

	@After
	public void tearDown() {
		// Without this, the next test's getInstance would get a context that has already been
		// initialised.
		ScreenShareContext.destroyInstance();
	}

	private static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	/** The screen shows the colour some time after the last frame, and the frame is handled. */
	private static void show(int color, long afterMs) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
		ShadowVirtualDisplay.showScreen(color);
		idle();
	}

	private static void assertFrame(int frames, int width, int height) {
		assertEquals(frames, ShadowScreenShareNative.frameCount);
		assertEquals(width, ShadowScreenShareNative.lastWidth);
		assertEquals(height, ShadowScreenShareNative.lastHeight);
	}

	private ScreenShareCapturer startSharing() {
		// The calls must come in this order: init, then getScreenShareCapturer, then startCapture,
		// which answers 0 on success.
		assertTrue(ScreenShareContext.getInstance().init(app, Activity.RESULT_OK, grant.resultIntent()));
		ScreenShareCapturer capturer = ScreenShareContext.getScreenShareCapturer();
		assertEquals(0, capturer.startCapture());
		return capturer;
	}

	@Test
	public void initTakesOnlyAGrantedProjection() {
		ScreenShareContext context = ScreenShareContext.getInstance();
		// Before a successful init, this setting fails.
		assertEquals(ScreenShareContext.SCREEN_CAPTURER_FAIL, context.EnableCaptureLockedScreen(true));
		// Init fails for a cancelled result or for an intent with no projection extra.
		assertFalse(context.init(app, Activity.RESULT_CANCELED, grant.resultIntent()));
		assertFalse(context.init(app, Activity.RESULT_OK, new Intent()));
		assertTrue(context.init(app, Activity.RESULT_OK, grant.resultIntent()));
		assertEquals(ScreenShareContext.SCREEN_CAPTURER_SUCCESS, context.EnableCaptureLockedScreen(true));

		ScreenShareContext.destroyInstance();
		assertNull(ScreenShareContext.getScreenShareCapturer());
		assertEquals(1, ShadowScreenShareNative.cleanupCount);
		// Destroying the context also stops the grant.
		assertFalse(grant.isValid());
	}

	@Test
	public void userStopTellsListenersAndFinits() throws Exception {
		ScreenShareCapturer capturer = startSharing();
		ScreenShareContext context = ScreenShareContext.getInstance();
		ScreenShareContext.OnShareStoppedListener gone = () -> stops += 100;
		class Once implements ScreenShareContext.OnShareStoppedListener {
			@Override
			public void onShareStopped() {
				stops++;
				// Removes itself during the dispatch; both instances still fire, giving stops = 2.
				context.unregisterCallback(this);
			}
		}
		context.registerCallback(new Once());
		context.registerCallback(new Once());
		context.registerCallback(gone);
		context.unregisterCallback(gone);
		// A null listener is rejected with an exception.
		assertThrows(IllegalArgumentException.class, () -> context.registerCallback(null));

		grant.stop();
		idle();
		assertEquals(2, stops);
		// After the user stops the share, startCapture answers -1.
		assertEquals(-1, capturer.startCapture());
	}

	@Test
	public void captureDeliversTheScreenUntilStoppedAndStartsAgain() {
		ScreenShareCapturer capturer = startSharing();
		assertEquals(470, ShadowScreenShareNative.displayWidth);
		assertEquals(320, ShadowScreenShareNative.displayHeight);
		show(Color.RED, 1000);
		assertFrame(1, 320, 470);
		assertEquals(ScreenShareCaptureDataPackage.ScreenShareCaptureDataFormat.RGBA, ShadowScreenShareNative.lastFormat);
		// Four bytes per pixel: 320 × 4 = 1280.
		assertEquals(320 * 4, ShadowScreenShareNative.lastRowStride);
		// Without setMaxFps, frames are sent at 5 fps.
		assertEquals(5, ShadowScreenShareNative.lastFps);
		byte[] pixel = {ShadowScreenShareNative.lastData[0], ShadowScreenShareNative.lastData[1],
				ShadowScreenShareNative.lastData[2], ShadowScreenShareNative.lastData[3]};
		// The bytes are R, G, B, A, so they are reordered into Color's ARGB to compare.
		assertEquals(Color.RED, Color.argb(pixel[3] & 0xff, pixel[0] & 0xff, pixel[1] & 0xff, pixel[2] & 0xff));

		capturer.stopCapture();
		// Set while stopped, the size takes effect at the next startCapture.
		capturer.setMaxCaptureSize(200, 200);
		show(Color.BLUE, 1000);
		assertEquals(1, ShadowScreenShareNative.frameCount);
		assertEquals(0, capturer.startCapture());
		show(Color.BLUE, 1000);
		assertFrame(2, 136, 200);
	}

	@Test
	public void rebuildQueuedBeforeStopDoesNotRestartCapture() throws Exception {
		List<Looper> before = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
		ScreenShareCapturer capturer = startSharing();
		List<Looper> reader = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
		reader.removeAll(before);
		// The only new looper is the capture's reader thread; pausing it holds back the rebuild
		// that the rotation below posts.
		shadowOf(reader.get(0)).pause();
		WseEngine.notifyDisplayRotationChanged(Surface.ROTATION_90);
		capturer.stopCapture();
		// quitSafely lets the paused thread go on, and it ends once its queue is run
		reader.get(0).getThread().join(10000);
		// One VirtualDisplay was created, so the rebuild queued before the stop built nothing.
		assertEquals(1, ShadowLog.getLogsForTag(ScreenShareContext.traceTag + ",[ScreenShareCapturer]").stream()
				.filter(l -> l.msg.startsWith("Create VirtualDisplay")).count());
	}

	@Test
	public void maxCaptureSizeRebuildsAtTheFittedSize() {
		ScreenShareCapturer capturer = startSharing();
		capturer.setMaxCaptureSize(200, 200);
		idle();
		show(Color.RED, 1000);
		// 320x470 scaled by 200/470 to fit 200x200 gives 136x200.
		assertFrame(1, 136, 200);
	}

	@Test
	public void maxFpsDropsFramesInsideTheInterval() {
		ScreenShareCapturer capturer = startSharing();
		show(Color.RED, 1000);
		// At 5 fps the interval is 200 ms: a frame 100 ms after a kept one is dropped, and the
		// next, 200 ms after it, is kept.
		show(Color.RED, 100);
		assertEquals(1, ShadowScreenShareNative.frameCount);
		show(Color.RED, 100);
		assertEquals(2, ShadowScreenShareNative.frameCount);

		capturer.setMaxFps(2);
		// At 2 fps, 300 ms is inside the 500 ms interval; 300 + 200 reaches it.
		show(Color.RED, 300);
		assertEquals(2, ShadowScreenShareNative.frameCount);
		show(Color.RED, 200);
		assertEquals(3, ShadowScreenShareNative.frameCount);
		assertEquals(2, ShadowScreenShareNative.lastFps);
	}

	@Test
	public void lockedScreenIsDroppedUnlessEnabled() {
		startSharing();
		// Restricted input mode counts as a locked screen, whose frames are dropped.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		show(Color.RED, 1000);
		assertEquals(0, ShadowScreenShareNative.frameCount);
		ScreenShareContext.getInstance().EnableCaptureLockedScreen(true);
		show(Color.RED, 1000);
		assertEquals(1, ShadowScreenShareNative.frameCount);
	}

	@Test
	public void hardwareEncoderPathFeedsRenderThread() {
		ScreenShareCapturer capturer = startSharing();
		capturer.enableHWEncoder(true);
		assertEquals(0, capturer.startCapture());
		show(Color.RED, 1000);
		show(Color.RED, 100);
		// On the hardware path, frames go to RenderThread and none reach the engine.
		assertEquals(0, ShadowScreenShareNative.frameCount);
		// The second frame came 100 ms later and fell inside the 5 fps interval.
		assertEquals(1, ShadowLog.getLogsForTag("RenderThread").size());
		assertTrue(ShadowLog.getLogsForTag("RenderThread").get(0).msg.contains("frames = "));
	}

	@Test
	public void rotationRebuildsAtTheSwappedSize() {
		startSharing();
		android.view.Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
		shadowOf(display).setRotation(Surface.ROTATION_90);
		show(Color.RED, 1000);
		// setRotation alone doesn't rebuild before this frame; the display rebuilds after it, so
		// the next frame is swapped.
		assertFrame(1, 320, 470);
		show(Color.RED, 1000);
		assertFrame(2, 470, 320);

		shadowOf(display).setRotation(Surface.ROTATION_0);
		// With the notify and an idle, the rebuild happens before the next frame.
		WseEngine.notifyDisplayRotationChanged(Surface.ROTATION_0);
		idle();
		show(Color.RED, 1000);
		assertFrame(3, 320, 470);
	}
}
