/*
 * Computes a file's MD5 digest by streaming it in 8 KB chunks and returns it as 32 lower-case hex
 * characters.
 */
package com.yy.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {
    /**
     * @return the file's MD5 as lower-case hex, or null when it can't be read
     */
    public static String fileMd5(File file) {
        // Null, directories and missing files give null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each of the 16 digest bytes gives exactly two
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any read or digest failure also gives null.
            return null;
        }
    }
}
