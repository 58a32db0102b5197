/*
 * Callback that receives the current volume set whenever Environment reports a storage change.
 */
package com.ls.iris.common;

import java.util.Set;

public interface StorageListener {
  public void onVolumesChanged(Set<StorageVolume> volumes);
}
