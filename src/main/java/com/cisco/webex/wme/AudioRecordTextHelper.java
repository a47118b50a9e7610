/*
 * Turns integer codes from Android audio recording (channel masks, sample encodings, audio
 * sources, recorder and recording states, and device notification codes) into readable names for
 * log messages. Each method is a stateless static lookup. Its local string starts as "NA" and
 * changes only when the argument matches one of the listed constants, so an unlisted code,
 * including zero or a negative value, returns "NA" and never throws.
 */
package com.cisco.webex.wme;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class AudioRecordTextHelper {

	public static String getChannelConfig(int channelConfig) {
		String s = "NA";
		switch(channelConfig) {
		case AudioFormat.CHANNEL_IN_STEREO:
			s = "CHANNEL_IN_STEREO";
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			s = "CHANNEL_IN_MONO";
			break;
		case AudioFormat.CHANNEL_CONFIGURATION_MONO:
			s = "CHANNEL_CONFIGURATION_MONO";
			break;
		case AudioFormat.CHANNEL_OUT_MONO:
			s = "CHANNEL_OUT_MONO";
			break;
		}
		return s;
	}
	
	/**
	 * Only the 8-bit, 16-bit and float PCM encodings are named; any other encoding returns "NA".
	 */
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
	 * Codes 1 to 4 are the notify types that WMEAudioCapture.SendDevcieNotification switches on.
	 * There, types 1 and 2 request a capture restart and types 3 and 4 do not.
	 */
	public static String getNotifyType(int notifyType) {
		String s = "NA";
		switch(notifyType) {
		case 1:
			s = "HeadsetPlugin";
			break;
		case 2:
			s = "HeadsetPlugout";
			break;
		case 3:
			s = "BluetoothHeadsetPlugin";
			break;
		case 4:
			s = "BluetoothHeadsetPlugout";
			break;
		}
		return s;
	}
	
	public static String getAudioSource(int audioSource) {
		String s = "NA";
		switch(audioSource) {
		case MediaRecorder.AudioSource.CAMCORDER:
			s = "CAMCORDER";
			break;
		case MediaRecorder.AudioSource.DEFAULT:
			s = "DEFAULT";
			break;
		case MediaRecorder.AudioSource.MIC:
			s = "MIC";
			break;
		case MediaRecorder.AudioSource.VOICE_CALL:
			s = "VOICE_CALL";
			break;
		case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
			s = "VOICE_COMMUNICATION";
			break;
		case MediaRecorder.AudioSource.VOICE_DOWNLINK:
			s = "VOICE_DOWNLINK";
			break;
		case MediaRecorder.AudioSource.VOICE_RECOGNITION:
			s = "VOICE_RECOGNITION";
			break;
		case MediaRecorder.AudioSource.VOICE_UPLINK:
			s = "VOICE_UPLINK";
			break;
		}
		return s;
	}
	
	public static String getRecordingState(int recordingState) {
		String s = "NA";
		if (recordingState == AudioRecord.RECORDSTATE_STOPPED) {
			s = "RECORDSTATE_STOPPED";
		}
		else if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
			s = "RECORDSTATE_RECORDING";
		}
		return s;
	}
	
	/**
	 * When recording fails to start, doRun logs this result next to getRecordingState.
	 */
	public static String getRecorderState(int recorderState) {
		String s = "NA";
		if (recorderState == AudioRecord.STATE_INITIALIZED) {
			s = "STATE_INITIALIZED";
		}
		else if (recorderState == AudioRecord.STATE_UNINITIALIZED) {
			s = "STATE_UNINITIALIZED";
		}
		return s;
	}
}
