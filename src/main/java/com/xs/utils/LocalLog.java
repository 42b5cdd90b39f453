/*
 * Static logger that writes error lines to Logcat, to an appended file, or to both, under a shared
 * tag and shared file settings.
 */
package com.xs.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地日志：输出到Logcat和/或追加到 logPath/fileName
 */
public class LocalLog {

    private static String sTag = "LocalLog";
    private static String sFileName = "log.txt";
    private static String sLogPath;
    private static boolean sLogcat = true;
    private static boolean sFile = false;

    public static void setDefalutTag(String tag) {
        sTag = tag;
    }

    public static void setFileName(String fileName) {
        sFileName = fileName;
    }

    public static void switchLog(boolean logcat, boolean file) {
        sLogcat = logcat;
        sFile = file;
    }

    public static void setLogPath(String logPath) {
        sLogPath = logPath;
    }

    /**
     * Synchronized so that lines written from different threads never interleave in the file; the
     * file part runs only after switchLog enabled it and a log path was set.
     */
    public static synchronized void e(String msg) {
        if (sLogcat) {
            Log.e(sTag, msg);
        }
        if (sFile && sLogPath != null) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The file is opened in append mode for each line and then closed again, and a write
            // failure is only reported to Logcat.
            try (FileWriter writer = new FileWriter(new File(sLogPath, sFileName), true)) {
                writer.write(time + " " + sTag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e(sTag, "write log fail", e);
            }
        }
    }
}
