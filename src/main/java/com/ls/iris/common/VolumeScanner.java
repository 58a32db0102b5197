package com.ls.iris.common;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the storage volumes: the primary external storage, always, and the secondary volumes that
 * the system names in SECONDARY_STORAGE.
 */
final class VolumeScanner {

  /**
   * The primary volume is always listed, mounted or not, because Environment.getPrimaryVolume
   * relies on it; a secondary volume that is not mounted is listed only with includeUnavailable.
   */
  static Collection<StorageVolume> scan(boolean includeUnavailable) {
    List<StorageVolume> result = new ArrayList<StorageVolume>();
    File primaryDirectory = android.os.Environment.getExternalStorageDirectory();
    StorageVolume primary = new StorageVolume(primaryDirectory.getAbsolutePath(), primaryDirectory);
    primary.removable = android.os.Environment.isExternalStorageRemovable();
    primary.type = primary.removable ? StorageType.EXTERNAL : StorageType.INTERNAL;
    primary.available = isMounted(android.os.Environment.getExternalStorageState());
    result.add(primary);

    String secondaryPaths = System.getenv("SECONDARY_STORAGE");
    if (!TextUtils.isEmpty(secondaryPaths)) {
      for (String path : secondaryPaths.split(File.pathSeparator)) {
        File directory = new File(path);
        if (path.isEmpty() || directory.equals(primaryDirectory)) {
          continue;
        }
        StorageVolume volume = new StorageVolume(path, directory);
        volume.removable = true;
        volume.type = path.toLowerCase().contains("usb") ? StorageType.USB : StorageType.EXTERNAL;
        volume.available = Build.VERSION.SDK_INT >= 21
            ? isMounted(android.os.Environment.getExternalStorageState(directory)) : directory.canRead();
        if (volume.available || includeUnavailable) {
          result.add(volume);
        }
      }
    }
    return result;
  }

  private static boolean isMounted(String state) {
    return android.os.Environment.MEDIA_MOUNTED.equals(state)
        || android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }
}
