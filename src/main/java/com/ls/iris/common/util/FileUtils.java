package com.ls.iris.common.util;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

  /**
   * The file's MD5 as lowercase hex, the form the cloud copy's checksum is compared in.
   */
  public static String computeChecksum(File file) throws IOException {
    return com.google.common.io.Files.hash(file, com.google.common.hash.Hashing.md5()).toString();
  }

  /**
   * Returns the part after the last separator, or the input unchanged if none.
   */
  public static String getFileName(String fileName) {
    final int startIdx = fileName.lastIndexOf(File.separatorChar);
    if (startIdx != -1) {
      fileName = fileName.substring(startIdx + 1);
    }
    return fileName;
  }
}
