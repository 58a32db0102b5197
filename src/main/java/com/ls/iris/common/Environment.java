/*
 * Tracks the device's storage volumes in one static set shared by all callers and the nested
 * broadcast receiver, and picks where recordings go. Queries call ensureLoaded, which fills the
 * set from VolumeScanner.scan(false) only while it is empty. After that, only the receiver resyncs
 * the set, on media broadcasts. Either path notifies registered listeners when
 * CollectionUtils.syncSetWith reports a change. The recording volume comes from a cached path and
 * falls back to the primary volume, and each volume's recording folder is its "Recordings"
 * subdirectory.
 */
package com.ls.iris.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ls.iris.common.sortedset.UniqueSortedVector;
import com.ls.iris.common.util.CollectionUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Environment {
  /**
   * Path of the chosen recording volume, cached for the process; once set it is not reread from
   * preferences, only replaced by saveRecordingVolume.
   */
  private static String volumePath;
  private static final Set<StorageListener> listeners = new HashSet();
  static final Set<StorageVolume> volumes = new UniqueSortedVector();

  public static StorageVolume getRecordingVolume(Context context) {
    // The path is resolved only once; below API 19 it comes from the saved preference, which
    // defaults to the primary external storage path when nothing is stored.
    if (volumePath == null) {
      // From API 19 on, the primary volume is always used.
      if (Build.VERSION.SDK_INT >= 19) {
        volumePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
      } else {
        volumePath = PreferenceManager.getDefaultSharedPreferences(context).getString("REnvironment.preferences.RECORDING_VOLUME", android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
      }
    }
    StorageVolume volume = findVolumeByPath(volumePath);
    // A saved path that matches no current volume falls back to the primary volume and overwrites
    // the preference; getPrimaryVolume throws if even that is missing.
    if (volume == null) {
      volume = getPrimaryVolume();
      saveRecordingVolume(context, volume);
    }
    return volume;
  }

  public static StorageVolume findVolumeByPath(CharSequence path) {
    ensureLoaded();
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext()) {
      StorageVolume volume = (StorageVolume)iterator.next();
      if (volume.getPath().equals(path)) {
        return volume;
      }
    }
    return null;
  }

  /**
   * Returns the first volume, in the set's iteration order, whose path is a string prefix of the
   * given path, so which match wins depends on that order; returns null when none matches.
   */
  public static StorageVolume findVolumeContaining(String path) {
    ensureLoaded();
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext()) {
      StorageVolume volume = (StorageVolume)iterator.next();
      if (path.startsWith(volume.getPath())) {
        return volume;
      }
    }
    return null;
  }

  public static String getRecordingsDirectoryName() {
    return "Recordings";
  }

  public static void saveRecordingVolume(Context context, StorageVolume volume) {
    volumePath = volume.getPath();
    // The static field is updated before apply writes the preference asynchronously, so later
    // calls in this process see the new path at once.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("REnvironment.preferences.RECORDING_VOLUME", volumePath).apply();
  }

  public static void addListener(StorageListener listener) {
    listeners.add(listener);
  }

  public static boolean isReadOnly(StorageVolume volume)
  {
    // A volume is read-only unless a rule below says otherwise. The primary follows the storage
    // state, where only "mounted_ro" is read-only; USB volumes are read-only exactly when
    // removable; other non-removable volumes are writable only below API 19. For example, a
    // removable non-USB card that is not the primary is read-only on every API level.
    boolean bool = true;
    if (volume.equals(getPrimaryVolume())) {
      bool = android.os.Environment.getExternalStorageState().equals("mounted_ro");
    } else if (volume.getType() == StorageType.USB) {
      bool = volume.isRemovable();
    }
    else if (!volume.isRemovable() && Build.VERSION.SDK_INT < 19) {
      bool = false;
    }
    return bool;
  }

  public static File getRecordingDirectory(Context context) {
    return getRecordingDirectoryFor(getRecordingVolume(context));
  }

  public static File getRecordingDirectoryFor(StorageVolume volume) {
    return new File(volume.getDirectory(), "Recordings");
  }

  public static void removeListener(StorageListener listener) {
    listeners.remove(listener);
  }

  public static boolean hasMultipleVolumes() {
    ensureLoaded();
    return volumes.size() > 1;
  }

  public static boolean hasWritableSecondaryVolume() {
    // The short-circuit skips getSecondaryVolume when there is at most one volume, a case where it
    // could throw.
    return (hasMultipleVolumes()) && (!isReadOnly(getSecondaryVolume()));
  }

  public static File[] getRecordingDirectories() {
    // The array is sized from the set and filled in its iteration order, one directory per volume,
    // primary included.
    Set volumeSet = getVolumes();
    File[] directories = new File[volumeSet.size()];
    Iterator iterator = volumeSet.iterator();
    for (int i = 0; i < directories.length; i++)
    {
      directories[i] = getRecordingDirectoryFor((StorageVolume)iterator.next());
    }
    return directories;
  }

  public static StorageVolume getPrimaryVolume() {
    ensureLoaded();
    File externalStorageDirectory = android.os.Environment.getExternalStorageDirectory();
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext()) {
      StorageVolume volume = (StorageVolume)iterator.next();
      // File.equals compares pathnames as written, so a volume whose directory names the same
      // place under another spelling does not match.
      if (volume.directory.equals(externalStorageDirectory)) {
        return volume;
      }
    }
    throw new RuntimeException("Primary external storage not found");
  }

  public static StorageVolume getSecondaryVolume() {
    ensureLoaded();
    File externalStorageDirectory = android.os.Environment.getExternalStorageDirectory();
    Iterator iterator = volumes.iterator();
    while (iterator.hasNext()) {
      StorageVolume volume = (StorageVolume)iterator.next();
      // Returns the first volume whose directory differs from the primary's, so which secondary is
      // picked depends on iteration order.
      if (!volume.directory.equals(externalStorageDirectory)) {
        return volume;
      }
    }
    throw new RuntimeException("Secondary external storage not found");
  }

  public static Set<StorageVolume> getVolumes() {
    ensureLoaded();
    return volumes;
  }

  static void notifyListeners()
  {
    Iterator iterator = listeners.iterator();
    while (iterator.hasNext()) {
      StorageListener listener = (StorageListener)iterator.next();
      // Each listener receives the live shared set itself, not a copy, and listeners are called in
      // HashSet order.
      listener.onVolumesChanged(volumes);
    }
  }

  private static void ensureLoaded() {
    // Scans only while the set is empty, so later storage changes reach the set only through the
    // receiver.
    if ((volumes.isEmpty()) && (CollectionUtils.syncSetWith(volumes, VolumeScanner.scan(false))))
      notifyListeners();
  }

  public static final class ExternalStorageStateReceiver extends BroadcastReceiver
  {
    /**
     * Actions the receiver is meant to be registered for: mount, removal, eject and media-scan
     * completion.
     */
    static final IntentFilter storageIntentFilter = new IntentFilter();

    static
    {
      storageIntentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
      storageIntentFilter.addAction("android.intent.action.MEDIA_REMOVED");
      storageIntentFilter.addAction("android.intent.action.MEDIA_EJECT");
      storageIntentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is not checked: every received broadcast rescans, and listeners are notified
      // only when the sync reports a change.
      if (CollectionUtils.syncSetWith(Environment.volumes, VolumeScanner.scan(false)))
        Environment.notifyListeners();
    }
  }
}
