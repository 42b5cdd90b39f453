package com.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
}
