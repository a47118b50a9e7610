/*
 * Gives readable names to Android playback codes (stream types, output channel masks, PCM
 * encodings and track modes) for use in log text. Each method is an independent static lookup that
 * keeps "NA" unless the argument equals one of its listed constants, so an unknown or unset value
 * returns "NA" and never throws.
 */
package com.cisco.webex.wme;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioTrackTextHelper {
	/********************************************************************
	* static helper util method
	********************************************************************/	
	public static String getStreamType(int streamType) {
		String s = "NA";
		switch(streamType) {
		case AudioManager.STREAM_ALARM: // alarms
			s = "STREAM_ALARM";
			break;
		case AudioManager.STREAM_MUSIC:// the music playback through a media application
			s = "STREAM_MUSIC";
			break;
		case AudioManager.STREAM_NOTIFICATION: // notification, such as email
			s = "STREAM_NOTIFICATION";
			break;
		case AudioManager.STREAM_RING: // the volume for incoming calls.
			s = "STREAM_RING";
			break;
		case AudioManager.STREAM_SYSTEM:// the tones played while by the system
			s = "STREAM_SYSTEM";
			break;
		case AudioManager.STREAM_VOICE_CALL:// voice call
			s = "STREAM_VOICE_CALL";
			break;
		}
		return s;
	}
	
	/**
	 * Only the stereo and mono output masks are named; input masks or multi-channel layouts return
	 * "NA".
	 */
	public static String getChannelConfig(int channelConfig) {
		String s = "NA";
		switch(channelConfig) {
		case AudioFormat.CHANNEL_OUT_STEREO:
			s = "CHANNEL_OUT_STEREO";
			break;
		case AudioFormat.CHANNEL_OUT_MONO:
			s = "CHANNEL_OUT_MONO";
			break;
		}
		return s;
	}
	
	public static String getEncoding(int audioEncoding) {
		String s = "NA";

		if (audioEncoding == AudioFormat.ENCODING_PCM_8BIT) {
			s = "ENCODING_PCM_8BIT";
		} else if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT) {
			s = "ENCODING_PCM_16BIT";
		} else if (audioEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
			s = "ENCODING_PCM_FLOAT";
		}
		return s;
	}
	
	/**
	 * Only the static and streaming buffer modes are named; any other integer returns "NA".
	 */
	public static String getAudioTrackMode(int mode) {
		String s = "NA";
		switch(mode) {
		case AudioTrack.MODE_STATIC:
			s = "MODE_STATIC";
			break;
		case AudioTrack.MODE_STREAM:
			s = "MODE_STREAM";
			break;
		}
		return s;
	}
}
