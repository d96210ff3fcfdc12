/*
 * Copies one file in 8 KB chunks, letting a caller-supplied callback stop the copy between chunks.
 */
package com.garleria.dreamutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public interface CopyCallback {
        boolean isCancelled();
    }

    /** Copies from into to, making its folder; true once all is copied, false on error or cancel. */
    public static boolean copyFile(File from, File to, CopyCallback callback) {
        // The result is not checked; if the folder can't be made, opening to fails and the method
        // returns false.
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Checked before each write, so a cancel takes effect within one chunk; bytes
                // already written stay in to.
                if (callback != null && callback.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
