/*
 * Mutable holder pairing a data buffer with its format, width, height and row stride; it has no
 * behaviour.
 */
package com.cisco.wme.appshare;

import java.nio.ByteBuffer;

public class ScreenShareCaptureDataPackage {
    public enum ScreenShareCaptureDataFormat {RGBA, H264_AVC, H264_SVC}

    public ScreenShareCaptureDataFormat nFormat;
    public int nWidth;
    public int nHeight;
    public int nRowStride;
    public ByteBuffer data;
}
