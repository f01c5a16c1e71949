/*
 * Provides a delete that accepts null, and a copy that creates the target's parent folders and
 * overwrites an existing target.
 */
package com.yy.base.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class YYFileUtils {
    public static boolean delete(File file) {
        return file != null && file.delete();
    }

    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the folder can't be made, Files.copy throws
            // instead.
            parent.mkdirs();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
