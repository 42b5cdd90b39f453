/*
 * Plays one 16 kHz mono 16-bit audio file at a time on its own thread through a streaming
 * AudioTrack. play first stops and joins any earlier playback, then starts a thread that copies
 * the file into the track. stopPlay clears the shared volatile flag that the copy loop checks,
 * then waits for that thread to exit. The completion callback runs on the player thread, and only
 * when the file was played to its end.
 */
package com.xs.record;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 回放：在自己的线程中用AudioTrack播放 16kHz 单声道 16bit 的 .wav（跳过文件头）或 .pcm 文件
 */
public class StreamAudioPlayer {

    private static final String TAG = "StreamAudioPlayer";

    private static final StreamAudioPlayer sInstance = new StreamAudioPlayer();

    public interface AudioPlayCompeletedCallback {
        void onAudioPlayCompeleted();
    }

    private volatile boolean mPlaying;
    private Thread mThread;

    public static StreamAudioPlayer getInstance() {
        return sInstance;
    }

    /**
     * Synchronized with stopPlay, so a new thread is never started while an earlier one is still
     * being joined.
     */
    public synchronized void play(final String path, final AudioPlayCompeletedCallback callback) {
        stopPlay();
        mPlaying = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (playFile(path)) {
                    callback.onAudioPlayCompeleted();
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * @return 播放到文件结尾时为true，被stopPlay打断或出错时为false
     */
    private boolean playFile(String path) {
        // The track buffer and the read buffer share this minimum size, so each pass of the loop
        // writes at most one track buffer.
        int bufferSize = AudioTrack.getMinBufferSize(StreamAudioRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(StreamAudioRecorder.SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        try (InputStream in = new FileInputStream(path)) {
            // Only .wav paths skip the 44-byte header; any other name is played from byte 0 as raw
            // samples.
            if (path.endsWith(".wav")) {
                in.skip(StreamAudioRecorder.WAV_HEADER_SIZE);
            }
            track.play();
            byte[] buffer = new byte[bufferSize];
            int n;
            while (mPlaying && (n = in.read(buffer)) > 0) {
                track.write(buffer, 0, n);
            }
            // This is still true only if the loop ended at end of file; a stopPlay in between
            // makes it false, and then the callback is not called.
            return mPlaying;
        } catch (IOException e) {
            Log.e(TAG, "play fail: " + path, e);
            return false;
        } finally {
            track.stop();
            track.release();
        }
    }

    public synchronized void stopPlay() {
        mPlaying = false;
        if (mThread != null) {
            try {
                // mThread is never cleared, so joining a thread that has already finished returns
                // at once.
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
