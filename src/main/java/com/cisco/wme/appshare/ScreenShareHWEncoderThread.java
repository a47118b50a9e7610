/*
 * Screen-share hardware encoder thread type that adds nothing to RenderThread.
 */
package com.cisco.wme.appshare;

import com.webex.wseclient.grafika.RenderThread;

public class ScreenShareHWEncoderThread extends RenderThread {
}
