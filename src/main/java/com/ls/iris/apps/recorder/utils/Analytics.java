/*
 * Static wrappers around FlurryAgent that fix the event names and parameter maps used across the
 * app. initAnalytics configures the agent, and startSession and endSession bracket a reporting
 * session for a context. Every other method sends exactly one event, and some attach a
 * String-to-String parameter map.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

    public static void initAnalytics(Context context) {
        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
        // Events carry no location, and uncaught exceptions are reported to Flurry as well.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setCaptureUncaughtExceptions(true);
    }

    public static void logPlayStoreOpenFailed() {
        FlurryAgent.logEvent("play.store.open.failed");
    }

    public static void logPlayStoreOpened() {
        FlurryAgent.logEvent("play.store.opened");
    }

    public static void logCategoryLimitReached() {
        FlurryAgent.logEvent("Category limit reached");
    }

    public static void logCategoriesReordered() {
        FlurryAgent.logEvent("Categories order changed");
    }

    public static void logTagLimitReached() {
        FlurryAgent.logEvent("Tag limit reached");
    }

    public static void logQuickRecordStarted() {
        FlurryAgent.logEvent("Quick record started");
    }

    /**
     * The numeric code travels as a string under errorCode because the parameter map is
     * String-to-String, so 403 is sent as "403".
     */
    public static void logLicenseError(int code) {
        Map<String, String> eventData = new HashMap<String, String>(1);
        eventData.put("errorCode", String.valueOf(code));
        FlurryAgent.logEvent("license.error", eventData);
    }

    public static void logLicenseNotAllowed() {
        FlurryAgent.logEvent("license.not_allowed");
    }

    public static void logNoDiskSpace() {
        FlurryAgent.logEvent("device.no.disk.space");
    }

    public static void logDriveNotInstalled() {
        FlurryAgent.logEvent("Google Drive is not installed.");
    }

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    /**
     * The item name becomes part of the event name, so each item counts as a separate event:
     * "Settings" gives Drawer item "Settings" CLICKED.
     */
    public static void logDrawerItemClick(String itemName) {
        FlurryAgent.logEvent("Drawer item \"" + itemName + "\" CLICKED");
    }

    /**
     * As with drawer clicks, each menu item name yields its own event name rather than a
     * parameter.
     */
    public static void logMenuClick(String itemName) {
        FlurryAgent.logEvent("Menu " + itemName + " CLICKED");
    }

    public static void logContextMenuClick(String itemName) {
        FlurryAgent.logEvent("Context menu " + itemName + " CLICKED");
    }

    public static void logInterestedDestination() {
        FlurryAgent.logEvent("user.interested.recording.destination");
    }

    public static void logInterestedSoundQuality() {
        FlurryAgent.logEvent("user.interested.sound.quality");
    }

    public static void logInterestedApi() {
        FlurryAgent.logEvent("user.interested.api");
    }

    /**
     * The activity name is embedded in the event name, so each activity produces a distinct event.
     */
    public static void logActivityStarted(String simpleName) {
        FlurryAgent.logEvent("Activity '" + simpleName + "' started");
    }

    public static void logApiCalled(String apiName) {
        FlurryAgent.logEvent("API '" + apiName + "' called.");
    }

    /**
     * Uses the same "CLICKED on " prefix as logClick but also sends params; the map is handed to
     * Flurry as given.
     */
    public static void logClickEvent(String eventName, Map<String, String> params) {
        final StringBuilder eventNameBuilder = new StringBuilder("CLICKED on ");
        eventNameBuilder.append(eventName);

        FlurryAgent.logEvent(eventNameBuilder.toString(), params);
    }

    public static void logClick(String buttonName) {
        FlurryAgent.logEvent("CLICKED on " + buttonName);
    }

    /**
     * Suffix form: "Back" gives "Back PRESSED".
     */
    public static void logPressed(String positionName) {
        FlurryAgent.logEvent(positionName + " PRESSED");
    }

    /**
     * Duration goes as a decimal string, and the format value is stored under the key title.
     */
    public static void logRecordAdded(long durationSeconds, String format) {
        Map<String, String> eventParams = new HashMap<String, String>(2);
        eventParams.put("duration", String.valueOf(durationSeconds));
        eventParams.put("title", format);
        FlurryAgent.logEvent("user.record.added", eventParams);
    }

    /**
     * Only one parameter is sent, the count as a decimal string.
     */
    public static void logRecordDeleted(int count) {
        Map<String, String> eventParams = new HashMap<String, String>(2);
        eventParams.put("count", String.valueOf(count));

        FlurryAgent.logEvent("user.record.deleted", eventParams);
    }
}
