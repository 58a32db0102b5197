/*
 * Counts resumed activities through lifecycle callbacks that the application registers on itself.
 * isAppInForeground reports whether that count is above zero, and every other callback is empty.
 */
package com.ls.iris.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that knows whether one of its activities is resumed, so that services can
 * choose between a toast and a notification.
 */
public abstract class AppConfig extends Application implements Application.ActivityLifecycleCallbacks {
    private int resumedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any activity starts, makes every resume and pause get counted
        // in pairs.
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // When one activity hands over to another, the first one pauses before the second resumes,
        // so the count drops to zero for a moment.
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
