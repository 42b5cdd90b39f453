/*
 * Records 16 kHz mono 16-bit microphone audio on a dedicated thread, writing it to a file and
 * handing every chunk to a data callback. start opens the device and the file, then a worker runs
 * record until stop or clean clears the shared mRecording flag, and finish waits for that worker.
 * Chunks are passed on one read late so that the final one can carry an end flag. After the device
 * is released, the file is deleted on cancel or otherwise given its real WAV header.
 */
package com.xs.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.constraint.AudioTypeEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录音：16kHz 单声道 16bit PCM，在自己的线程中录制并保存文件（WAV 带文件头）
 */
public class StreamAudioRecorder {

    private static final String TAG = "StreamAudioRecorder";

    /*stop()后的最后一块数据*/
    public static final int FLAG_STOP = 101;
    /*clean()后的最后一块数据*/
    public static final int FLAG_CANCEL = 102;
    /*stop()后已无数据*/
    public static final int FLAG_STOP_NO_DATA = 103;

    /**
     * At 2 bytes per sample, 16000 samples per second make 32000 bytes per second, so one
     * 1024-byte read holds 32 ms.
     */
    static final int SAMPLE_RATE = 16000;
    private static final int BUFFER_SIZE = 1024;
    static final int WAV_HEADER_SIZE = 44;

    private static final StreamAudioRecorder sInstance = new StreamAudioRecorder();

    public interface AudioStartCompeletedCallback {
        void onAudioStartCompeleted();
    }

    public interface AudioStopCompletedCallback {
        void onAudioStopCompeleted();
    }

    public interface AudioDataCallback {
        void onAudioData(byte[] data, int size, AtomicBoolean recording, int flag);

        void onError();
    }

    private final AtomicBoolean mRecording = new AtomicBoolean(false);
    /**
     * finish sets this before it clears mRecording, so the worker already sees the cancel flag
     * when it notices the stop.
     */
    private volatile int mEndFlag;
    private AudioTypeEnum mAudioType = AudioTypeEnum.WAV;
    private Thread mThread;

    public static StreamAudioRecorder getInstance() {
        return sInstance;
    }

    public void setAudioType(AudioTypeEnum audioType) {
        mAudioType = audioType;
    }

    /**
     * 开始录音
     *
     * @return 0成功，-1录音中，-2录音设备初始化失败，-3文件无法创建
     */
    public synchronized int start(final String path, final AudioStartCompeletedCallback startCallback,
                                  final AudioStopCompletedCallback stopCallback, final AudioDataCallback dataCallback) {
        // Only one recording runs at a time; a finished thread left in mThread does not block a
        // new start.
        if (mThread != null && mThread.isAlive()) {
            return -1;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The device buffer is at least four reads large, 4096 bytes, even when the platform
        // minimum is smaller.
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_SIZE * 4));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return -2;
        }
        final boolean wav = mAudioType == AudioTypeEnum.WAV;
        final File file = new File(path);
        final FileOutputStream out;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            if (wav) {
                // Reserves 44 zero bytes that finishFile later overwrites with the real header,
                // once the data size is known.
                out.write(new byte[WAV_HEADER_SIZE]);
            }
        } catch (IOException e) {
            Log.e(TAG, "open record file fail: " + path, e);
            audioRecord.release();
            return -3;
        }
        // Reset before the worker starts, so a cancel flag left from the last session cannot
        // delete this file.
        mEndFlag = 0;
        mRecording.set(true);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, file, out, wav, startCallback, stopCallback, dataCallback);
            }
        }, TAG);
        mThread.start();
        return 0;
    }

    private void record(AudioRecord audioRecord, File file, FileOutputStream out, boolean wav,
                        AudioStartCompeletedCallback startCallback, AudioStopCompletedCallback stopCallback,
                        AudioDataCallback dataCallback) {
        byte[] buffer = new byte[BUFFER_SIZE];
        long dataSize = 0;
        try {
            audioRecord.startRecording();
            startCallback.onAudioStartCompeleted();
            // 每块数据晚一块送出：stop()后最后一块带101，只有从未录到数据时才用103，
            // 这样engine的stop在所有数据feed之后
            byte[] pending = null;
            int flag = 0;
            // For 2500 bytes of speech the reads give 1024, 1024 and 452 bytes: the first chunk
            // goes out when the second arrives, the second when the third arrives, and the
            // 452-byte chunk goes out alone with FLAG_STOP after stop().
            while (flag == 0) {
                int n = audioRecord.read(buffer, 0, buffer.length);
                if (n < 0) {
                    Log.e(TAG, "read error: " + n);
                    mRecording.set(false);
                    dataCallback.onError();
                    break;
                }
                // Sampled before this read is handled, so samples read in the same pass as the
                // stop still go into the final chunk.
                boolean last = !mRecording.get();
                // A read of 0 bytes writes and sends nothing, and the loop simply reads again.
                if (n > 0) {
                    out.write(buffer, 0, n);
                    dataSize += n;
                    if (pending != null) {
                        dataCallback.onAudioData(pending, pending.length, mRecording, 0);
                    }
                    // 每块数据都是新数组，engine在另一个线程读取
                    pending = Arrays.copyOf(buffer, n);
                }
                if (last) {
                    // Cancel wins over stop, and FLAG_STOP_NO_DATA appears only when nothing at
                    // all was read, in which case an empty array is sent.
                    flag = mEndFlag == FLAG_CANCEL ? FLAG_CANCEL : (pending != null ? FLAG_STOP : FLAG_STOP_NO_DATA);
                    byte[] data = pending != null ? pending : new byte[0];
                    dataCallback.onAudioData(data, data.length, mRecording, flag);
                }
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "record fail", e);
            mRecording.set(false);
            dataCallback.onError();
        } finally {
            audioRecord.stop();
            audioRecord.release();
            finishFile(file, out, wav, dataSize);
            stopCallback.onAudioStopCompeleted();
        }
    }

    private void finishFile(File file, FileOutputStream out, boolean wav, long dataSize) {
        try {
            out.close();
            // mEndFlag is FLAG_CANCEL only when clean() was called while the recording was still
            // running.
            if (mEndFlag == FLAG_CANCEL) {
                file.delete();
            } else if (wav) {
                // Opening in rw mode keeps the file length, so only the 44 placeholder bytes at
                // offset 0 are replaced.
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.write(wavHeader(dataSize));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "save record file fail", e);
        }
    }

    private static byte[] wavHeader(long dataSize) {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[WAV_HEADER_SIZE];
        System.arraycopy("RIFF".getBytes(), 0, h, 0, 4);
        // The RIFF size counts everything after its own field, which is 36 header bytes plus the
        // data, so 32000 bytes of samples give 32036.
        putInt(h, 4, (int) (dataSize + 36));
        System.arraycopy("WAVEfmt ".getBytes(), 0, h, 8, 8);
        putInt(h, 16, 16);
        h[20] = 1;  // PCM
        h[22] = 1;  // 单声道
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = 2;  // block align
        h[34] = 16; // bits per sample
        System.arraycopy("data".getBytes(), 0, h, 36, 4);
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putInt(byte[] b, int off, int v) {
        // Stored low byte first, as WAV requires: 16000 (0x3E80) becomes 0x80, 0x3E, 0, 0.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * 停止录音，等待录音线程结束
     */
    public int stop() {
        return finish(FLAG_STOP);
    }

    /**
     * 取消录音，删除录音文件，等待录音线程结束
     */
    public int clean() {
        return finish(FLAG_CANCEL);
    }

    /**
     * Shared by stop and clean. It returns 0 at once if no recording was ever started, and returns
     * -1 with the interrupt flag restored if the caller is interrupted while waiting.
     */
    private synchronized int finish(int endFlag) {
        if (mThread == null) {
            return 0;
        }
        // If the worker already quit on an error, the end flag is left as it was and only the join
        // remains.
        if (mRecording.get()) {
            mEndFlag = endFlag;
            mRecording.set(false);
        }
        try {
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        return 0;
    }
}
