/*
 * Parses each JSON message from the native engine and routes it to one listener callback, chosen
 * by the first key it carries: an error, a volume level, a voice-activity status, or otherwise a
 * result.
 */
package com.xs;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评测引擎：把engine返回的JSON消息分发给ResultListener
 */
public class SingEngine extends BaseSingEngine {

    private static final String TAG = "SingEngine";

    public SingEngine(Context context) {
        super(context);
    }

    @Override
    protected void ssoundCallBack(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Checked first, so a message with errId goes to onEnd even if it also carries volume
            // or result keys.
            if (json.has("errId")) {
                mResultListener.onEnd(json.getInt("errId"), json.optString("error"));
            } else if (json.has("sound_intensity")) {
                mResultListener.onUpdateVolume(json.getInt("sound_intensity"));
            } else if (json.has("vad_status")) {
                // Status values other than 1 and 2 are dropped without any callback.
                int status = json.getInt("vad_status");
                if (status == 1) {
                    mResultListener.onFrontVadTimeOut();
                } else if (status == 2) {
                    mResultListener.onBackVadTimeOut();
                }
            } else {
                mResultListener.onResult(json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad result: " + result, e);
        }
    }
}
