package com.lorvelix.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import okio.Buffer;
import okio.BufferedSink;

public class FileUtils {

    /**
     * The folder named dirName in the app's external files directory (internal files directory when
     * no external storage is available), created if missing, with a trailing separator.
     */
    public static String getAppRootPath(String dirName) {
        Context context = ContextUtils.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Deletes everything inside directory but keeps the directory itself.
     */
    public static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!deleteDir(file)) {
                throw new IOException("Unable to delete " + file);
            }
        }
    }

    /**
     * Keeps the keepCount most recently modified entries of directory and deletes the rest.
     */
    public static void cleanLruDirectory(File directory, int keepCount) {
        File[] files = directory.listFiles();
        if (files == null || files.length <= keepCount) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = keepCount; i < files.length; i++) {
            deleteDir(files[i]);
        }
    }

    /**
     * Creates the file and its parent folders. Returns true only when a new file was created, false
     * when it already existed or could not be created.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Writes the last byteCount bytes that were just read into buffer to sink, leaving buffer
     * untouched for its reader.
     */
    public static void saveSourceToFile(BufferedSink sink, Buffer buffer, long byteCount) throws IOException {
        buffer.copyTo(sink.buffer(), buffer.size() - byteCount, byteCount);
        sink.emitCompleteSegments();
    }
}
