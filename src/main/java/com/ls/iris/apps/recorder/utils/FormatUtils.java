/*
 * Turns a duration in seconds into clock text, and a byte count into a one-decimal size with a
 * localized unit.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.res.Resources;

import com.ls.iris.apps.recorder.light.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class FormatUtils {

    public static String formatDuration(long duration) {
        long hours = TimeUnit.SECONDS.toHours(duration);
        // Example: 3725 seconds gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 120 - 3600 =
        // 5, printed as 1:02:05; 125 seconds has no hours and prints 02:05.
        long minutes = TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = duration - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);

        if (hours != 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }

    public static String formatFileSize(Resources res, long fileSize) {
        float size = fileSize;
        String units = "";
        // Each range divides by the matching power of 1024, so 1536 becomes 1.5 KB, while 512
        // stays unscaled and prints 512.0 B. Negative sizes fall into this bytes branch.
        if (fileSize < 1024) {
            // in b
            units = res.getString(R.string.B);
        } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
            //in KB
            size = fileSize / 1024F;
            units = res.getString(R.string.KB);
        } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
            size = fileSize / (1024F * 1024F);
            units = res.getString(R.string.MB);
        } else if (fileSize >= 1024 * 1024 * 1024) {
            size = fileSize / (1024F * 1024F * 1024F);
            units = res.getString(R.string.GB);
        }

        // Locale.US fixes the decimal point whatever the device locale.
        return String.format(Locale.US, "%.1f %s", size, units);
    }
}
