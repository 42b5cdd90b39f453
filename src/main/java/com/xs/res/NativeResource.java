package com.xs.res;

/**
 * 离线资源名称及native配置模板
 */
public class NativeResource {

    /*assets中的离线资源包*/
    public static String zipResourceName = "resource.zip";

    /*assets中的vad资源*/
    public static String vadResourceName;

    /*native配置模板，三个%s都是离线资源解压目录*/
    public static String native_zip_res_path = "{\"en.word.score\":{\"res\":\"%s/eval/word.res\"},"
            + "\"en.sent.score\":{\"res\":\"%s/eval/sent.res\"},"
            + "\"lm\":{\"res\":\"%s/lm/dict.res\"}}";
}
