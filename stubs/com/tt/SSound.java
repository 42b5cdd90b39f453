/*
 * Stand-in for the native speech engine (a JNI library with its cloud client), which can't be had
 * here. It evaluates on this machine from the audio it is fed, 16 kHz mono 16-bit PCM (a leading
 * WAV header is skipped): per chunk the sound intensity and the VAD events, on stop one result
 * from the share of voiced 10 ms frames in the audio and its duration. It checks the init cfg
 * (keys, the native resource files, the VAD resource) and that a start's coreProvideType has its
 * init section.
 */
package com.tt;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SSound {

    public static final int SSOUND_MESSAGE_TYPE_JSON = 1;

    public interface ssound_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static final String TAG = "SSound";
    /*10 ms at 16 kHz, 16 bit*/
    private static final int FRAME_BYTES = 320;
    private static final int BYTES_PER_MS = 32;
    private static final double VOICED_RMS = 500;

    private static final Map<Long, JSONObject> sEngines = new HashMap<>();
    private static final Map<Long, Session> sSessions = new HashMap<>();
    private static long sNextHandle = 1;

    private static class Session {
        String tokenId;
        JSONObject request;
        String provideType;
        ssound_callback callback;
        boolean intensity;
        long maxBeginSilMs = -1;
        long rightMarginMs = -1;
        long bytes;
        long voicedBytes;
        long silenceMs;
        boolean speech;
        boolean frontSent;
        boolean backSent;
    }

    public static synchronized long ssound_new(String cfg, Context context) {
        try {
            JSONObject json = new JSONObject(cfg);
            if (json.optString("appKey").isEmpty() || json.optString("secretKey").isEmpty()) {
                return 0;
            }
            JSONObject nativeCfg = json.optJSONObject("native");
            if (nativeCfg != null) {
                if (nativeCfg.length() == 0) {
                    return 0;
                }
                for (Iterator<String> it = nativeCfg.keys(); it.hasNext(); ) {
                    if (!new File(nativeCfg.getJSONObject(it.next()).optString("res")).isFile()) {
                        return 0;
                    }
                }
            }
            JSONObject vad = json.optJSONObject("vad");
            if (vad != null && vad.optInt("enable") == 1 && !new File(vad.optString("res")).isFile()) {
                return 0;
            }
            long handle = sNextHandle++;
            sEngines.put(handle, json);
            return handle;
        } catch (JSONException e) {
            Log.e(TAG, "bad init cfg", e);
            return 0;
        }
    }

    public static synchronized int ssound_start(long engine, String cfg, byte[] rid, ssound_callback callback, Context context) {
        JSONObject init = sEngines.get(engine);
        if (init == null) {
            return -1;
        }
        try {
            JSONObject json = new JSONObject(cfg);
            Session s = new Session();
            s.provideType = json.optString("coreProvideType");
            if (init.optJSONObject(s.provideType) == null) {
                return -2;
            }
            s.request = json.optJSONObject("request");
            s.callback = callback;
            s.intensity = json.optInt("soundIntensityEnable") == 1;
            JSONObject vad = init.optJSONObject("vad");
            JSONObject startVad = json.optJSONObject("vad");
            if (vad != null && vad.optInt("enable") == 1 && startVad != null && startVad.optInt("vadEnable") == 1) {
                s.maxBeginSilMs = vad.optLong("maxBeginSil") * 30;
                s.rightMarginMs = vad.optLong("rightMargin") * 50;
            }
            s.tokenId = UUID.randomUUID().toString().replace("-", "");
            byte[] id = s.tokenId.getBytes();
            Arrays.fill(rid, (byte) 0);
            System.arraycopy(id, 0, rid, 0, Math.min(id.length, rid.length));
            sSessions.put(engine, s);
            return 0;
        } catch (JSONException e) {
            Log.e(TAG, "bad start cfg", e);
            return -3;
        }
    }

    public static synchronized int ssound_feed(long engine, byte[] data, int size) {
        Session s = sSessions.get(engine);
        if (s == null) {
            return -1;
        }
        int off = 0;
        if (s.bytes == 0 && size >= 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            off = 44;
        }
        double sum = 0;
        int samples = 0;
        for (int i = off; i < size; i += FRAME_BYTES) {
            int end = Math.min(size, i + FRAME_BYTES) & ~1;
            double frameSum = 0;
            for (int j = i; j < end; j += 2) {
                double v = (short) ((data[j] & 0xff) | (data[j + 1] << 8));
                frameSum += v * v;
            }
            int n = (end - i) / 2;
            if (n == 0) {
                continue;
            }
            sum += frameSum;
            samples += n;
            if (Math.sqrt(frameSum / n) >= VOICED_RMS) {
                s.voicedBytes += n * 2;
                s.speech = true;
                s.silenceMs = 0;
            } else {
                s.silenceMs += n * 2 / BYTES_PER_MS;
            }
        }
        s.bytes += samples * 2;
        if (s.intensity && samples > 0) {
            double rms = Math.sqrt(sum / samples);
            send(s, "{\"sound_intensity\":" + (rms < 1 ? 0 : Math.round(20 * Math.log10(rms))) + "}");
        }
        if (s.maxBeginSilMs >= 0) {
            if (!s.speech && !s.frontSent && s.silenceMs >= s.maxBeginSilMs) {
                s.frontSent = true;
                send(s, "{\"vad_status\":1}");
            } else if (s.speech && !s.backSent && s.silenceMs >= s.rightMarginMs) {
                s.backSent = true;
                send(s, "{\"vad_status\":2}");
            }
        }
        return 0;
    }

    public static synchronized int ssound_stop(long engine) {
        Session s = sSessions.remove(engine);
        if (s == null) {
            return -1;
        }
        try {
            JSONObject message = new JSONObject().put("tokenId", s.tokenId);
            if (s.bytes == 0) {
                message.put("errId", 42003).put("error", "no audio data");
            } else {
                JSONObject result = new JSONObject()
                        .put("overall", Math.round(100.0 * s.voicedBytes / s.bytes))
                        .put("duration", s.bytes / BYTES_PER_MS);
                JSONObject request = s.request == null ? new JSONObject() : s.request;
                message.put("refText", request.optString("refText"))
                        .put("coreType", request.optString("coreType"))
                        .put("coreProvideType", s.provideType)
                        .put("result", result);
            }
            send(s, message.toString());
            return 0;
        } catch (JSONException e) {
            return -2;
        }
    }

    public static synchronized int ssound_cancel(long engine) {
        return sSessions.remove(engine) == null ? -1 : 0;
    }

    public static synchronized int ssound_delete(long engine) {
        sSessions.remove(engine);
        return sEngines.remove(engine) == null ? -1 : 0;
    }

    public static int ssound_log(long engine, String msg) {
        Log.i(TAG, engine + ": " + msg);
        return 0;
    }

    private static void send(Session s, String message) {
        byte[] data = message.getBytes();
        s.callback.run(s.tokenId.getBytes(), SSOUND_MESSAGE_TYPE_JSON, data, data.length);
    }
}
