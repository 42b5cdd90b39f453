/*
 * Names the two recording formats, each with the lowercase string that getValue returns.
 */
package com.constraint;

/**
 * 录音音频类型
 */
public enum AudioTypeEnum {
    WAV("wav"),
    PCM("pcm");

    private String value;

    AudioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
