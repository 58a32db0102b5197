/*
 * Tests how Environment tracks storage volumes under Robolectric. Environment keeps a shared
 * static volumes collection, which each test clears before and after so volumes added in one test
 * do not leak into another. The primary volume sits on the external storage directory, and the
 * shadow's storage state decides whether it counts as read-only. The tests cover the recording
 * directory, choosing the most specific volume for a path, which secondary volumes are writable,
 * and the media receiver that rescans volumes and notifies listeners.
 */
package com.ls.iris.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
    private Context context;
    private File external;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        external = android.os.Environment.getExternalStorageDirectory();
        // Set explicitly, so each test starts from a writable primary volume.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Environment.volumes.clear();
    }

    @After
    public void tearDown() {
        Environment.volumes.clear();
    }

    @Test
    public void recordsOnThePrimaryVolumeWritableOnlyWhileMountedReadWrite() {
        // With no volumes known, the recording volume is the primary one on the external storage
        // directory. getPrimaryVolume returns that same object.
        StorageVolume volume = Environment.getRecordingVolume(context);
        assertEquals(external, volume.getDirectory());
        assertSame(volume, Environment.getPrimaryVolume());
        assertEquals(new File(external, "Recordings"), Environment.getRecordingDirectory(context));
        assertFalse(Environment.isReadOnly(volume));

        // Read-only follows the current storage state on each call, so the same volume object now
        // reports read-only.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Environment.isReadOnly(volume));
    }

    @Test
    public void nestedVolumeWinsAndOnlyAFixedUsbSecondaryIsWritable() {
        StorageVolume primary = Environment.getPrimaryVolume();
        assertFalse(Environment.hasWritableSecondaryVolume());

        StorageVolume usb = new StorageVolume("usb", new File(external, "usb"));
        usb.type = StorageType.USB;
        Environment.volumes.add(usb);
        // Both volumes contain usb/a.m4a, and the deeper usb volume is chosen. b.m4a lies only in
        // the primary volume.
        assertSame(usb, Environment.findVolumeContaining(new File(external, "usb/a.m4a").getPath()));
        assertSame(primary, Environment.findVolumeContaining(new File(external, "b.m4a").getPath()));
        assertTrue(Environment.hasWritableSecondaryVolume());

        // Only a non-removable USB volume counts as a writable secondary, so marking it removable
        // turns the answer to false.
        usb.removable = true;
        assertFalse(Environment.hasWritableSecondaryVolume());
    }

    @Test
    public void storageBroadcastRescansAndTellsListenersOfChangesOnly() {
        // Ensures the primary volume exists before gone is added, so the rescan starts from two
        // volumes.
        Environment.getPrimaryVolume();
        StorageVolume gone = new StorageVolume("gone", new File(external, "gone"));
        Environment.volumes.add(gone);
        final List<Integer> sizes = new ArrayList<Integer>();
        StorageListener listener = new StorageListener() {
            @Override
            public void onVolumesChanged(Set<StorageVolume> volumes) {
                sizes.add(volumes.size());
            }
        };
        Environment.addListener(listener);
        try {
            Environment.ExternalStorageStateReceiver receiver = new Environment.ExternalStorageStateReceiver();
            receiver.onReceive(context, new Intent(Intent.ACTION_MEDIA_MOUNTED));
            // The first broadcast's rescan drops gone, which is a change, so listeners hear of it.
            // The second identical broadcast finds the same single volume, so listeners are told
            // only once.
            receiver.onReceive(context, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        } finally {
            Environment.removeListener(listener);
        }
        assertEquals(1, sizes.size());
        assertFalse(Environment.getVolumes().contains(gone));
        assertEquals(1, Environment.getVolumes().size());
    }
}
