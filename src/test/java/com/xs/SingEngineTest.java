package com.xs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tt.SSound;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SingEngineTest {

    private final Device device = new Device();

    @Test
    public void initSendsSettingsToEngineAndLogs() throws Exception {
        SingEngine engine = new SingEngine(device.app);
        engine.setListener(device);
        engine.setServerAPI("ws://localhost:8090/eval");
        engine.setServerTimeout(30);
        engine.setLogEnable(0);
        engine.setLogLevel(1);
        engine.setNewCfg(engine.buildInitJson("appKey", "secretKey"));
        engine.newEngine();
        device.await("onReady");
        engine.mExecutorService.submit(() -> { }).get();

        JSONObject cloud = engine.mNewCfg.getJSONObject("cloud");
        assertEquals("ws://localhost:8090/eval", cloud.getString("server"));
        assertEquals(30, cloud.getLong("serverTimeout"));
        assertEquals(0, engine.mNewCfg.getLong("logEnable"));
        assertEquals(1, engine.mNewCfg.getLong("logLevel"));
        String log = new String(Files.readAllBytes(new File(device.app.getFilesDir(), "SingSoundLog").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("初始化成功"));
    }

    @Test
    public void nullKeyFailsInit() throws Exception {
        SingEngine engine = new SingEngine(device.app);
        engine.setListener(device);
        engine.setNewCfg(engine.buildInitJson(null, "secretKey"));
        engine.newEngine();
        assertEquals("onEnd 60001  init fail, please check param", device.await("onEnd 60001"));
        assertEquals("onEnd 60000 please check your appKey,secretKey", device.events.get(0));
        assertFalse(device.has("onReady"));
    }

    @Test
    public void evaluatesFromMicrophoneAndSavesWav() throws Exception {
        byte[] speech = Device.concat(Device.audio(500, 8000), Device.audio(500, 0));
        device.speak(speech);
        SingEngine engine = device.readyEngine("en.word.score");
        File dir = new File(device.app.getFilesDir(), "wavs");
        engine.setWavPath(dir.getPath());
        engine.start();
        device.await("onBegin");
        device.awaitMicDrained();
        engine.stop();

        JSONObject result = device.awaitResult();
        assertEquals(1000, result.getJSONObject("result").getInt("duration"));
        assertEquals(50, result.getJSONObject("result").getInt("overall"));
        assertEquals("en.word.score", result.getString("coreType"));
        assertEquals("hello", result.getString("refText"));
        assertTrue(device.events.indexOf("onRecordStop") < device.events.indexOf(device.await("onResult")));
        assertEquals("onRecordingBuffer 1024", device.await("onRecordingBuffer"));
        assertEquals("onUpdateVolume 75", device.await("onUpdateVolume"));

        File wav = new File(engine.getWavPath());
        assertEquals(new File(dir, result.getString("tokenId") + ".wav"), wav);
        assertEquals(44 + speech.length, wav.length());
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(wav)) {
            in.read(header);
        }
        assertEquals("RIFF", new String(header, StandardCharsets.US_ASCII));
    }

    @Test
    public void startWithoutRecordPermissionEnds() throws Exception {
        SingEngine engine = device.readyEngine("en.word.score");
        engine.start();
        assertEquals("onEnd 70006 no record authority", device.await("onEnd"));
        assertFalse(device.has("onBegin"));
    }

    @Test
    public void cancelFeedsLastChunkThenDiscards() throws Exception {
        device.speak(Device.audio(200, 8000));
        SingEngine engine = device.readyEngine("en.word.score");
        engine.start();
        device.await("onBegin");
        device.awaitMicDrained();
        engine.cancel();
        device.await("onRecordStop");
        engine.mExecutorService.submit(() -> { }).get();

        assertEquals("onRecordingBuffer 256", device.await("onRecordingBuffer 256"));
        assertEquals(-1, SSound.ssound_stop(engine.mEngineState));
        assertFalse(device.has("onResult"));
        assertFalse(device.has("onEnd"));
        assertFalse(new File(engine.getWavPath()).exists());
    }

    @Test
    public void evaluatesFileAndIgnoresEmptyPath() throws Exception {
        SingEngine engine = device.readyEngine("en.sent.score");
        engine.startWithPCM("");
        assertEquals(Arrays.asList("onReady"), device.events);

        File wav = new File(device.app.getFilesDir(), "in.wav");
        Files.write(wav.toPath(), Device.concat("RIFF".getBytes(), new byte[40], Device.audio(300, 8000), Device.audio(300, 0)));
        engine.startWithPCM(wav.getPath());
        JSONObject result = device.awaitResult().getJSONObject("result");
        assertEquals(600, result.getInt("duration"));
        assertEquals(50, result.getInt("overall"), 1);
    }

    @Test
    public void playsBackRecordingAndFileAndStopsEarly() throws Exception {
        List<Integer> written = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.add(data.length);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        byte[] speech = Device.audio(200, 8000);
        device.speak(speech);
        SingEngine engine = device.readyEngine("en.word.score");
        engine.start();
        device.await("onBegin");
        device.awaitMicDrained();
        engine.stop();
        device.await("onRecordStop");

        engine.playback();
        device.await("onPlayCompeleted");
        assertEquals(speech.length, written.stream().mapToInt(Integer::intValue).sum());

        written.clear();
        File pcm = new File(device.app.getFilesDir(), "long.pcm");
        Files.write(pcm.toPath(), Device.audio(3000, 8000));
        engine.playback(pcm.getPath());
        while (written.isEmpty()) {
            Thread.sleep(1);
        }
        engine.stopPlayBack();
        assertTrue(written.stream().mapToInt(Integer::intValue).sum() < pcm.length());
        assertEquals(1, device.events.stream().filter("onPlayCompeleted"::equals).count());
    }

    @Test
    public void vadTimeoutsAndVolume() throws Exception {
        SingEngine engine = device.readyEngine("en.sent.score", e -> {
            e.setOpenVad(true, "vad.res");
            e.setFrontVadTime(300);
            e.setBackVadTime(300);
        });
        JSONObject vad = engine.mNewCfg.getJSONObject("vad");
        assertTrue(new File(vad.getString("res")).isFile());
        assertEquals(10, vad.getInt("maxBeginSil"));
        assertEquals(6, vad.getInt("rightMargin"));

        device.speak(Device.audio(500, 0));
        engine.start();
        device.await("onFrontVadTimeOut");
        engine.stop();
        device.await("onResult");
        assertEquals(1, engine.mStartCfg.getJSONObject("vad").getInt("vadEnable"));
        assertFalse(device.has("onBackVadTimeOut"));

        device.speak(Device.concat(Device.audio(100, 1000), Device.audio(100, 10000), Device.audio(500, 0)));
        engine.start();
        device.await("onBackVadTimeOut");
        engine.stop();
        device.await("onResult", 2);
        assertEquals(1, device.events.stream().filter("onFrontVadTimeOut"::equals).count());
        assertTrue(device.events.indexOf("onUpdateVolume 57") < device.events.indexOf("onUpdateVolume 77"));
        assertTrue(device.events.indexOf("onUpdateVolume 57") > device.events.indexOf(device.await("onResult")));
    }

    @Test
    public void recordLengthOutAfter18sForWordsAnd38sForSentences() throws Exception {
        device.speak(Device.audio(64, 0));
        SingEngine engine = device.readyEngine("en.sent.score");
        JSONObject request = engine.mStartCfg.getJSONObject("request");
        engine.start();
        device.await("onBegin");
        Thread.sleep(18_500);
        device.speak(Device.audio(64, 0));
        device.await("onRecordingBuffer", 3);
        assertFalse(device.has("onRecordLengthOut"));

        request.put("coreType", "en.word.score");
        device.speak(Device.audio(32, 0));
        device.await("onRecordLengthOut");
        request.put("coreType", "en.sent.score");
        Thread.sleep(20_000);
        device.speak(Device.audio(32, 0));
        device.await("onRecordLengthOut", 2);
        engine.stop();
    }

    @Test
    public void secondDeleteOfEngineFails() throws Exception {
        SingEngine engine = device.readyEngine("en.word.score");
        engine.delete();
        engine.delete();
        assertEquals("onEnd 70010 delete error", device.await("onEnd"));
        engine.mExecutorService.submit(() -> { }).get();
        assertEquals(1, device.events.stream().filter(e -> e.startsWith("onEnd")).count());
    }

    @Test
    public void versionAndPcmRecording() throws Exception {
        assertEquals("410", new SingEngine(device.app).getVersion());
        byte[] speech = Device.audio(100, 8000);
        device.speak(speech);
        SingEngine engine = device.readyEngine("en.word.score", e -> e.setAudioType("pcm"));
        engine.start();
        device.await("onBegin");
        device.awaitMicDrained();
        engine.stop();
        device.await("onResult");
        assertTrue(engine.getWavPath().endsWith(".pcm"));
        assertArrayEquals(speech, Files.readAllBytes(new File(engine.getWavPath()).toPath()));
        assertThrows(RuntimeException.class, () -> engine.setAudioType("mp3"));
    }
}
