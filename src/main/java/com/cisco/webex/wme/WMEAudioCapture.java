package com.cisco.webex.wme;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * Capture thread that reads PCM from AudioRecord and passes each buffer to native code under
 * sinkId. One pass of doRun runs per capture, and run() repeats it while a restart is pending.
 */
public class WMEAudioCapture extends Thread{

	public native void OnCaptureDataAndroid(byte[] sinkId, ByteBuffer buffer, int size); // Send to core to handle
	public native int UpdateInfo(byte[] sinkId, int flag, int value);
	public native int LogPrint(byte[] sinkId, int level, String infomation);
	final static int DEFAULT_SAMPLE_RATE = 48000;
	final static int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	final static int DEFAULT_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	final static int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	final static int DEFAULT_PERIODIC_SAMPLES = 10; // audio capture every 10ms
	final static int WBX_JNI_SUCCESS = 0;
	/**
	 * Error codes are distinct single bits (1, 2, 4, 8).
	 */
	final static int WBX_JNI_ERR_AUDIO_CAPTURE_HW_AEC_NOT_AVAILABLE = 1;
	final static int WBX_JNI_ERR_AUDIO_CAPTURE_HW_AGC_NOT_AVAILABLE = 2;
	final static int WBX_JNI_ERR_AUDIO_CAPTURE_HW_NS_NOT_AVAILABLE = 4;
	final static int WBX_JNI_ERR_AUDIO_CAPTURE_RECORDING_HAS_STARTED = 8;
	final static int CAPTURE_STATISTICS_COUNT = 10; // statistic each 10 data
	final static int CAPTURE_STATISTICS_TIME = 5000; // statistic every 5s
	private int audioSource = DEFAULT_AUDIO_SOURCE;
	private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int channelConfig = DEFAULT_CHANNEL_CONFIG;
    private int audioEncoding = DEFAULT_AUDIO_ENCODING;
    
	private AudioRecord audioCapture;
	private AutomaticGainControl audioAGC;
	private NoiseSuppressor audioNS;
	private AcousticEchoCanceler audioAEC;
	private ByteBuffer audioCaptureBuffer;
	// audio capture thread
	private volatile boolean isRecording = false;
	private volatile boolean isRestartRecording = false;
	// AEC/AGC/NS, build-in engine
	private boolean isAECEnabled = false;
	private boolean isAGCEnabled = false;
	private boolean isNSEnabled = false;
	private byte[] sinkId;
	// CheckPoint statistics
	private int totalCapturedTimes = 0;
	private int totalCapturedBytes = 0;
	private long lastTick = 0;
	
	public WMEAudioCapture(byte []sink)
	{
		// Cloned so later changes to the caller's array do not alter the id sent to native code.
		this.sinkId = sink.clone();
		printInfoLog("[CheckPoint][Capture]WMEAudioCapture() "
				+ ",sampleRate = " + sampleRate
				+ ",channelConfig = " + AudioRecordTextHelper.getChannelConfig(channelConfig)
				+ ",audioEncoding = " + AudioRecordTextHelper.getEncoding(audioEncoding)
				+ ",sink = " + this.sinkId);								
	}
	
	/**
	 * Float and any other encoding give 0, and callers must guard divisions on this value.
	 */
	private int getBytesPerSample()
	{
		int value = 0;
		if (audioEncoding == AudioFormat.ENCODING_PCM_16BIT) {
			value = 2;
		} else if (audioEncoding == AudioFormat.ENCODING_PCM_8BIT) {
			value = 1;
		}
		return value;
	}
	
	/**
	 * An unlisted channel mask gives 0, which makes getAvgBytesPerSecond 0.
	 */
	private int getChannelCount()
	{
		int value = 0;
		switch (channelConfig) 
		{
			case AudioFormat.CHANNEL_IN_STEREO:
				value = 2;
				break;
			case AudioFormat.CHANNEL_IN_MONO:
			case AudioFormat.CHANNEL_CONFIGURATION_MONO:
			case AudioFormat.CHANNEL_OUT_MONO:
				value = 1;
				break;
		}
		
		return value;
	}
	
	private void printInfoLog(String infomation)
	{
		LogPrint(this.sinkId, android.util.Log.INFO, "[AudioEngine] WMEAudioCapture : " + infomation + ", this = " + this);
	}
	
	private void printErrorLog(String infomation)
	{
		LogPrint(this.sinkId, android.util.Log.ERROR, "[AudioEngine] WMEAudioCapture : " + infomation + ", this = " + this);
	}
	
	/**
	 * Built-in AEC, for set before running the audio recorder
	 */	
	public int setAECEnabled(boolean enable) {
		// Effects are attached only when doRun starts, so a change during recording would never
		// take effect.
		if (isRecording) {
			printErrorLog("setAECEnabled(), SetAECStatus,can't set when recording!");
			return WBX_JNI_ERR_AUDIO_CAPTURE_RECORDING_HAS_STARTED;
		}
		printInfoLog("setAECEnabled(), Build-in AEC enable:" + enable);
		if (!enable) {
			isAECEnabled = false;
			return WBX_JNI_SUCCESS;
		}
		// Enabling succeeds only if the device reports the effect; otherwise the flag stays false
		// and the matching error bit is returned.
		isAECEnabled = AcousticEchoCanceler.isAvailable();
		if (isAECEnabled) {
			printInfoLog("setAECEnabled(), Build-in AEC is available");
		} else {
			printInfoLog("setAECEnabled(), Build-in AEC is not available");
		}
		return isAECEnabled ? WBX_JNI_SUCCESS
				: WBX_JNI_ERR_AUDIO_CAPTURE_HW_AEC_NOT_AVAILABLE;
	}
	
	/**
	 * Built-in AEC, applied when an
	 * "android.media.audiofx.AcousticEchoCanceler" object is created
	 */	
	public boolean getAECEnabled() {
		return isAECEnabled;
	}

	/**
	 * Built-in AGC, for set before running the audio recorder
	 */	
	public int setAGCEnabled(boolean enable) {
		if (isRecording) {
			printErrorLog("setAGCEnabled(), SetAGCStatus,can't set when recording!");
			return WBX_JNI_ERR_AUDIO_CAPTURE_RECORDING_HAS_STARTED;
		}
		printInfoLog("setAGCEnabled(), Build-in AGC enable:" + enable);
		if (!enable) {
			isAGCEnabled = false;
			return WBX_JNI_SUCCESS;
		}
		isAGCEnabled = AutomaticGainControl.isAvailable();
		return isAGCEnabled ? WBX_JNI_SUCCESS
				: WBX_JNI_ERR_AUDIO_CAPTURE_HW_AGC_NOT_AVAILABLE;
	}
	
	/**
	 * Built-in AGC, applied when an
	 * "android.media.audiofx.AutomaticGainControl" object is created
	 */	
	public boolean getAGCEnabled() {
		return isAGCEnabled;
	}
	
	/**
	 * Built-in NS, for set before running the audio recorder
	 */	
	public int setNSEnabled(boolean enable) {
		if (isRecording) {
			printErrorLog("setNSEnabled(), SetNSStatus,can't set when recording!");
			return WBX_JNI_ERR_AUDIO_CAPTURE_RECORDING_HAS_STARTED;
		}
		printInfoLog("setNSEnabled(), Build-in NS enable:" + enable);
		if (!enable) {
			isNSEnabled = false;
			return WBX_JNI_SUCCESS;
		}
		isNSEnabled = NoiseSuppressor.isAvailable();
		return isNSEnabled ? WBX_JNI_SUCCESS
				: WBX_JNI_ERR_AUDIO_CAPTURE_HW_NS_NOT_AVAILABLE;
	}
	
	/**
	 * Built-in NS, applied when an
	 * "android.media.audiofx.NoiseSuppressor" object is created
	 */	
	public boolean getNSEnabled() {
		return isNSEnabled;
	}
	
	private int getAvgBytesPerSecond()
	{
		// For example, 48000 Hz, 16-bit mono gives 48000 * 2 * 1 = 96000 bytes per second.
		return sampleRate * getBytesPerSample() * getChannelCount();
	}
	
	private int getBufferSize()
	{
		int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
		// 10 ms of audio. At 96000 bytes per second this is 960 bytes. With a system minimum of
		// 3840 the read buffer is 960; it never exceeds the minimum. An unknown byte rate (0) reads
		// the system minimum.
		int deviceSize = getAvgBytesPerSecond() * DEFAULT_PERIODIC_SAMPLES / 1000;
		if (deviceSize <= 0) {
			return minSize;
		}
		return Math.min(minSize, deviceSize); // better not over the system min buffer size
	}
	
	private void configBuildInAEC(int audioSessionID) {
		// Unlike NS and AGC, the canceler is created even when the flag is off, so
		// setEnabled(false) actively switches it off for this session.
		audioAEC = AcousticEchoCanceler.create(audioSessionID);

		if (audioAEC == null) {
			printInfoLog("configBuildInAEC(), Built-in AEC is not available");
			return;
		}
		printInfoLog("configBuildInAEC(), build-in AEC, setEnabled(" + isAECEnabled + ")");
		audioAEC.setEnabled(isAECEnabled); // disable/enable function of the automatic echo canceler.
		if (audioAEC.getEnabled())
		{
			printInfoLog("configBuildInAEC(), Build-in AEC is enabled");
		}
		else
		{
			printInfoLog("configBuildInAEC(), Build-in AEC is not enabled");
		}
	}
	private void configBuildInNS(int audioSessionID) {
		if (!isNSEnabled) {
			printInfoLog("configBuildInNS(), Built-in NS is not enabled");
			return;
		}
		audioNS = NoiseSuppressor.create(audioSessionID);
		if (audioNS == null) {
			printInfoLog("configBuildInNS(), Built-in NS is not available");
			return;
		}
		printInfoLog("configBuildInNS(), Enable build-in NS");
		audioNS.setEnabled(true); // disable/enable function of the automatic noise suppressor
		if (audioNS.getEnabled())
		{
			printInfoLog("configBuildInNS(), Build-in NS is enabled");
		}
		else
		{
			printInfoLog("configBuildInNS(), Build-in NS is not enabled");
		}
	}
	private void configBuildInAGC(int audioSessionID)
	{
		if (!isAGCEnabled) {
			printInfoLog("configBuildInAGC(), Built-in AGC is not enabled");
			return;
		}
		audioAGC = AutomaticGainControl.create(audioSessionID);
		if (audioAGC == null) {
			printInfoLog("configBuildInAGC(), Built-in AGC is not available");
			return;
		}
		printInfoLog("configBuildInAGC(), Enable build-in AGC");
		audioAGC.setEnabled(true);
		if (audioAGC.getEnabled())
		{
			printInfoLog("configBuildInAGC(), Built-in AGC is enable");
		}
		else
		{
			printInfoLog("configBuildInAGC(), Built-in AGC is not enable");
		}
	}
	
	private void printStatisticInfo(long deltaTime)
	{
		// calculate in seconds
		float captureDuration = 0; 
		// Zero when the encoding or channel mask is unrecognised.
		if (getAvgBytesPerSecond() > 0) {
			// only divide when the denominator is not zero
			captureDuration = (float) (1.0 * totalCapturedBytes / getAvgBytesPerSecond()); 
		}
		
		printInfoLog("[CheckPoint][Statistics][Capture]"
				+ ", totalCapturedTimes = " + totalCapturedTimes 
				+ ", totalCapturedBytes = " + totalCapturedBytes
				+ ", captureDuration = " + captureDuration + "seconds. It elapses " + deltaTime + "ms"
				+ ", channelConfig="+AudioRecordTextHelper.getChannelConfig(channelConfig)
				+ ", audioEncoding="+AudioRecordTextHelper.getEncoding(audioEncoding)
				+ ", audioSource="+AudioRecordTextHelper.getAudioSource(audioSource)
				+ ", AEC=" + isAECEnabled
				+ ", AGC=" + isAGCEnabled
				+ ", NS=" + isNSEnabled);
								
	}
	
	private void configAudioEffect()
	{
		// configAudioEffect() only can be called after "audioCapture" has been created!
		configBuildInAEC(audioCapture.getAudioSessionId());
		configBuildInNS(audioCapture.getAudioSessionId());
		configBuildInAGC(audioCapture.getAudioSessionId());		
	}
	
	private void captureData() 
	{
		audioCaptureBuffer.clear();
		// Blocks until data is read. The read size is passed to native code and counted unchanged;
		// an error code ends the capture, as the recorder will not read again.
		int size = audioCapture.read(audioCaptureBuffer, audioCaptureBuffer.capacity());
		if (size < 0) {
			printErrorLog("captureData(), read error " + size);
			isRecording = false; // this will stop this thread
			return;
		}

		OnCaptureDataAndroid(sinkId, audioCaptureBuffer, size); // total audio buffer size			
		int delay = 0;
		if (getBytesPerSample() > 0) {
			// system min buffer size in samples
			delay = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding) / getBytesPerSample();
		}
		UpdateInfo(sinkId, 0, delay);
		totalCapturedTimes ++;
		totalCapturedBytes += size;
		// Statistics are checked every 10th read and logged only once 5 s have passed. At 10 ms
		// per read that is about 500 reads. Only the byte count is reset, so totalCapturedTimes
		// keeps growing.
		if (totalCapturedTimes % CAPTURE_STATISTICS_COUNT== 0) {
			long curTick = System.currentTimeMillis();
			long deltaTime = curTick - lastTick;

			if (deltaTime >= CAPTURE_STATISTICS_TIME) {
				printStatisticInfo(deltaTime);
				lastTick = curTick;
				totalCapturedBytes = 0; // reset for the next period
			}
		}		
	}

	private void doRun()
	{
		// Cleared on every pass so a restart request is honoured once. run() repeats doRun only
		// while this flag and isRecording are both true.
		isRestartRecording = false;
		try
		{	 
			if (!init()) {
				printInfoLog("doRun(), init fail.");
				// Clearing isRecording also ends the do-while in run(), so a failed init is not
				// retried.
				isRecording = false; // this will stop this thread
				return;
			}	
			
			printInfoLog("doRun(), Capture AudioRecord init success");
		
			int bufferSize = getBufferSize();
			// Direct buffer, so native code can reach the bytes handed to OnCaptureDataAndroid.
			audioCaptureBuffer = ByteBuffer.allocateDirect(bufferSize);
			audioCapture.startRecording(); // then AudioRecord will be placed on RECORDING state
			printInfoLog("doRun(), AudioRecord start recording");
			// output diagnose info, you can get the count of audio thread by this info when debug
			OutputDiagnosticInfo(); 
			
			int recordingState = audioCapture.getRecordingState();
			
			// Effects are bound to the session id and are configured only after recording has
			// actually started.
			if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
				
				// config built-in AEC/NS/AGC
				configAudioEffect();
				
				totalCapturedTimes = 0; // reset
				totalCapturedBytes = 0; // reset
				lastTick = System.currentTimeMillis();
				printInfoLog("[CheckPoint][Statistics][Capture] Enter recording loop()" + ", isRecording = " + isRecording 
						+ ", isRestartRecording = " + isRestartRecording);
				
				while( isRecording)
				{
					// Set by SendDevcieNotification. Breaking here releases the recorder in unInit
					// before run() starts a fresh pass.
					if (isRestartRecording) {
						printInfoLog("Exit from recording loop because isRestartRecording == true.");
						break;
					}
					captureData();
				}
				
				printInfoLog("Exited from recording loop normally"
						+ ", isRecording = " + isRecording 
						+ ", isRestartRecording = " + isRestartRecording);
				OutputDiagnosticInfo();
			}
			else
			{
				printInfoLog("doRun(), Not in recording state, RecordingState = "
						+ AudioRecordTextHelper.getRecordingState(recordingState) 
						+ ", RecorderState = " 
						+ AudioRecordTextHelper.getRecorderState(audioCapture.getState()));
				OutputDiagnosticInfo();
			}

			// Runs both after a normal loop exit and when recording failed to start; the catch
			// below runs it when an exception is thrown above.
			unInit();
				
		}
		catch (Exception ex)
		{
			printInfoLog("Exception happen");
			OutputDiagnosticInfo();
			ex.printStackTrace();
			
			String strException = android.util.Log.getStackTraceString(ex);
			printErrorLog("Exception happen, detail: " + strException);
			unInit();
		}
	}
	
	@Override
	public void run()
	{
		printInfoLog("Enter capture thread");
		OutputDiagnosticInfo();
		// capture again when a headset change requested a restart
		do {
			doRun();
		} while (isRestartRecording && isRecording);
		printInfoLog("Leave capture thread");
		OutputDiagnosticInfo();
	}
	
	private boolean init()
	{
		boolean bRet = true;
		
		printValidSampleRates(channelConfig, audioEncoding);
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
		
		// A non-positive result means the rate, mask and encoding combination is unsupported or
		// invalid, so no AudioRecord is created.
		if (minBufferSize <= 0) {
			printErrorLog("init(), sampleRate(" + sampleRate + ") is not supported"
					+ ", channelConfig = " + channelConfig
					+", audioEncoding = " + audioEncoding);
			bRet = false;
			return bRet;
		}
		
		audioCapture = new AudioRecord(audioSource, 
				sampleRate, 
				channelConfig, 
				audioEncoding, 
				minBufferSize);		

		printInfoLog("[CheckPoint][Capture]init(), audioSource = " + audioSource 
				+ ", sampleRate = " + sampleRate 
				+ ", channelConfig = " + channelConfig
				+ ", audioEncoding = " + audioEncoding
				+ ", minBufferSize = " + minBufferSize);
		
		// The constructor never returns null; a recorder that could not open the microphone is
		// left uninitialised.
		if (audioCapture.getState() != AudioRecord.STATE_INITIALIZED)
		{
			audioCapture.release();
			audioCapture = null;
			bRet = false;
		}
		
		return bRet;
	}
	
	private void unInit() {
		try {
			// the effects belong to this pass's session
			if (audioAEC != null) audioAEC.release();
			if (audioNS != null) audioNS.release();
			if (audioAGC != null) audioAGC.release();
			audioAEC = null;
			audioNS = null;
			audioAGC = null;
			if (audioCapture != null) {
				audioCapture.stop();
				audioCapture.release();
				audioCapture = null;
			}
		} catch (Exception ex) {
			printInfoLog("Exception happen when clear up.");
			// output exception details
			String strException = android.util.Log.getStackTraceString(ex);
			printErrorLog("Exception detail: " + strException);
		}
	}

	/*
	 * logs the audio related entries of the process/thread list,
	 * so we can check that the threads are cleared up
	 */	
	private void OutputDiagnosticInfo() {

		try
		{
			Process process = Runtime.getRuntime().exec("ps -t");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String str;
			while ((str = reader.readLine()) != null)
			{
				// Keeps only media server, app and AudioRecord thread lines, so thread counts can
				// be compared before and after capture.
				if ((str.indexOf("mediaserver") >= 0) || (str.indexOf("com.cisco.wx2") >= 0) || (str.indexOf("AudioRecord") >= 0)) {
					printInfoLog(str);
				}
			}
			process.destroy();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// output exception details
			String strException = android.util.Log.getStackTraceString(e);
			printErrorLog("Exception detail: " + strException);
		}
	}
	
	public void SendDevcieNotification(int notify_type, int notify_value, int more_info) {
		printInfoLog("SendDevcieNotification(), notifyType = " + AudioRecordTextHelper.getNotifyType(notify_type)
		+ ", notifyValue = " + notify_value + ", moreValue" + more_info);
		// Only a notify value of 0 acts. Wired headset plug-in or plug-out (types 1 and 2)
		// requests a restart that takes effect at the next loop check. Bluetooth and unknown types
		// are ignored.
		if (notify_value == 0) {
			switch (notify_type) {
			case 1: // headset plugin
				isRestartRecording = true;
				break;
			case 2: // headset plugout
				isRestartRecording = true;
				break;
			case 3: // bluetooth headset plugin, no restart
				break;
			case 4: // bluetooth headset plugout, no restart
				break;
			}
		}
	}
	
	public void startCapture(int sampleRate, int channelConfig, int audioEncoding, int audioSource)
	{
		// if capture has been started
		if (isRecording) {
			printInfoLog("startCapture(), capture is running");
			return;
		}
		
		// Stored before start(), so the capture thread sees these settings.
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig; 
        this.audioEncoding = audioEncoding;
		this.audioSource = audioSource;

        // start capture
        isRecording = true;
        printInfoLog("[CheckPoint][Capture]Start Capture"
        		+ ", sampleRate = " + sampleRate
        		+ ", channelConfig = " + channelConfig
        		+ ", audioEncoding = " + audioEncoding
        		+ ", audioSource = " + AudioRecordTextHelper.getAudioSource(audioSource)
        		+ ", AEC = " + isAECEnabled 
        		+ ", AGC = " + isAGCEnabled
        		+ ", NS = " + isNSEnabled); 
    
        start();
	}
	
	
	public void stopCapture()
	{
		//set flag to stop AudioCapture
		isRecording = false;
		try {
			// stop audio record
			printInfoLog("StopCapture(), stop AudioRecord");
			if (audioCapture != null) {
				try {
					audioCapture.stop();
				} catch (Exception ex) {
					// the capture thread has released it, or cleared the field, already
					printInfoLog("StopCapture(), AudioRecord already released");
				}
			}
			// wait thread to finish
			printInfoLog("StopCapture(), thread join(), wait for thread exit");
			join();
		} catch (Exception ex) {
			ex.printStackTrace();
			// output exception details
			String strException = android.util.Log.getStackTraceString(ex);
			printErrorLog("Exception detail: " + strException);
		}
		printInfoLog("[CheckPoint][Capture]Stop Capture, stopped, thread exited");
	}
	
	private void printValidSampleRates(int channelConfig, int audioEncoding)
	{
		int[] sampleRates = new int[]{8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
		// Every rate is marked unsupported until getMinBufferSize returns a positive size for it.
		boolean[] bSuportList = new boolean[]{false, false, false, false, false, false, false, false, false};
		
		// output the current setting
		StringBuilder info = new StringBuilder();
		info.append(AudioRecordTextHelper.getChannelConfig(channelConfig));
		info.append(", ");
		info.append(AudioRecordTextHelper.getEncoding(audioEncoding));
		info.append(", ");
		
        for (int i = 0; i < sampleRates.length; i++) {
        	int minBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], channelConfig, audioEncoding);
        	if (minBufferSize > 0) {
        		bSuportList[i] = true;
        	}
        }
        
        // output the valid sample rates
        for (int i = 0; i < sampleRates.length; i++) {
        	info.append(sampleRates[i]);
        	info.append("[");
        	info.append(bSuportList[i]);
        	info.append("], ");
        }
        
        // The list always has nine entries, so dropping the last two characters removes only the
        // trailing ", ".
        printInfoLog(info.substring(0, info.length()-2));
	}
	/**
	 * Test the capability of the device, to get the valid sample rate.
	 * Starting at the requested rate, it returns the highest rate not above it
	 * that has a valid min buffer size, or 0 if none has.
	 */	
	public static int GetValidSampleRate(int sampleRate, int channelConfig, int audioEncoding)
	{
		// Index 0 is a sentinel. Both loops stop there, and it yields 0 when nothing matches.
		int sampleRates[] = new int [] { 0, 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };

		int index;
		// find the highest listed rate not above the requested one
		for (index = sampleRates.length - 1; index > 0 && sampleRates[index] > sampleRate; index--) {
		}

		// fall back to lower sample rates until one is supported
		for (; index > 0; index--) {
			int minBufferSize = AudioRecord.getMinBufferSize(sampleRates[index], channelConfig, audioEncoding);
			if (minBufferSize > 0) {
				break;
			}
		}

		return sampleRates[index];
	}
}
