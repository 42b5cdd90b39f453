/*
 * Helpers that place bundled or local files under the app's private files directory and read
 * storage and network-free file state. Zip archives, whether from assets or from a local path,
 * share one streaming extractor that writes into a folder named after the archive without its .zip
 * ending.
 */
package com.xs.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 文件、存储、资源工具
 */
public class AiUtil {

    private static final String TAG = "AiUtil";

    /**
     * 创建文件（含上级目录），已存在则不变
     */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            // An IOException is only logged, and the File is returned whether or not it now
            // exists.
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "create file fail: " + path, e);
        }
        return file;
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * 外部存储可用空间，单位：字节
     */
    public static long getSDAvailableSize() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    /**
     * 解压assets中的zip到files目录，返回解压目录
     */
    public static File unzipFile(Context context, String assetName) throws IOException {
        try (InputStream in = context.getAssets().open(assetName)) {
            // Only the last path segment names the target folder, so an asset called resource.zip
            // unpacks into files/resource.
            return unzip(in, new File(getFilesDir(context), stripZip(new File(assetName).getName())));
        }
    }

    /**
     * 解压本地zip文件到files目录，返回解压目录
     */
    public static File unzipNativeFile(Context context, String zipPath) throws IOException {
        try (InputStream in = new FileInputStream(zipPath)) {
            return unzip(in, new File(getFilesDir(context), stripZip(new File(zipPath).getName())));
        }
    }

    /**
     * 复制assets中的文件到files目录，返回其路径；失败返回null
     */
    public static String getFilePathFromAssets(Context context, String name) {
        File file = new File(getFilesDir(context), name);
        try (InputStream in = context.getAssets().open(name)) {
            file.getParentFile().mkdirs();
            // An existing file with the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "copy asset fail: " + name, e);
            return null;
        }
    }

    private static String stripZip(String name) {
        // Only a trailing .zip is removed, and a name without it is used unchanged.
        return name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    private static File unzip(InputStream in, File dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Entry names are resolved under dir, which keeps the archive's folder layout.
            File file = new File(dir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Parent folders are created here because an archive need not list directory entries
            // before the files inside them.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // Reads from the ZipInputStream stop at the end of the current entry, so each file
                // gets only its own bytes.
                copy(zip, out);
            }
        }
        return dir;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
