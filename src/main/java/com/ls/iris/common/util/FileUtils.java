package com.ls.iris.common.util;

import java.io.File;

public final class FileUtils {

  public static String readFileToString(File file) {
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
