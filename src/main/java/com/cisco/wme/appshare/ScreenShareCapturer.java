/*
 * Mirrors the device screen through a MediaProjection into a virtual display and hands each frame
 * on, either through a GL-backed SurfaceTexture to RenderThread when the hardware encoder is
 * enabled, or through an RGBA ImageReader to ScreenShareNative.OnCaptureData otherwise. Callers
 * construct it, pass the screen-capture consent result to initCaptureProjectionContext, then call
 * startCapture; stopCapture tears down the sink and display but keeps the projection, while
 * cleanUpCapture also stops the projection. Display rotation and capture-size changes rebuild the
 * surface and virtual display through resizeVirtualDisplay. mRenderLock serialises setup,
 * teardown, rebuilds and ImageReader deliveries. needDiscard throttles frames to mMaxFps and drops
 * them behind the lock screen.
 */
package com.cisco.wme.appshare;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.webex.wseclient.WseEngine;
import com.webex.wseclient.WseLog;
import com.webex.wseclient.grafika.RenderThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Listens for SurfaceTexture frames only on the hardware-encoder path; the ImageReader path uses
 * an anonymous listener built in initCaptureSurface.
 */
public class ScreenShareCapturer implements SurfaceTexture.OnFrameAvailableListener {
    private static final String LOG_TAG = ScreenShareContext.traceTag + ",[ScreenShareCapturer]";

    /**
     * ScreenShareCapturer Method
     */
    public ScreenShareCapturer(Context appContext) {
        // Capture of the lock screen starts disabled, so needDiscard drops frames while the
        // keyguard is up until EnableCaptureLockedScreen(true) is called.
        EnableCaptureLockedScreen(false);
        //init default setting for capturer
        setMaxFps(5);
        mLastCaptureTimeMs = 0;
        mKeyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = mWindowManager.getDefaultDisplay();
        mRotation = mDisplay.getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;

        // Finds the natural orientation from the current one: a phone reporting 1080x2340 at
        // ROTATION_0 is portrait, and the same phone at ROTATION_90 reports 2340x1080, where
        // height < width also means portrait.
        if (mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180) {
            isDefaultPortrait = metrics.heightPixels > metrics.widthPixels;
        } else {
            isDefaultPortrait = metrics.heightPixels < metrics.widthPixels;
        }
        WseLog.i(LOG_TAG, "ScreenShareCapturer() w = " + metrics.widthPixels + " h = " + metrics.heightPixels + " isDefaultPortrait = " + isDefaultPortrait);

        // Keeps the display size landscape-normalised, with width as the longer side, so 1080x2340
        // is stored as 2340x1080; updateCurCaptureSize swaps it back per rotation.
        if (mDisplayWidth < mDisplayHeight) {
            int nTemp = mDisplayHeight;
            mDisplayHeight = mDisplayWidth;
            mDisplayWidth = nTemp;
        }
        // The capture size starts at the full display size until setMaxCaptureSize reduces it.
        mCaptureWidth = mDisplayWidth;
        mCaptureHeight = mDisplayHeight;

        /*
          Get the MediaProjectionManager
         */
        mProjectionManager = (MediaProjectionManager) appContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // startCapture refuses to run until initCaptureProjectionContext sets this flag.
        mProjectionContextInited = false;
    }

    /**
     * resultCode and resultData are the consent activity's result. An existing projection is
     * reused. The internal callback tears everything down when the system stops the projection,
     * and the caller's optional callback is registered alongside it. Returns 0 on success, -1
     * otherwise.
     */
    public int initCaptureProjectionContext(int resultCode, Intent resultData, MediaProjection.Callback callback) {

        WseLog.i(LOG_TAG, "initCaptureProjectionContext enter");
        int ret = -1;
        try {
            if (mMediaProjection == null) {
                mMediaProjection = mProjectionManager.getMediaProjection(resultCode, resultData);
                mMediaProjection.registerCallback(new MediaProjectionCallback(), null);
                if (callback != null)
                    mMediaProjection.registerCallback(callback, null);
            }
            // Also set when a projection already existed, so repeated calls succeed without asking
            // for consent again.
            mProjectionContextInited = true;
            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Any exception, for instance registerCallback failing because no projection was
            // obtained, leaves the flag false, so all capture state is released through
            // cleanUpCapture.
            if (!mProjectionContextInited) {
                cleanUpCapture();
            }
        }
        WseLog.i(LOG_TAG, "initCaptureProjectionContext end ret=" + ret);
        return ret;
    }

    /**
     * Stopping the projection ends every virtual display made from it, which is why cleanUpCapture
     * releases the display explicitly beforehand and calls this last.
     */
    void cleanupCaptureProjectionContext() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        mProjectionContextInited = false;
    }

    /**
     * Builds the sink the virtual display renders into and returns 0 on success or -1 on failure.
     * An existing sink is kept and 0 returned early, so a size or rotation change only takes
     * effect when resetupCaptureContext cleans the sink first. The branch chosen depends on
     * mHWEncoder at call time.
     */
    public int initCaptureSurface() {
        WseLog.i(LOG_TAG, "initCaptureSurface enter");
        int ret = -1;
        try {
            // Computed before branching because the ImageReader is sized with
            // mCurCaptureWidth/mCurCaptureHeight.
            updateCurCaptureSize();
            if (mHWEncoder) {
                if (mCaptureSurface != null) {
                    return 0;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            mTextureId = RenderThread.renderThreadGetTextureId();
                            if (mCaptureSurfaceTexture == null) {
                                mCaptureSurfaceTexture = new SurfaceTexture(mTextureId);
                            }
                            // Routes each rendered frame to onFrameAvailable, which throttles it
                            // before passing it to RenderThread with mTextureId.
                            mCaptureSurfaceTexture.setOnFrameAvailableListener(this);
                            mCaptureSurface = new Surface(mCaptureSurfaceTexture);
                        }


                        WseLog.i(LOG_TAG, "initCaptureSurface, textureId = " + mTextureId);
                        ret = 0;
                    } catch (Exception exception) {
                        WseLog.w(LOG_TAG, "initCaptureSurface exception = " + exception);
                    }
                } else {
                    throw new UnsupportedOperationException("API level too low for surface texture");
                }

            } else {
                if (mImageReader != null) {
                    return 0;
                }

                // Two buffers let one image be held for delivery while the display writes the
                // next; acquireLatestImage drops any older queued image.
                mImageReader = ImageReader.newInstance(mCurCaptureWidth, mCurCaptureHeight,
                        PixelFormat.RGBA_8888, 2);
                // Callbacks run on mHandler's thread, which startCapture creates before this
                // method is reached through resetupCaptureContext.
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader imageReader) {
                        // Holding the render lock keeps a delivery from overlapping stopCapture,
                        // cleanUpCapture or a posted rebuild.
                        mRenderLock.lock();
                        deliverImageReaderToCapture(imageReader);
                        mRenderLock.unlock();
                    }
                }, this.mHandler);
                ret = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Any failure path, whether an exception or the caught hardware-path error, releases
            // whatever part of the sink was built.
            if (0 != ret) {
                cleanCaptureSurface();
            }
        }
        WseLog.i(LOG_TAG, "initCaptureSurface end ret=" + ret);
        return ret;
    }

    /**
     * Releases whichever sink exists and skips the ones never built. The frame listener is
     * detached before the texture is released so no callback reaches a released texture.
     */
    void cleanCaptureSurface() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;

        }
        if (mCaptureSurface != null) {
            mCaptureSurface.release();
        }
        if (mCaptureSurfaceTexture != null) {
            mCaptureSurfaceTexture.setOnFrameAvailableListener(null);
            mCaptureSurfaceTexture.release();
            mCaptureSurfaceTexture = null;
        }

        mCaptureSurface = null;
    }

    /**
     * Order matters. The rotation listener goes first so no rebuild is queued, the virtual display
     * is released before the surface it renders into, and the projection is stopped last. This is
     * also run when the system stops the projection, so it holds mRenderLock as stopCapture does.
     */
    public int cleanUpCapture() {
        mRenderLock.lock();
        uninstallDisplayRotateCallback();
        cleanVirtualDisplay();
        cleanCaptureSurface();
        cleanupCaptureProjectionContext();
        mRenderLock.unlock();
        WseLog.i(LOG_TAG, "cleanUpCapture");
        return 0;
    }

    /**
     * Installs the rotation callback and the handler thread before checking the projection, so on
     * the -1 return both remain in place until stopCapture removes them.
     */
    public int startCapture() {
        mRenderLock.lock();
        installDisplayRotateCallback();
        setupImageReaderHandler();
        // Zero makes the first frame after a start pass the interval check in needDiscard.
        mLastCaptureTimeMs = 0;
        int ret = -1;
        WseLog.i(LOG_TAG, "startCapture enter mProjectionContextInited=" + mProjectionContextInited);

        if (!mProjectionContextInited) {
            mRenderLock.unlock();
            return ret;
        }

        // Rebuilds at the current mCaptureWidth/mCaptureHeight and mRotation, so a size set while
        // stopped is picked up here.
        ret = resetupCaptureContext();
        // The native layer receives the landscape-normalised display size even when the rebuild
        // failed.
        ScreenShareNative.OnCaptureDisplaySizeChanged(mDisplayWidth, mDisplayHeight);
        WseLog.i(LOG_TAG, "startCapture end mProjectionContextInited=" + mProjectionContextInited +
                ",mCaptureWidth=" + mCaptureWidth + ",mCaptureHeight=" + mCaptureHeight + ",mDisplayWidth=" + mDisplayWidth +
                ",mDisplayHeight=" + mDisplayHeight + ",mCaptureLockedScreen=" + mCaptureLockedScreen + ",mMaxFps=" + mMaxFps);
        mRenderLock.unlock();
        return ret;
    }

    /**
     * Tears down and rebuilds sink and virtual display, returning 0 only when a virtual display
     * exists afterwards. Callers hold mRenderLock: startCapture directly and resizeVirtualDisplay
     * around it.
     */
    public int resetupCaptureContext() {
        int ret = -1;
        // The display is released before the surface it draws into.
        cleanVirtualDisplay();
        cleanCaptureSurface();
        if (0 != initCaptureSurface()) {
            return ret;
        }
        try {
            createVirtualDisplay();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // createVirtualDisplay returns without a display when getCaptureSurface yields null, so
        // this check covers that case as well as a thrown exception.
        if (mVirtualDisplay == null) {
            WseLog.e(LOG_TAG, "resetupCaptureContext fail to create mVirtualDisplay");
            cleanCaptureSurface();
            ret = -1;

        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Keeps the projection and its consent, so startCapture can run again without a new
     * initCaptureProjectionContext.
     */
    public int stopCapture() {
        WseLog.i(LOG_TAG, "stopCapture enter mProjectionContextInited=" + mProjectionContextInited);
        mRenderLock.lock();
        uninstallDisplayRotateCallback();
        cleanVirtualDisplay();
        cleanCaptureSurface();
        cleanImageReaderHandler();

        mRenderLock.unlock();

        return 0;
    }

    /**
     * Fits the capture size inside the requested box while keeping the display's aspect ratio.
     * With a 2340x1080 display, a 1280x720 request (ratio 1.78, not above 2.17) is width-bound:
     * 1280 x (int)(1280*1080/2340) = 1280x590. A 1920x720 request (ratio 2.67) is height-bound:
     * 1560x720.
     */
    public int setMaxCaptureSize(int nWidth, int nHeight) {
        if (nWidth < nHeight) {
            int nTmp = nHeight;
            nHeight = nWidth;
            nWidth = nTmp;
        }
        nWidth = Math.min(nWidth, mDisplayWidth);
        nHeight = Math.min(nHeight, mDisplayWidth);
        int oldCaptureWidth = mCaptureWidth;
        int oldCaptureHeight = mCaptureHeight;

        if ((double) nWidth / nHeight > (double) mDisplayWidth / mDisplayHeight) {
            mCaptureHeight = nHeight;
            mCaptureWidth = (int) (1.0 * mCaptureHeight * mDisplayWidth / mDisplayHeight);
        } else {
            mCaptureWidth = nWidth;
            mCaptureHeight = (int) (1.0 * mCaptureWidth * mDisplayHeight / mDisplayWidth);
        }

        // Rebuilds only on an actual change, and only while capturing, on the handler thread. A
        // stopped capture takes the new size at the next startCapture.
        if (oldCaptureWidth != mCaptureWidth || oldCaptureHeight != mCaptureHeight) {
            resizeVirtualDisplay();
        }
        WseLog.i(LOG_TAG, "setMaxCaptureSize nWidth=" + nWidth + ",nHeight=" + nHeight + ",mDisplayWidth=" + mDisplayWidth +
                ",mDisplayHeight=" + mDisplayHeight + ",mCaptureWidth=" + mCaptureWidth + ",mCaptureHeight=" + mCaptureHeight);
        return 0;
    }

    /**
     * Clamps to 1..15 fps and derives the interval by integer division: 5 gives 200 ms, 15 gives
     * 66 ms, 0 becomes 1 and gives 1000 ms, 30 becomes 15.
     */
    public int setMaxFps(int nMaxFps) {
        mMaxFps = Math.min(nMaxFps, 15);
        mMaxFps = Math.max(mMaxFps, 1);
        mCaptureIntervalMs = 1000 / mMaxFps;
        WseLog.i(LOG_TAG, "setMaxFps nMaxFps=" + nMaxFps + ",mCaptureIntervalMs=" + mCaptureIntervalMs);
        return 0;
    }

    /**
     * Read by initCaptureSurface and getCaptureSurface, so it decides the sink at the next build,
     * normally at startCapture.
     */
    public int enableHWEncoder(boolean bEnableHWEncoder) {
        WseLog.i(LOG_TAG, "enableHWEncoder nEnableHWEncoder=" + bEnableHWEncoder);
        mHWEncoder = bEnableHWEncoder;
        return 0;
    }

    /**
     * ScreenShareCapturer Member Variables
     */
    private int mMaxFps;
    /**
     * Minimum milliseconds between accepted frames, always 1000 / mMaxFps.
     */
    private int mCaptureIntervalMs;
    /**
     * Wall-clock time of the last accepted frame; zero lets the next frame through.
     */
    private long mLastCaptureTimeMs;
    private boolean mHWEncoder;

    private int mScreenDensity;

    /**
     * Target capture size, landscape-normalised with width >= height.
     */
    private int mCaptureWidth;
    private int mCaptureHeight;

    /**
     * Display size, landscape-normalised in the constructor.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    /**
     * Size of the last delivered ImageReader frame; cleanVirtualDisplay zeroes it so the first
     * frame after a rebuild is logged.
     */
    private int mCaptureOutputWidth;
    private int mCaptureOutputHeight;

    /**
     * mCaptureWidth/mCaptureHeight oriented to mRotation; both the ImageReader and the virtual
     * display are sized from these.
     */
    private int mCurCaptureWidth;
    private int mCurCaptureHeight;

    private int mCaptureHandle;
    private boolean mCaptureLockedScreen;
    private boolean mProjectionContextInited;
    /**
     * True when the device's natural orientation is portrait, fixed in the constructor.
     */
    private boolean isDefaultPortrait;

    private MediaProjectionManager mProjectionManager;
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    private HandlerThread mHandlerThread;
    private Handler mHandler; //handler for imageReader

    private SurfaceTexture mCaptureSurfaceTexture; //surfaceTexture for mCaptureSurface
    private Surface mCaptureSurface;
    private int mTextureId;

    /**
     * Reentrant, so cleanup can run while the same thread already holds it. It guards the sink,
     * virtual display and projection against concurrent start, stop, cleanup, deliveries and
     * posted rebuilds.
     */
    private final ReentrantLock mRenderLock = new ReentrantLock();

    //display rotation changed related values
    WindowManager mWindowManager;
    Display mDisplay;
    private WseEngine.OnDisplayChangeListener mDisplayChangedListener;
    /**
     * Last rotation seen; only a different value triggers a rebuild.
     */
    private int mRotation;
    KeyguardManager mKeyguardManager;

    /**
     * ScreenShareCapturer Method for internal
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {

        /**
         * Once this method is invoked, finish the screen share session.
         */
        @Override
        public void onStop() {
            WseLog.i(LOG_TAG, "MediaProjection.Callback >> MediaProjectionCallback onStop");

            // Runs the full teardown, including stopping and dropping the projection, so a new
            // initCaptureProjectionContext is needed before capturing again.
            cleanUpCapture();
        }
    }

    /**
     * Turns the landscape capture size into the orientation the screen currently has. On a
     * natural-portrait device at ROTATION_0, 2340x1080 becomes 1080x2340; on a natural-landscape
     * device the swap happens at ROTATION_90 and ROTATION_270.
     */
    private void updateCurCaptureSize() {
        mCurCaptureWidth = mCaptureWidth;
        mCurCaptureHeight = mCaptureHeight;

        if (isDefaultPortrait) {//如果默认为竖屏下
            if (mRotation == Surface.ROTATION_0 || mRotation == Surface.ROTATION_180) {
                mCurCaptureWidth = mCaptureHeight;
                mCurCaptureHeight = mCaptureWidth;
            }

        } else {
            if (mRotation == Surface.ROTATION_90 || mRotation == Surface.ROTATION_270) {
                mCurCaptureWidth = mCaptureHeight;
                mCurCaptureHeight = mCaptureWidth;
            }
        }
    }

    /**
     * Returns without a display when no sink exists, and releases any previous display first.
     * AUTO_MIRROR makes the virtual display mirror the default display, rendered at the screen
     * density read in the constructor.
     */
    private void createVirtualDisplay() {
        if (getCaptureSurface() == null) return;
        if (mVirtualDisplay != null) {
            cleanVirtualDisplay();
        }
        // Recomputed so the display matches the size initCaptureSurface just used for the
        // ImageReader.
        updateCurCaptureSize();
        WseLog.i(LOG_TAG, "Create VirtualDisplay Width=" + mCurCaptureWidth + ",Height=" + mCurCaptureHeight);

        mVirtualDisplay = mMediaProjection.createVirtualDisplay("SCREEN-SHARING-WME",
                mCurCaptureWidth, mCurCaptureHeight, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, getCaptureSurface(), null /*Callbacks*/, null
                /*Handler*/);
    }

    private void cleanVirtualDisplay() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        mCaptureOutputWidth = 0;
        mCaptureOutputHeight = 0;
    }

    /**
     * With a handler thread the rebuild is posted to the same thread as the ImageReader callbacks,
     * so it never interleaves with a delivery. Otherwise it runs synchronously on the caller.
     * Either way only a capture that still has its virtual display is rebuilt, so a stopCapture or
     * cleanUpCapture that came first, under the same lock, stays stopped.
     */
    private void resizeVirtualDisplay() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRenderLock.lock();
                    if (mVirtualDisplay != null) {
                        resetupCaptureContext();
                    }
                    mRenderLock.unlock();
                }
            });
        } else if (mVirtualDisplay != null) {
            resetupCaptureContext();
        }
    }

    /**
     * Picks the sink by mHWEncoder; returns null on the ImageReader path before the reader is
     * built.
     */
    private Surface getCaptureSurface() {
        if (mHWEncoder) {
            return mCaptureSurface;
        } else if (mImageReader != null) {
            return mImageReader.getSurface();
        }
        return null;
    }

    /**
     * Hardware-encoder path: throttles and checks the lock screen before handing the texture and
     * mTextureId to RenderThread.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (needDiscard()) {
            return;
        }

        if (surfaceTexture != null) {
            RenderThread.renderThreadTextureFrameAvailable(surfaceTexture, mTextureId);
        }
    }

    // Hands the latest RGBA_8888 image from the ImageReader to the native capture layer
    private void deliverImageReaderToCapture(ImageReader imageReader) {
        Image img = null;
        try {
            // The package is filled only for an RGBA_8888 image that survives needDiscard;
            // otherwise nothing is sent.
            ScreenShareCaptureDataPackage screenShareCaptureDataPackage = new ScreenShareCaptureDataPackage();
            if (imageReader.getImageFormat() != PixelFormat.RGBA_8888) {
                WseLog.e(LOG_TAG, "just support RGBA_8888");
            } else {
                img = imageReader.acquireLatestImage();
                // The image is acquired before the discard check, so a dropped frame is still
                // taken from the queue and closed in finally.
                if (img != null && !needDiscard()) {
                    Image.Plane[] planes = img.getPlanes();
                    if (planes[0].getBuffer() != null) {

                        ByteBuffer buffer = planes[0].getBuffer();
                        // Rows may be padded beyond width * 4 bytes, so the stride travels with
                        // the data.
                        int nRowStride = planes[0].getRowStride();
                        screenShareCaptureDataPackage.nFormat = ScreenShareCaptureDataPackage.ScreenShareCaptureDataFormat.RGBA;
                        screenShareCaptureDataPackage.nWidth = img.getWidth();
                        screenShareCaptureDataPackage.nHeight = img.getHeight();
                        screenShareCaptureDataPackage.data = buffer;
                        screenShareCaptureDataPackage.nRowStride = nRowStride;
                        if (mCaptureOutputWidth != screenShareCaptureDataPackage.nWidth || mCaptureOutputHeight != screenShareCaptureDataPackage.nHeight) {
                            mCaptureOutputWidth = screenShareCaptureDataPackage.nWidth;
                            mCaptureOutputHeight = screenShareCaptureDataPackage.nHeight;
                            WseLog.i(LOG_TAG, "deliverImageReaderToCapture mCaptureOutputWidth=" + mCaptureOutputWidth + ",mCaptureOutputHeight=" + mCaptureOutputHeight + ",nRowStride=" + nRowStride);
                        }
                        // Resets the buffer position to zero so the native side reads from the
                        // first pixel.
                        buffer.rewind();
                        ScreenShareNative.OnCaptureData(mMaxFps, screenShareCaptureDataPackage);

                    }
                }
            }
            // Rotation is also polled on every delivery, even for dropped or missing images; an
            // unchanged value returns at once, a changed one schedules a rebuild.
            this.FireOnDisplayRotationChanged(mDisplay.getRotation());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing returns the buffer to the reader; with only two images allowed, an unclosed
            // one would stall further deliveries.
            if (null != img) {
                img.close();
            }
        }
    }

    /**
     * Returns true to drop a frame. Accepting updates mLastCaptureTimeMs, so call it once per
     * frame. With a 200 ms interval and last capture at 1000: 1150 is dropped, 1210 is accepted
     * and becomes the new base, and 1300 is dropped.
     */
    private boolean needDiscard() {
        // Lock-screen drops leave the timestamp alone, so the first frame after unlocking goes
        // through.
        if (!mCaptureLockedScreen && mKeyguardManager.inKeyguardRestrictedInputMode()) {
            return true;
        }

        long currentMs = System.currentTimeMillis();
        boolean bNeedDiscard = currentMs - mLastCaptureTimeMs < mCaptureIntervalMs;
        if (!bNeedDiscard) {
            mLastCaptureTimeMs = currentMs;
        }
        return bNeedDiscard;
    }

    /**
     * Takes the current rotation as the baseline so only later changes rebuild, then registers a
     * fresh listener with WseEngine that forwards rotations to FireOnDisplayRotationChanged.
     */
    protected void installDisplayRotateCallback() {
        if (mWindowManager != null && mDisplay != null) {
            mRotation = mDisplay.getRotation();

        } else {
            WseLog.e(LOG_TAG, "installDisplayRotateCallback mWindowManager is null!!");
        }
        if (mDisplayChangedListener == null) {
            mDisplayChangedListener = new WseEngine.OnDisplayChangeListener() {
                @Override
                public void OnDisplayRotationChanged(int rotation) {
                    FireOnDisplayRotationChanged(rotation);
                }
            };
        }
        if (mDisplayChangedListener != null) {
            WseEngine.registerDisplayChangedCallback(mDisplayChangedListener);
        } else {
            WseLog.e(LOG_TAG, "installDisplayRotateCallback mDisplayChangedListener is null!!");
        }
        WseLog.i(LOG_TAG, "installDisplayRotateCallback mRotation =" + mRotation);
    }

    /**
     * Nulling the listener makes the next install create and register a new one.
     */
    protected void uninstallDisplayRotateCallback() {

        if (mDisplayChangedListener != null) {
            WseEngine.unregisterDisplayChangedCallback(mDisplayChangedListener);
        }
        mDisplayChangedListener = null;

        WseLog.i(LOG_TAG, "uninstallDisplayRotateCallback");
    }

    /**
     * Reached from the engine listener and from every ImageReader delivery. mRotation is updated
     * before the rebuild so updateCurCaptureSize uses the new value; the rebuild itself takes
     * mRenderLock.
     */
    public void FireOnDisplayRotationChanged(int rotation) {
        if (mRotation == rotation) {
            return;
        }
        WseLog.i(LOG_TAG, "OnDisplayRotationChanged,rotation=" + rotation + ",mRotation=" + mRotation);

        mRotation = rotation;
        this.resizeVirtualDisplay();
    }

    /**
     * needDiscard reads the flag for every frame, so a change applies to the next frame without a
     * rebuild.
     */
    public void EnableCaptureLockedScreen(boolean bCaptureLockedScreen) {
        if (mCaptureLockedScreen != bCaptureLockedScreen) {
            WseLog.i(LOG_TAG, "EnableCaptureLockedScreen ,bCaptureLockedScreen=" + bCaptureLockedScreen + ",mCaptureLockedScreen=" + mCaptureLockedScreen);
        }
        mCaptureLockedScreen = bCaptureLockedScreen;

    }

    /**
     * One handler thread serves every start until cleanImageReaderHandler quits it.
     */
    private void setupImageReaderHandler() {
        if (this.mHandler == null) {
            this.mHandlerThread = new HandlerThread("ScreenShareCapturer_ImageReader");
            if (this.mHandlerThread != null) {
                this.mHandlerThread.start();
                this.mHandler = new Handler(this.mHandlerThread.getLooper());
            }
        }
    }

    /**
     * quitSafely still runs messages already queued, such as posted rebuilds; with the capture
     * stopped they find no virtual display and do nothing.
     */
    private void cleanImageReaderHandler() {
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }

        if (this.mHandler != null) {
            this.mHandler = null;
        }
    }

    /**
     * Paints a vertical band over the middle quarter of the image in place: byte 0 of each pixel
     * is set to 0xFF and bytes 1 and 2 to zero, leaving byte 3 untouched. For width 1080 the band
     * runs from x = 405 to 674, stepping each row by rowStride.
     */
    private void debugCaptureData(Image img) {
        Image.Plane[] planes = img.getPlanes();
        if (planes[0].getBuffer() == null) {
            return;
        }

        ByteBuffer buffer = planes[0].getBuffer();
        buffer.rewind();

        int width = img.getWidth();
        int height = img.getHeight();
        int rowStride = planes[0].getRowStride();

        int middVerticleLineOffset = width / 2;
        int middLineWidth = middVerticleLineOffset / 4;

        for (int h = 0, offset = 0; h < height; h++) {
            for (int w = middVerticleLineOffset - middLineWidth; w < middVerticleLineOffset + middLineWidth; w++) {
                buffer.put(offset + w * 4, (byte) -1);
                buffer.put(offset + w * 4 + 1, (byte) 0);
                buffer.put(offset + w * 4 + 2, (byte) 0);

            }
            offset += rowStride;
        }
    }

    //Debug version, just used for debug
    //@described save the image received from ImageReader into file
    //@param imageReader[IN] recived imagereader data
    //save the image into a file.
    private int mCount = 0;

    private void deliverImageReaderIntoFile(ImageReader imageReader) {
        WseLog.i(LOG_TAG, "enter saveImageReaderIntoFile");
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        Image img = null;
        try {
            img = imageReader.acquireLatestImage();
            if (img == null) {
                return;
            }
            Image.Plane[] planes = img.getPlanes();
            if (planes[0].getBuffer() == null) {
                return;
            }

            ByteBuffer buffer = planes[0].getBuffer();
            buffer.rewind();

            // File names cycle through indices 0 to 100, so later frames overwrite earlier files.
            String pngDirectoryPath = "/myscreen" + mCount + ".jpeg";
            mCount++;
            if (mCount > 100) mCount = 0;

            File file = new File(Environment.getExternalStorageDirectory(),
                    pngDirectoryPath);
            fos = new FileOutputStream(file);
            WseLog.i(LOG_TAG, "saveImageReaderIntoFile >> image saved in"
                    + Environment.getExternalStorageDirectory()
                    + pngDirectoryPath);

            int width = img.getWidth();
            int height = img.getHeight();
            DisplayMetrics metrics = new DisplayMetrics();
            int nFormat = imageReader.getImageFormat();

            boolean bSupportFormat = false;
            switch (nFormat) {
                case PixelFormat.RGBA_8888:
                    // Create bitmap
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Bytes skipped at the end of each row; for width 1080, pixel stride 4 and row
                    // stride 4352 that is 32.
                    int rowPadding = rowStride - pixelStride * width;
                    bitmap = Bitmap.createBitmap(metrics, width, height, Bitmap.Config.ARGB_8888);
                    int offset = 0;
                    for (int i = 0; i < height; ++i) {
                        for (int j = 0; j < width; ++j) {
                            int pixel = 0;
                            // Repacks the buffer's R, G, B, A byte order into the ARGB int layout
                            // that setPixel expects.
                            pixel |= (buffer.get(offset) & 0xff) << 16; // R
                            pixel |= (buffer.get(offset + 1) & 0xff) << 8; // G
                            pixel |= (buffer.get(offset + 2) & 0xff); // B
                            pixel |= (buffer.get(offset + 3) & 0xff) << 24; // A
                            bitmap.setPixel(j, i, pixel);
                            offset += pixelStride;
                        }
                        offset += rowPadding;
                    }
                    // Write out the bitmap to a file
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    bSupportFormat = true;
                    break;
                case ImageFormat.JPEG:
                    byte[] buf = new byte[buffer.remaining()];
                    buffer.get(buf);
                    buffer.rewind();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
                    options.inSampleSize = calculateInSampleSize(options, 500,
                            500);

                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);

                    if (null != bitmap) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        bSupportFormat = true;
                    }
                    bSupportFormat = true;
                    break;
                default:
                    bSupportFormat = false;
                    break;
            }
            if (bSupportFormat) {
                WseLog.i(LOG_TAG, "saveImageReaderIntoFile >> done ");
            } else {
                WseLog.i(LOG_TAG, "saveImageReaderIntoFile >> don's support format =" + nFormat);
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != bitmap) {
                bitmap.recycle();
            }

            if (null != img) {
                img.close();
            }
        }
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, still
     * exceed the request. For 2000x1500 with 500x500: halves are 1000x750; 1000 > 500 and 750 >
     * 500 give 2, then 500 > 500 fails, so 2 is returned and the decoded image is 1000x750. Inputs
     * within the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
