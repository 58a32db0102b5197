/*
 * Checks FileUtils.computeChecksum on a real file in a JUnit temporary folder: the digest of known
 * content, and the IOException for a missing file.
 */
package com.ls.iris.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The checksum is the lowercase MD5 hex that the cloud copy's md5Checksum is compared with. */
    @Test
    public void checksumIsLowercaseMd5Hex() throws IOException {
        File file = folder.newFile("take.m4a");
        FileOutputStream out = new FileOutputStream(file);
        // The content is the three ASCII bytes abc. The expected string is the well-known MD5 of
        // abc, written as 32 lowercase hex digits.
        out.write("abc".getBytes("US-ASCII"));
        out.close();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils.computeChecksum(file));
    }

    @Test(expected = IOException.class)
    public void checksumOfAMissingFileThrows() throws IOException {
        FileUtils.computeChecksum(new File(folder.getRoot(), "missing.m4a"));
    }
}
