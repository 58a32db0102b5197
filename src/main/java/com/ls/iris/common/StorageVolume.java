/*
 * Describes one storage volume by its directory, with flags for removability, availability, type
 * and enabled state that package code fills in. Equality and hashing use only the directory, while
 * ordering uses path length, longest first. Distinct directories of equal path length therefore
 * compare as 0.
 */
package com.ls.iris.common;

import java.io.File;

public final class StorageVolume
  implements Comparable
{
  /**
   * Stored as given; getPath and toString report the directory's absolute path, not this value.
   */
  final String path;
  final File directory;
  boolean removable;
  boolean available;
  StorageType type;
  boolean enabled = true;

  StorageVolume(String path, File directory) {
    this.path = path;
    this.directory = directory;
  }

  // Orders volumes with longer paths first.
  public int comparePathLength(StorageVolume other) {
    // Example: "/storage/sdcard1" (16 chars) against "/sdcard" (7) gives -1, so the longer path
    // sorts first.
    int length = this.directory.getAbsolutePath().length();
    int otherLength = other.directory.getAbsolutePath().length();
    if (length == otherLength)
      return 0;
    if (length < otherLength)
      return 1;
    return -1;
  }

  public String getPath() {
    return this.directory.getAbsolutePath();
  }

  public StorageType getType() {
    return this.type;
  }

  boolean isRemovable() {
    return this.removable;
  }

  @Override
  public int compareTo(Object other) {
    // The cast is unchecked, so comparing against anything but a StorageVolume throws
    // ClassCastException.
    return comparePathLength((StorageVolume)other);
  }

  public File getDirectory() {
    return this.directory;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this)
      return true;
    if ((other == null) || (getClass() != other.getClass()))
      return false;
    StorageVolume volume = (StorageVolume)other;
    return this.directory.equals(volume.directory);
  }

  @Override
  public int hashCode() {
    // Derived only from the directory, matching equals.
    return 31 + this.directory.hashCode();
  }

  @Override
  public String toString() {
    return this.directory.getAbsolutePath();
  }
}
