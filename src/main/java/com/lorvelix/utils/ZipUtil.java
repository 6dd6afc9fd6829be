/*
 * Unpacks a zip archive onto disk entry by entry, streaming each file through an 8 KB buffer and
 * closing every stream it opens, including on failure.
 */
package com.lorvelix.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * Extracts zipPath into destDir, keeping the folder structure. Existing files are replaced when
     * overwrite is true and kept otherwise. Returns false on any error (the extraction may then be
     * partial).
     */
    public static boolean decompress(String zipPath, String destDir, boolean overwrite) {
        ZipFile zipFile = null;
        try {
            File dest = new File(destDir);
            zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry's stored name, which may contain folders, is resolved under destDir.
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (out.exists() && !overwrite) {
                    continue;
                }
                // Archives need not list a file's folders before the file, so the parent chain is
                // created here.
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    // Closed per entry in finally, so a failed copy still releases both handles
                    // before the IOException reaches the outer catch.
                    IOUtils.close(in);
                    IOUtils.close(os);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after both return paths, so the archive is closed on success and on error.
            IOUtils.close(zipFile);
        }
    }
}
