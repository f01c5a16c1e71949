/*
 * Checks that MD5Utils.fileMd5 gives the lower-case hex MD5 of a file's bytes (here the three
 * UTF-8 bytes of "abc"), and null once the file is gone.
 */
package com.yy.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class MD5UtilsTest {

    @Test
    public void fileMd5IsLowerCaseHexOrNullForAMissingFile() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.fileMd5(file));
        file.delete();
        assertNull(MD5Utils.fileMd5(file));
    }
}
