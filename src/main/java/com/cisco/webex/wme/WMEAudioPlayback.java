/*
 * Plays PCM audio supplied by native code through an Android AudioTrack on its own thread.
 * startPlayback stores the format settings, sets the running flag and starts the thread; run then
 * calls init to build the track, allocates a transfer buffer, starts the track and calls
 * playbackData until the flag is cleared, and finally releases the track. Each playbackData pass
 * asks native OnPlaybackDataAndroid to fill the buffer for this sink, writes it, reports the
 * playback position through UpdateInfo, applies any pending volume and updates statistics.
 * stopPlayback clears the flag and joins the thread. A Thread can be started only once, so each
 * instance serves one playback session.
 */
package com.cisco.webex.wme;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class WMEAudioPlayback extends Thread{
    static final int DEFAULT_SAMPLE_RATE = 16000;
    static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    static final int DEFAULT_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    static final int DEFAULT_AUDIO_TRACK_MODE = AudioTrack.MODE_STREAM;
    /**
     * Length in milliseconds of one pull from native code; getBufferSize turns it into bytes, e.g.
     * 16000 Hz × 2 bytes × 1 channel = 32000 bytes/s, × 10 / 1000 = 320 bytes.
     */
    static final int DEFAULT_PERIODIC_SAMPLES = 10; //ms
    /**
     * Statistics are logged only when the write count is a multiple of PLAYBACK_STATISTICS_COUNT
     * and at least PLAYBACK_STATISTICS_TIME ms have passed since the last log.
     */
    static final int PLAYBACK_STATISTICS_COUNT = 10; // times
    static final int PLAYBACK_STATISTICS_TIME = 5000; // ms

    private  int streamType = DEFAULT_STREAM_TYPE;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int channelConfig = DEFAULT_CHANNEL_CONFIG;
    private int audioEncoding = DEFAULT_AUDIO_ENCODING;
    private int audioTrackMode = DEFAULT_AUDIO_TRACK_MODE;

    private AudioTrack audioPlayback;
    private ByteBuffer audioPlaybackBuffer;
    /**
     * Volatile because stopPlayback writes it on the caller's thread while the playback loop reads
     * it on this thread.
     */
    private volatile boolean  isPlaybacking =false;

    private float leftVolume;
    private float rightVolume;
    /**
     * Set by setVolume and cleared by flushVolume, so a volume change is applied on the next
     * playbackData pass.
     */
    private boolean needFlushVolume = false;
    private byte[] m_sinkId;
    
    private long lastTick;
    
    private int totalPlaybackTimes;
    private int totalPlaybackBytes;

    public WMEAudioPlayback(byte[] sinkId){
        leftVolume = 0;
        rightVolume = 0;
        totalPlaybackTimes = 0;
        totalPlaybackBytes = 0;
        // Cloned so later changes to the caller's array do not alter the id passed to native
        // calls.
        m_sinkId = sinkId.clone();
        printInfoLog("[CheckPoint][Playback]WMEAudioPlayback(), "
                + "streamType = " + AudioTrackTextHelper.getStreamType(streamType)
                + ", sampleRate = " + sampleRate
                + ", channelConfig = " + AudioTrackTextHelper.getChannelConfig(channelConfig)
                + ", audioEncoding = " + AudioTrackTextHelper.getEncoding(audioEncoding)
                + ", audioTrackMode =" + AudioTrackTextHelper.getAudioTrackMode(audioTrackMode)
                + ", sink = " + m_sinkId);
    }
    
    /**
     * Encodings not listed give 0, which makes getAvgBytesPerSecond 0 and disables the duration
     * and sample-count math that checks for it.
     */
    private int getBytesPerSample() {
    	switch (audioEncoding) {
    	case AudioFormat.ENCODING_PCM_16BIT:
    		return 2;
    	case AudioFormat.ENCODING_PCM_8BIT:
    		return 1;
    	default:
    		return 0;
    	}
    }
    
    /**
     * Any configuration not listed gives 0 channels.
     */
    private int getChannelCount() {
    	switch (channelConfig) {
    	case AudioFormat.CHANNEL_CONFIGURATION_MONO:
    	case AudioFormat.CHANNEL_OUT_MONO:
    	case AudioFormat.CHANNEL_IN_MONO:
    		return 1;
    	case AudioFormat.CHANNEL_IN_STEREO:
    		return 2;
    	default:
    		return 0;
    	}
    }
    
    private int getAvgBytesPerSecond(){
    	return sampleRate * getBytesPerSample() * getChannelCount();
    }
  
    /**
     * Uses the smaller of the platform minimum and one 10 ms period, so with the defaults each
     * native pull is at most 320 bytes.
     */
    private int getBufferSize(){
        int minSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, audioEncoding);
        int size = getAvgBytesPerSecond() * DEFAULT_PERIODIC_SAMPLES/1000;
        return Math.min(minSize, size);
    }

    private void printStatisticInfo(long delta) {
        float playbackDuration = 0;
        if (getAvgBytesPerSecond() > 0) {
            // Converts bytes written in the current window to seconds of audio, e.g. 160000 bytes
            // / 32000 bytes per second = 5.0 seconds.
            playbackDuration = (float) (totalPlaybackBytes * 1.0
                    / getAvgBytesPerSecond());
        }
        printInfoLog("[CheckPoint][Statistics][Playback], totalPlaybackTimes = " + totalPlaybackTimes
                + ", totalPlaybackBytes = " + totalPlaybackBytes
                + ", playbackDuration = " + playbackDuration+ "seconds. "
                + "It elapses " + delta + "ms, "
                + "sampleRate = " + sampleRate
                + ", audioEncoding = " + AudioTrackTextHelper.getEncoding(audioEncoding)
                + ", streamType = " + AudioTrackTextHelper.getStreamType(streamType)
                + ", audioTrackMode = " + AudioTrackTextHelper.getAudioTrackMode(audioTrackMode)
                + ", channelConfig = " + AudioTrackTextHelper.getChannelConfig(channelConfig));
    }
    
    private void playbackData() {
        // Resets position and limit so native code fills the buffer from the start; the returned
        // len decides how many bytes are written.
        audioPlaybackBuffer.clear();
        int len = OnPlaybackDataAndroid(m_sinkId, audioPlaybackBuffer, audioPlaybackBuffer.capacity());
        // WRITE_BLOCKING waits until all len bytes are queued, which paces this loop to the
        // playback rate.
        audioPlayback.write(audioPlaybackBuffer, len, AudioTrack.WRITE_BLOCKING);

        int playedSampleCount;
        int bufferSize = 0;
        if (getBytesPerSample() > 0) {
            // Converts the track's minimum buffer size from bytes to samples, dividing only by
            // bytes per sample, and passes it with the head position to UpdateInfo.
            bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    audioEncoding) / getBytesPerSample();
        }
        playedSampleCount = audioPlayback.getPlaybackHeadPosition();
        UpdateInfo(m_sinkId, playedSampleCount, bufferSize);

        // A volume set while playing is applied here, on the playback thread.
        if (needFlushVolume) {
            flushVolume();
        }
        
        totalPlaybackBytes += len;
        totalPlaybackTimes++;
        
        // The clock is read only every tenth write; after logging only the byte counter resets,
        // while totalPlaybackTimes keeps counting.
        if (totalPlaybackTimes%PLAYBACK_STATISTICS_COUNT == 0) {
            long currentTick = System.currentTimeMillis();
            long delta = currentTick - lastTick;
            if(delta >= PLAYBACK_STATISTICS_TIME){
                printStatisticInfo(delta);
                lastTick = currentTick;
                totalPlaybackBytes = 0;
            }
        }
    }

    public void run() {
    	printInfoLog("run(), Enter playback thread");
        try {

            // On init failure the flag is cleared so the state reports that playback is not
            // running.
            if (!init()) {
                this.isPlaybacking = false;
                printInfoLog("Run(), playback init fail.");
                return;
            }
            int bufferSize = getBufferSize();
            // A direct buffer, whose memory native code can address while it fills the audio data.
            audioPlaybackBuffer = ByteBuffer.allocateDirect(bufferSize);
            audioPlayback.play();
            printInfoLog("run(), AudioTrack start playbacking");

            int state = audioPlayback.getPlayState();
            // If the track did not enter the playing state, the loop is skipped and the track is
            // released at once.
            if (state == AudioTrack.PLAYSTATE_PLAYING) {
                totalPlaybackBytes = 0;
                totalPlaybackTimes = 0;
                lastTick = System.currentTimeMillis();
                
                printInfoLog("run(), " + "Enter playing loop()"); 
                while (this.isPlaybacking) {
                    playbackData();
                }
                printInfoLog("run(), " + "Exited from playing loop()");
            }
            unInit();
        } catch (Exception e) {
        	printErrorLog("run(), Exception happen, exit playback thread");
            e.printStackTrace();
            unInit();
        }
        // Reached on every non-returning exit path, so the flag is false once the thread is done.
        this.isPlaybacking = false;
        
        printInfoLog("Leave playback thread");

    }


    public boolean init() {
        int minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, audioEncoding);

        // getMinBufferSize returns a non-positive value when the rate, channel or encoding
        // combination is rejected.
        if (minBufferSize <= 0) {
        	printErrorLog("init(), sampleRate(" + sampleRate +") is not supported, " +
        			"channelConfig = " + channelConfig +", audioEncoding = " + audioEncoding);
            return false;
        }

        // The track's internal buffer is sized to exactly the platform minimum.
        audioPlayback = new AudioTrack(streamType,
                sampleRate, channelConfig, audioEncoding,
                minBufferSize, audioTrackMode);
        printInfoLog("[CheckPoint][Playback]init(), streamType = "+AudioTrackTextHelper.getStreamType(streamType)
                +", sampleRate = " + sampleRate
                + ", channelConfig = " + AudioTrackTextHelper.getChannelConfig(channelConfig)
                + ", audioEncoding = " + AudioTrackTextHelper.getEncoding(audioEncoding) 
                +", minBufferSize = " + minBufferSize
                + ", audioTrackMode = " + AudioTrackTextHelper.getAudioTrackMode(audioTrackMode));
        if (audioPlayback == null)
            return false;

        return true;
    }

    /**
     * Stops and releases the track, then nulls it so later calls skip this; exceptions from stop
     * or release are only printed.
     */
    private void unInit() {
        if (audioPlayback != null) {
        	printInfoLog("unInit(), release audio track");
            try {
                audioPlayback.stop();
                audioPlayback.release();
                audioPlayback = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored while running; the settings must be stored before start because run reads them on
     * the new thread.
     */
    public void startPlayback(int sampleRate, int channelConfig, int audioEncoding,
                              int streamType, int audioTrackMode) {
        if (this.isPlaybacking) {
            printInfoLog("startPlayback(), playback is running");
            return;
        }
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioEncoding = audioEncoding;
        this.streamType = streamType;
        this.audioTrackMode = audioTrackMode;
        this.isPlaybacking = true;
        printInfoLog("[CheckPoint][Playback]"+"startPlayback(), sampleRate = " + sampleRate 
             +", channelConfig = " + AudioTrackTextHelper.getChannelConfig(channelConfig)
             +", audioEncoding = " + AudioTrackTextHelper.getEncoding(audioEncoding) 
             + ", streamType = " + AudioTrackTextHelper.getStreamType(streamType)
             + ", audioTrackMode = " + AudioTrackTextHelper.getAudioTrackMode(audioTrackMode));
        this.start();
    }


    public void stopPlayback() {
    	printInfoLog("stopPlayback(), stopping, and wait for thread exit.");
        this.isPlaybacking = false;
        try {
            // Blocks the caller until run returns, which happens after the current blocking write
            // finishes and the track is released.
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        printInfoLog("[CheckPoint][Playback]" + "stopPlayback(), stopped, thread exited.");
    }

    public void setVolume(int volume) {
        // Maps a 0–65535 volume to the 0–1 gain AudioTrack uses, e.g. 32768 gives about 0.5.
        leftVolume = volume / (float)65535;
        rightVolume = volume /(float) 65535;
        printInfoLog("setVolume(), Volume = " + leftVolume);
        needFlushVolume = true;
        try{
        	// If a stopped track exists the gain is applied immediately; otherwise it waits for
        	// the playback loop, and exceptions here are ignored.
        	if(audioPlayback != null && audioPlayback.getPlayState()==AudioTrack.PLAYSTATE_STOPPED){
        		flushVolume();
        	}
        }catch(Exception e){
        	
        }
    }

    public int getVolume() {
        // Truncates back to the integer scale, e.g. 0.5 × 65535 = 32767.5 becomes 32767.
        return (int)(leftVolume * 65535);
    }

    private void flushVolume() {
    	printInfoLog("flushVolume, Volume = " + leftVolume);
        // Both channels receive leftVolume; setVolume always sets the two values equal.
        audioPlayback.setStereoVolume(leftVolume, leftVolume);
        needFlushVolume =false;
    }

    /**
     * Implemented in native code; returns the number of bytes it placed in the buffer, which
     * playbackData writes to the track.
     */
    public native  int  OnPlaybackDataAndroid(byte[] sinkId, ByteBuffer buffer,int playbackBufferLen);
    public native int UpdateInfo(byte[] sinkId, int playedSampleCount, int bufferSanpleCount);
    
    public native int LogPrint(byte[] sinkId, int priority, String message);
   
    private void printInfoLog(String message){
    	// All logging goes through native LogPrint, tagged with the sink id and this object's
    	// string form.
    	LogPrint(m_sinkId, Log.INFO, "[AudioEngine] WMEAudioPlayback :" + message + ", this = " + this);
    }
    
    private void printErrorLog(String message){
    	LogPrint(m_sinkId, Log.ERROR, "[AudioEngine] WMEAudioPlayback : " + message + "this = " + this);
    }
    
}
