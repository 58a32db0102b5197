/*
 * Binds the columns of a record library cursor row to the views of one grid item, and returns
 * false for any view it leaves to the default SimpleCursorAdapter binding. The Drive status icon
 * and the file status animator read the sync manager state and the hidden-id set from the owning
 * library fragment, so every rebind picks up changes there. Drawables, colors and the date format
 * are resolved once in the constructor and shared by every row.
 */
package com.ls.iris.apps.recorder.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.utils.FormatUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

final class GridItemViewBinder implements SimpleCursorAdapter.ViewBinder {

    private final Drawable driveIcon;
    private final Drawable driveUploadIcon;
    private final Drawable driveDownloadIcon;
    private final Drawable driveRequestedIcon;
    private final DateFormat dateFormat;
    private final int uncategorizedColor;
    private final int filterColor;
    private final int filterColorUncategorized;
    private final Resources resources;
    /**
     * Source of the sync manager and the hidden ids, read again on every bind.
     */
    final RecordLibraryFragment fragment;

    GridItemViewBinder(final RecordLibraryFragment fragment, final Context context) {
        this.fragment = fragment;
        // Long date format for the context's locale and user settings.
        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        resources = context.getResources();
        driveIcon = resources.getDrawable(R.drawable.ic_google_drive_small);
        driveUploadIcon = resources.getDrawable(R.drawable.ic_google_drive_small_upload);
        driveDownloadIcon = resources.getDrawable(R.drawable.ic_google_drive_small_download);
        driveRequestedIcon = resources.getDrawable(R.drawable.ic_google_drive_small_requested);
        uncategorizedColor = resources.getColor(R.color.bg_record_uncategorized);
        filterColor = resources.getColor(R.color.wave_filter_color);
        filterColorUncategorized = resources.getColor(R.color.wave_filter_color_uncategorized);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Starts true; only branches that can't bind the view reset it, so the adapter falls back
        // to its default binding.
        boolean handled = true;
        switch (view.getId()) {
            case R.id.grid_item_recording_imageview_google_drive_status: {
                Drawable icon = null;
                // With sync inactive the icon stays null, which clears any icon left on a recycled
                // view.
                if (fragment.syncManager.isSyncActive()) {
                    final int pinStatusCode = cursor.getInt(RecordLibraryQuery.COLUMN_PIN_STATUS_INDEX);
                    // Pin status wins over cloud sync status: a save in progress shows the
                    // download icon and a save request shows the requested icon.
                    if (pinStatusCode == PinStatus.SAVE_IN_PROGRESS.statusCode) {
                        icon = driveDownloadIcon;
                    } else if (pinStatusCode == PinStatus.SAVE_REQUESTED.statusCode) {
                        icon = driveRequestedIcon;
                    } else {
                        final int cloudSyncStatusCode = cursor.getInt(columnIndex);
                        final SyncStatus cloudSyncStatus = SyncStatus.fromStatusCode(cloudSyncStatusCode);
                        // Sync statuses not listed here leave the icon null, so no Drive icon
                        // shows.
                        switch (cloudSyncStatus) {
                            case UPLOAD_REQUESTED:
                                icon = driveRequestedIcon;
                                break;
                            case UPLOADING:
                                icon = driveUploadIcon;
                                break;
                            case NEEDS_UPDATE:
                            case SYNCED:
                                icon = driveIcon;
                                break;
                        }
                    }
                }
                ((ImageView) view).setImageDrawable(icon);
                break;
            }
            case R.id.grid_item_recording_imageview_star: {
                // Check if the field in the Cursor is true or false
                int rawValue = cursor.getInt(columnIndex);
                // Any positive value counts as bookmarked; zero or a negative value shows the off
                // star.
                boolean bookmarked = rawValue > 0;
                ImageView starView = (ImageView) view;
                if (bookmarked) {
                    starView.setImageResource(R.drawable.ic_star_on);
                } else {
                    starView.setImageResource(R.drawable.ic_star_off);
                }
                break;
            }
            case R.id.grid_item_recording_textview_date: {
                if ((view instanceof TextView)) {
                    // The column holds seconds and Date needs milliseconds, e.g. 1000000000
                    // becomes 1000000000000.
                    long timestampMilliseconds = cursor.getLong(columnIndex) * 1000;
                    ((TextView) view).setText(
                            dateFormat.format(
                                    new Date(timestampMilliseconds)
                            )
                    );
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.grid_item_recording_textview_duration: {
                if ((view instanceof TextView)) {
                    // This view id is bound from two columns, and the column name tells which one
                    // is being bound.
                    String columnName = cursor.getColumnName(columnIndex);
                    if (columnName.equals("recording_duration")) {
                        // Duration is stored in milliseconds and toSeconds truncates, so 90500 ms
                        // is formatted as 90 seconds.
                        long duration = cursor.getLong(columnIndex);
                        ((TextView) view).setText(
                                FormatUtils.formatDuration(TimeUnit.MILLISECONDS.toSeconds(duration))
                        );
                    } else if (columnName.equals("_size")) {
                        TextView textView = (TextView) view;
                        long fileSizeBytes = cursor.getLong(columnIndex);
                        // Appends to whatever text the view already holds, two spaces apart; if
                        // the duration was bound first, the result shows the duration followed by
                        // the size.
                        textView.setText(String.format("%s  %s", textView.getText(),
                                FormatUtils.formatFileSize(resources, fileSizeBytes)));
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.grid_item_recording_textview_category: {
                String category = cursor.getString(columnIndex);
                // A null name marks a recording without a category, which is shown with the
                // Uncategorized string.
                if (category != null) {
                    ((TextView) view).setText(category);
                } else {
                    ((TextView) view).setText(R.string.Uncategorized);
                }
                break;
            }
            case R.id.grid_item_recording_imageview_soundwave: {
                int categoryColor = cursor.getInt(columnIndex);
                // Transparent (zero) marks no category and selects the uncategorized background
                // and filter; otherwise the wave filter color is multiplied over the category
                // color background.
                if (categoryColor != Color.TRANSPARENT) {
                    ((ImageView) view).setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                    ((ImageView) view).setBackgroundColor(categoryColor);
                } else {
                    ((ImageView) view).setBackgroundColor(uncategorizedColor);
                    ((ImageView) view).setColorFilter(filterColorUncategorized, PorterDuff.Mode.MULTIPLY);
                }
                break;
            }
            case R.id.grid_item_recording_viewanimator_file_status: {
                ViewAnimator viewAnimator = (ViewAnimator) view;

                final long id = cursor.getLong(RecordLibraryQuery.COLUMN_ID_INDEX);
                final int pinStatusCode = cursor.getInt(RecordLibraryQuery.COLUMN_PIN_STATUS_INDEX);
                // Child 3 goes to recordings in the fragment's hidden-id set, checked before
                // anything else.
                if (fragment.hiddenIds.contains(id)) {
                    viewAnimator.setDisplayedChild(3);
                } else if (cursor.getInt(RecordLibraryQuery.COLUMN_ON_LOCAL_INDEX) <= 0 || pinStatusCode == PinStatus.DO_NOT_SAVE_REQUESTED.statusCode) {
                    viewAnimator.setDisplayedChild(0);
                } else {
                    // A positive value in the bound column selects child 1 when sync is active and
                    // child 0 when it isn't; otherwise child 2.
                    boolean onLocalStorage = cursor.getInt(columnIndex) > 0;
                    if (onLocalStorage) {
                        viewAnimator.setDisplayedChild(fragment.syncManager.isSyncActive() ? 1 : 0);
                    } else {
                        viewAnimator.setDisplayedChild(2);
                    }
                }
                break;
            }
            default:
                handled = false;
        }
        return handled;
    }
}
