/*
 * Test double for the phone around the engine: it feeds the Robolectric AudioRecord shadow from a
 * byte buffer, builds sine-wave samples, and stores every listener callback as a text line in
 * events. Test threads block in await or awaitMicDrained. Microphone reads and listener calls wake
 * them with notifyAll on this object's monitor, which also guards mic and events.
 */
package com.xs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The device and the app around the engine in tests: microphone samples, 16 kHz mono 16-bit
 * audio, and a listener that keeps every callback as a line.
 */
class Device implements BaseSingEngine.ResultListener {

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    private ByteBuffer mic = ByteBuffer.allocate(0);
    boolean print;

    static byte[] audio(int ms, int amplitude) {
        // 16000 samples per second at 2 bytes each is 32 bytes per ms, so audio(500, 8000) is
        // 16000 bytes of a 200 Hz tone peaking at 8000, and amplitude 0 gives silence.
        byte[] b = new byte[ms * 32];
        for (int i = 0; i < b.length / 2; i++) {
            int v = (int) (amplitude * Math.sin(2 * Math.PI * 200 * i / 16000.0));
            // Low byte first, matching 16-bit little-endian PCM.
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Grants RECORD_AUDIO and makes the microphone give these samples, then nothing. */
    synchronized void speak(byte[] samples) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic = ByteBuffer.wrap(samples);
        // The source reads the mic field on every call, so a later speak also feeds a recording
        // that is already running.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] dst, int off, int size, boolean blocking) {
                int n;
                synchronized (Device.this) {
                    n = Math.min(size, mic.remaining());
                    mic.get(dst, off, n);
                    // Wakes awaitMicDrained after every read.
                    Device.this.notifyAll();
                }
                // Once the buffer is drained, the source returns 0 after a short sleep, so the
                // recorder keeps polling without spinning and never sees an end of stream.
                if (n == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return n;
            }
        });
    }

    SingEngine readyEngine(String coreType) throws Exception {
        return readyEngine(coreType, engine -> { });
    }

    /** An engine inited as an app does it (onReady) and given a start cfg. */
    SingEngine readyEngine(String coreType, Consumer<SingEngine> setup) throws Exception {
        // Counted before init, so the wait is for this engine's onReady and not for an earlier
        // one.
        int n = count("onReady") + 1;
        SingEngine engine = init(setup);
        await("onReady", n);
        engine.setStartCfg(engine.buildStartJson("user", new JSONObject().put("coreType", coreType).put("refText", "hello")));
        return engine;
    }

    SingEngine init(Consumer<SingEngine> setup) throws Exception {
        SingEngine engine = new SingEngine(app);
        engine.setListener(this);
        // setup runs before the init cfg is built, so its settings can shape that cfg.
        setup.accept(engine);
        engine.setNewCfg(engine.buildInitJson("appKey", "secretKey"));
        engine.newEngine();
        return engine;
    }

    /** Speaks the samples into a recording, stops it when the microphone is drained, and returns its result. */
    JSONObject record(SingEngine engine, byte[] samples) throws Exception {
        // The expected result index is taken before starting, so an earlier session's result is
        // never returned.
        int n = count("onResult ") + 1;
        speak(samples);
        engine.start();
        // Stopping only after the mic is drained lets every sample reach the recorder.
        awaitMicDrained();
        engine.stop();
        return result(n);
    }

    synchronized void awaitMicDrained() throws InterruptedException {
        // Ends after at most 10 seconds, even if samples remain.
        long end = System.nanoTime() + 10_000_000_000L;
        while (mic.hasRemaining() && System.nanoTime() < end) {
            wait(100);
        }
    }

    JSONObject result(int n) throws Exception {
        // The line is the callback prefix followed by the result JSON, so stripping the prefix
        // gives the JSON back.
        return new JSONObject(await("onResult ", n).substring("onResult ".length()));
    }

    /** Waits for the n-th callback line that starts with the prefix. */
    synchronized String await(String prefix, int n) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // n counts from 1 over the matching lines in arrival order.
            List<String> found = events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
            if (found.size() >= n) {
                return found.get(n - 1);
            }
            // wait releases the lock so that add can append and notify; the 100 ms cap makes the
            // loop recheck the deadline.
            wait(100);
        }
        // On timeout, the message lists every event seen so far.
        throw new AssertionError(n + " x " + prefix + " in " + events);
    }

    String await(String prefix) throws InterruptedException {
        return await(prefix, 1);
    }

    synchronized int count(String prefix) {
        return (int) events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    private synchronized void add(String event) {
        if (print) {
            System.out.println(event);
        }
        events.add(event);
        // Wakes await and awaitMicDrained, which wait on this same monitor.
        notifyAll();
    }

    @Override public void onBegin() { add("onBegin"); }
    @Override public void onResult(JSONObject result) { add("onResult " + result); }
    @Override public void onEnd(int code, String message) { add("onEnd " + code + " " + message); }
    @Override public void onUpdateVolume(int volume) { add("onUpdateVolume " + volume); }
    @Override public void onFrontVadTimeOut() { add("onFrontVadTimeOut"); }
    @Override public void onBackVadTimeOut() { add("onBackVadTimeOut"); }
    @Override public void onRecordingBuffer(byte[] audioData, int length) { add("onRecordingBuffer " + length); }
    @Override public void onRecordLengthOut() { add("onRecordLengthOut"); }
    @Override public void onReady() { add("onReady"); }
    @Override public void onPlayCompeleted() { add("onPlayCompeleted"); }
    @Override public void onRecordStop() { add("onRecordStop"); }
}
