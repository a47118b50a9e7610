package com.webex.wseclient.grafika;

import android.graphics.SurfaceTexture;

import com.webex.wseclient.WseLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GL render thread that feeds the hardware encoder: a renderer, not rebuilt
 * here. It hands out texture ids and latches each frame that reaches it, with no GL.
 */
public class RenderThread extends Thread {
	private static final String TAG = "RenderThread";
	private static final AtomicInteger lastTextureId = new AtomicInteger();
	private static final AtomicInteger frameCount = new AtomicInteger();

	public static int renderThreadGetTextureId() {
		return lastTextureId.incrementAndGet();
	}

	public static void renderThreadTextureFrameAvailable(SurfaceTexture surfaceTexture, int textureId) {
		surfaceTexture.updateTexImage();
		WseLog.i(TAG, "frame available, textureId = " + textureId + ", frames = " + frameCount.incrementAndGet());
	}
}
