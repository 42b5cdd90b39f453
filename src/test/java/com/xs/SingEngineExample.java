/*
 * Manual runner that cuts the samples out of a WAV file and feeds them through the fake microphone
 * for one evaluation. It then evaluates the same file directly and prints every callback.
 */
package com.xs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Evaluates a 16 kHz mono 16-bit WAV file (-Dwav=path) from the microphone, then with
 * startWithPCM, and prints each callback: mvn -q test -Dtest=SingEngineExample -Dwav=speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class SingEngineExample {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("wav");
        byte[] file = Files.readAllBytes(Paths.get(path));
        // Chunks start after the 12-byte RIFF header, and each has an 8-byte head of id and size,
        // so a 16-byte fmt chunk puts the data chunk at 36 and the samples at 44.
        int data = 12;
        while (!new String(file, data, 4, "US-ASCII").equals("data")) {
            data += 8 + (file[data + 4] & 0xff) + ((file[data + 5] & 0xff) << 8);
        }
        Device device = new Device();
        device.print = true;
        SingEngine engine = device.readyEngine("en.sent.score");
        device.record(engine, Arrays.copyOfRange(file, data + 8, file.length));
        engine.startWithPCM(path);
    }
}
