/*
 * Robolectric tests that drive SingEngine through the Device double. They cover engine setup and
 * its cfg JSON, microphone and file evaluation, cancel, playback, voice-activity and length
 * limits, native, cloud and auto resource modes, and storage checks. Most tests wait on callback
 * lines. Several submit an empty task to the engine's executor and wait for it, using it as a
 * barrier for work the engine queued earlier. Fields such as mNewCfg, mStartCfg and mEngineState
 * are read directly to check what the engine built.
 */
package com.xs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.tt.SSound;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SingEngineTest {

    private final Device device = new Device();

    @Test
    public void initSendsSettingsToEngineAndLogsAndNullKeyFails() throws Exception {
        // Settings made in setup must appear in the init cfg: the server and timeout under cloud,
        // and the log switches at the top level.
        SingEngine engine = device.init(e -> {
            e.setServerAPI("ws://localhost:8090/eval");
            e.setServerTimeout(30);
            e.setLogEnable(0);
            e.setLogLevel(1);
        });
        device.await("onReady");
        // Acts as a barrier so that the log file holds the init message before it is read.
        engine.mExecutorService.submit(() -> { }).get();

        JSONObject cloud = engine.mNewCfg.getJSONObject("cloud");
        assertEquals("ws://localhost:8090/eval", cloud.getString("server"));
        assertEquals(30, cloud.getLong("serverTimeout"));
        assertEquals(0, engine.mNewCfg.getLong("logEnable"));
        assertEquals(1, engine.mNewCfg.getLong("logLevel"));
        String log = new String(Files.readAllBytes(new File(device.app.getFilesDir(), "SingSoundLog").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("初始化成功"));

        SingEngine noKey = new SingEngine(device.app);
        noKey.setListener(device);
        // A null key must fail init with a callback and not with an exception.
        noKey.setNewCfg(noKey.buildInitJson(null, "secretKey"));
        noKey.newEngine();
        assertEquals("onEnd 60001  init fail, please check param", device.await("onEnd 60001"));
        // The full list also shows that the first engine produced no extra callbacks, and that the
        // null key yields two onEnd lines in this order.
        assertEquals(Arrays.asList("onReady", "onEnd 60000 please check your appKey,secretKey", "onEnd 60001  init fail, please check param"),
                device.events);
    }

    @Test
    public void evaluatesFromMicrophoneAndSavesWavOnlyWithPermission() throws Exception {
        SingEngine engine = device.readyEngine("en.word.score");
        // speak has not been called yet, so RECORD_AUDIO is not granted and start must end without
        // onBegin.
        engine.start();
        assertEquals("onEnd 70006 no record authority", device.await("onEnd"));
        assertEquals(0, device.count("onBegin"));
        device.speak(new byte[0]);
        // A plain file where a folder is expected makes the recorder's file open fail, and the
        // engine reports this as a start error.
        File notDir = new File(device.app.getFilesDir(), "notDir");
        notDir.createNewFile();
        engine.setWavPath(notDir.getPath() + "/a.wav");
        engine.start();
        assertEquals("onEnd 70004 StreamAudioRecorder start error", device.await("onEnd 70004"));
        engine.mExecutorService.submit(() -> { }).get();
        assertEquals(0, device.count("onBegin"));

        File dir = new File(device.app.getFilesDir(), "wavs");
        engine.setWavPath(dir.getPath());
        // 500 ms of tone followed by 500 ms of silence is 32000 bytes, which gives a result
        // duration of 1000 ms.
        byte[] speech = Device.concat(Device.audio(500, 8000), Device.audio(500, 0));
        JSONObject result = device.record(engine, speech);

        assertEquals(1000, result.getJSONObject("result").getInt("duration"));
        assertEquals(50, result.getJSONObject("result").getInt("overall"));
        assertEquals("en.word.score", result.getString("coreType"));
        assertEquals("hello", result.getString("refText"));
        List<String> events = device.events;
        // Indices 0 to 2 hold onReady and the two earlier onEnd lines, so the session starts with
        // onBegin, one full 1024-byte chunk and its volume.
        assertEquals(Arrays.asList("onBegin", "onRecordingBuffer 1024", "onUpdateVolume 75"), events.subList(3, 6));
        assertTrue(events.indexOf(device.await("onRecordStop")) < events.indexOf(device.await("onResult")));

        File wav = new File(engine.getWavPath());
        // Given a folder, the engine names the file after the result's tokenId.
        assertEquals(new File(dir, result.getString("tokenId") + ".wav"), wav);
        byte[] saved = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(saved, 0, 4, StandardCharsets.US_ASCII));
        // The bytes after the 44-byte header must equal the spoken samples exactly.
        assertArrayEquals(speech, Arrays.copyOfRange(saved, 44, saved.length));
    }

    @Test
    public void cancelFeedsLastChunkThenDiscards() throws Exception {
        // 200 ms is 6400 bytes: six full 1024-byte reads and a 256-byte remainder.
        device.speak(Device.audio(200, 8000));
        SingEngine engine = device.readyEngine("en.word.score");
        engine.start();
        device.awaitMicDrained();
        engine.cancel();
        device.await("onRecordStop");
        engine.mExecutorService.submit(() -> { }).get();

        // The 256-byte remainder still reaches the listener, because the recorder sends its
        // held-back last chunk even on cancel.
        assertEquals("onRecordingBuffer 256", device.await("onRecordingBuffer 256"));
        assertEquals(-1, SSound.ssound_stop(engine.mEngineState));
        assertEquals(0, device.count("onResult") + device.count("onEnd"));
        // clean() deletes the recording file.
        assertFalse(new File(engine.getWavPath()).exists());
    }

    @Test
    public void evaluatesFileAndIgnoresEmptyPath() throws Exception {
        SingEngine engine = device.readyEngine("en.sent.score");
        // An empty path must be ignored without any callback.
        engine.startWithPCM("");
        assertEquals(Arrays.asList("onReady"), device.events);

        File wav = new File(device.app.getFilesDir(), "in.wav");
        // A 44-byte header of RIFF plus 40 zero bytes, then 300 ms of tone and 300 ms of silence,
        // which gives a 600 ms duration.
        Files.write(wav.toPath(), Device.concat("RIFF".getBytes(), new byte[40], Device.audio(300, 8000), Device.audio(300, 0)));
        engine.startWithPCM(wav.getPath());
        JSONObject result = device.result(1).getJSONObject("result");
        assertEquals(600, result.getInt("duration"));
        assertEquals(50, result.getInt("overall"), 1);

        File empty = new File(device.app.getFilesDir(), "empty.pcm");
        empty.createNewFile();
        // A zero-length file must end with the no-audio error and not with a result.
        engine.startWithPCM(empty.getPath());
        assertEquals("onEnd 42003 no audio data", device.await("onEnd"));
    }

    @Test
    public void playsBackRecordingAndFileAndStopsEarly() throws Exception {
        List<Integer> written = new CopyOnWriteArrayList<>();
        // Each AudioTrack write is recorded by size and slowed by 20 ms, so playback of a long
        // file is still running when it is stopped.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.add(data.length);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        SingEngine engine = device.readyEngine("en.word.score");
        byte[] speech = Device.audio(200, 8000);
        device.record(engine, speech);

        engine.playback();
        device.await("onPlayCompeleted");
        // Playback of the recording writes exactly the 6400 recorded sample bytes, which shows the
        // WAV header was skipped.
        assertEquals(speech.length, written.stream().mapToInt(Integer::intValue).sum());

        written.clear();
        File pcm = new File(device.app.getFilesDir(), "long.pcm");
        Files.write(pcm.toPath(), Device.audio(3000, 8000));
        engine.playback(pcm.getPath());
        // Waits for the first write so that the stop lands in the middle of the file.
        while (written.isEmpty()) {
            Thread.sleep(1);
        }
        engine.stopPlayBack();
        // A 3000 ms file is 96000 bytes; stopping early must write less than that and must not
        // fire a second onPlayCompeleted.
        assertTrue(written.stream().mapToInt(Integer::intValue).sum() < pcm.length());
        assertEquals(1, device.count("onPlayCompeleted"));
    }

    @Test
    public void vadTimeoutsAndVolume() throws Exception {
        // Both VAD times are 300 ms, and the test pins the values the engine derives from them in
        // the init cfg.
        SingEngine engine = device.readyEngine("en.sent.score", e -> {
            e.setOpenVad(true, "vad.res");
            e.setFrontVadTime(300);
            e.setBackVadTime(300);
        });
        JSONObject vad = engine.mNewCfg.getJSONObject("vad");
        // The vad resource named in the cfg must point to an existing file on disk.
        assertTrue(new File(vad.getString("res")).isFile());
        assertEquals(10, vad.getInt("maxBeginSil"));
        assertEquals(6, vad.getInt("rightMargin"));

        // 500 ms of silence must trigger only the front timeout.
        device.record(engine, Device.audio(500, 0));
        assertEquals(1, engine.mStartCfg.getJSONObject("vad").getInt("vadEnable"));
        assertEquals(1, device.count("onFrontVadTimeOut"));
        assertEquals(0, device.count("onBackVadTimeOut"));

        int from = device.events.size();
        // Quiet speech, then loud speech, then silence: there must be no new front timeout, one
        // back timeout, and the quiet part's volume must be reported before the loud part's.
        device.record(engine, Device.concat(Device.audio(100, 1000), Device.audio(100, 10000), Device.audio(500, 0)));
        assertEquals(1, device.count("onFrontVadTimeOut"));
        assertEquals(1, device.count("onBackVadTimeOut"));
        List<String> second = device.events.subList(from, device.events.size());
        assertTrue(second.indexOf("onUpdateVolume 57") >= 0);
        assertTrue(second.indexOf("onUpdateVolume 57") < second.indexOf("onUpdateVolume 77"));
    }

    @Test
    public void recordLengthOutAfter18sForWordsAnd38sForSentences() throws Exception {
        // 64 ms is 2048 bytes, which is two reads. With one chunk held back, only one chunk
        // reaches the listener now, and the next speak releases two more, for three in total.
        device.speak(Device.audio(64, 0));
        SingEngine engine = device.readyEngine("en.sent.score");
        JSONObject request = engine.mStartCfg.getJSONObject("request");
        engine.start();
        device.await("onBegin");
        // About 18.5 s into a sentence recording, the length is past the word limit but still
        // under the sentence limit.
        Thread.sleep(18_500);
        device.speak(Device.audio(64, 0));
        device.await("onRecordingBuffer", 3);
        assertEquals(0, device.count("onRecordLengthOut"));

        // The test changes coreType inside the engine's own start request, so the next chunk is
        // judged by the word limit and goes past it.
        request.put("coreType", "en.word.score");
        device.speak(Device.audio(32, 0));
        device.await("onRecordLengthOut");
        request.put("coreType", "en.sent.score");
        // Another 20 s takes the recording past 38 s, which is over the sentence limit.
        Thread.sleep(20_000);
        device.speak(Device.audio(32, 0));
        device.await("onRecordLengthOut", 2);
        // Even after the length-out callbacks, stopping must still yield a result.
        engine.stop();
        device.await("onResult");
    }

    @Test
    public void secondDeleteOfEngineFails() throws Exception {
        SingEngine engine = device.readyEngine("en.word.score");
        engine.delete();
        // The second delete must report an error, and the barrier then shows that no further onEnd
        // follows.
        engine.delete();
        assertEquals("onEnd 70010 delete error", device.await("onEnd"));
        engine.mExecutorService.submit(() -> { }).get();
        assertEquals(1, device.count("onEnd"));
    }

    @Test
    public void versionAndPcmRecording() throws Exception {
        assertEquals("410", new SingEngine(device.app).getVersion());
        // With pcm, the saved file is raw samples with no header, under the default folder and
        // with a .pcm name.
        SingEngine engine = device.readyEngine("en.word.score", e -> e.setAudioType("pcm"));
        byte[] speech = Device.audio(100, 8000);
        device.record(engine, speech);
        assertTrue(engine.getWavPath().startsWith(SingEngine.getWavDefaultPath(device.app)));
        assertTrue(engine.getWavPath().endsWith(".pcm"));
        assertArrayEquals(speech, Files.readAllBytes(new File(engine.getWavPath()).toPath()));
        // An unknown type such as mp3 must throw.
        assertThrows(RuntimeException.class, () -> engine.setAudioType("mp3"));
    }

    private static void freeSpaceMb(int mb) {
        // Makes external storage report mb MiB free, since 256 blocks of the shadow's 4096-byte
        // block size make one MiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, mb * 256, mb * 256);
    }

    @Test
    public void nativeModeUnpacksResourceOnceOrAtEveryCheckedInit() throws Exception {
        freeSpaceMb(100);
        // Native mode must drop the cloud section and point each core at the resource unpacked
        // from resource.zip under files/resource.
        SingEngine engine = device.readyEngine("en.word.score", e -> e.setServerType(BaseSingEngine.coreProvideType.NATIVE));
        assertFalse(engine.mNewCfg.has("cloud"));
        File word = new File(engine.mNewCfg.getJSONObject("native").getJSONObject("en.word.score").getString("res"));
        assertEquals(new File(device.app.getFilesDir(), "resource/eval/word.res"), word);
        assertEquals("native", device.record(engine, Device.audio(200, 8000)).getString("coreProvideType"));
        File pcm = new File(device.app.getFilesDir(), "in.pcm");
        Files.write(pcm.toPath(), Device.audio(200, 8000));
        engine.startWithPCM(pcm.getPath());
        // The microphone session produced result 1, so the file evaluation is the second result,
        // and 200 ms of audio gives a 200 ms duration.
        assertEquals(200, device.result(2).getJSONObject("result").getInt("duration"));

        // With a resource file deleted, a plain re-init fails because the earlier unpack is
        // reused; with resource checking on, the archive is unpacked again and init succeeds.
        word.delete();
        engine.newEngine();
        device.await("onEnd 60001");
        engine.setOpenCheckResource(true);
        engine.newEngine();
        device.await("onReady", 2);
        assertTrue(word.isFile());
    }

    @Test
    public void nativeModeUserZipWinsAndMistakes() throws Exception {
        freeSpaceMb(100);
        File zip = new File(device.app.getFilesDir(), "user/mine.zip");
        zip.getParentFile().mkdirs();
        Files.copy(device.app.getAssets().open("resource.zip"), zip.toPath());
        SingEngine engine = device.readyEngine("en.word.score", e -> {
            // The string form of the server type works the same way as the enum.
            e.setServerType("native");
            e.setUserNativeZipPath(zip.getPath());
        });
        // A user zip named mine.zip unpacks into files/mine and takes the place of the bundled
        // archive.
        assertEquals(new File(device.app.getFilesDir(), "mine/lm/dict.res").getPath(),
                engine.mNewCfg.getJSONObject("native").getJSONObject("lm").getString("res"));

        // A missing bundled archive must fail init, while a user zip that does not exist must fall
        // back to cloud and still reach onReady.
        try {
            device.init(e -> {
                e.setServerType("native");
                e.setNativeZip("missing.zip");
            });
            device.await("onEnd 60001");
            SingEngine fallback = device.init(e -> {
                e.setServerType("native");
                e.setUserNativeZipPath(zip.getParent() + "/bad.zip");
            });
            device.await("onReady", 2);
            fallback.mExecutorService.submit(() -> { }).get();
            assertEquals(1, device.count("onEnd 60001"));
            assertTrue(fallback.mNewCfg.has("cloud"));
        } finally {
            // Puts the bundled name back so that later inits do not stay pointed at the missing
            // archive.
            engine.setNativeZip("resource.zip");
        }
        assertEquals("onEnd 70000 Failed to find resource.zip, please check your assets", device.await("onEnd 70000"));

        // 29 MiB free is too little for the native resource, so init fails and a separate space
        // error is reported.
        freeSpaceMb(29);
        device.init(e -> e.setServerType(BaseSingEngine.coreProvideType.NATIVE));
        device.await("onEnd 60001", 2);
        assertEquals("onEnd -2 space is not enough", device.await("onEnd -2"));
    }

    @Test
    public void autoModePicksNativeOfflineAndCloudOnline() throws Exception {
        freeSpaceMb(100);
        SingEngine engine = device.readyEngine("en.word.score", e -> e.setServerType("auto"));
        // Auto mode builds both sections so that each session can choose between them.
        assertTrue(engine.mNewCfg.has("cloud") && engine.mNewCfg.has("native"));

        ConnectivityManager cm = device.app.getSystemService(ConnectivityManager.class);
        // With the active network disconnected the session must run natively, and once the network
        // is connected it must go to the cloud.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("native", device.record(engine, Device.audio(100, 8000)).getString("coreProvideType"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("cloud", device.record(engine, Device.audio(100, 8000)).getString("coreProvideType"));
    }
}
