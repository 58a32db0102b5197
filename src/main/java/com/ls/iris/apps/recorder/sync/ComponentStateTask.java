/*
 * Wraps one PackageManager call that switches a component on or off in a Runnable, so the caller
 * can run it on another thread. The component and target state are fixed at construction, and run
 * applies them.
 */
package com.ls.iris.apps.recorder.sync;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Enables or disables a manifest component (a receiver) off the calling thread.
 */
final class ComponentStateTask implements Runnable {
    private final PackageManager packageManager;
    private final ComponentName component;
    private final boolean enabled;

    ComponentStateTask(PackageManager packageManager, ComponentName component, boolean enabled) {
        this.packageManager = packageManager;
        this.component = component;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // DONT_KILL_APP keeps the app's process running through the change. A false flag maps to
        // DISABLED, not back to the manifest's default state.
        packageManager.setComponentEnabledSetting(component,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
