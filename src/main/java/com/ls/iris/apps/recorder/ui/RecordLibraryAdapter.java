/*
 * Cursor adapter for the record library grid. It binds column values through GridItemViewBinder,
 * loads waveform bitmaps for rows whose data is a file URI, and routes clicks on each row's menu,
 * share and star views back to the library fragment. Row positions ride on those views as tags, so
 * the click handlers read the cursor at click time. The fragment's pending flag disables these
 * controls, and its hidden ids and sync manager decide which popup entries appear.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.PinStatus;
import com.ls.iris.apps.recorder.sync.SyncStatus;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.common.Environment;
import com.ls.iris.common.util.ObjectUtils;
import com.ls.iris.engines.soundprocessing.util.WaveformHelper;
import com.ls.iris.view.ImageView2;
import com.ls.iris.view.waveform.WaveformCursorAdapter;
import com.ls.iris.view.waveform.WaveformLoadTask;

import java.io.File;
import java.io.IOException;
import java.net.URI;

final class RecordLibraryAdapter extends WaveformCursorAdapter implements View.OnClickListener {

    /**
     * One toast is reused across share clicks so that repeated taps don't stack copies.
     */
    private Toast toast;
    final RecordLibraryFragment fragment;

    RecordLibraryAdapter(final RecordLibraryFragment fragment, final Context context, final String[] from, final int[] to, final Cursor c) {
        super(context, R.layout.grid_item_recording, c, from, to);
        this.fragment = fragment;
        // The custom binder handles the grid's special views; all other views use the default
        // binding.
        setViewBinder(new GridItemViewBinder(fragment, context));
    }

    @Override
    protected Bitmap createWaveformBitmap(final String path, final Paint wavPaint, final int width, final int height) {
        final File file = new File(path);

        Bitmap bmpWav = null;
        // Asks WaveformHelper for a waveform twice the bitmap width, e.g. 300 for a 150-pixel
        // view, then draws it at the real width.
        final int widthWithStep = 2 * width;
        try {
            final byte[] wav = WaveformHelper.getWaveform(file, widthWithStep);
            // draws waveform to bitmap
            bmpWav = WaveformHelper.drawWaveform(wav, wavPaint, width, height);
        } catch (final IOException e) {
            // On a read failure the error is printed and null is returned, so no bitmap is
            // produced.
            e.printStackTrace();
        }

        return bmpWav;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The superclass supplies the row view, reusing it when convertView is given.
        final View view = super.getView(position, convertView, parent);

        final RecordItemViewHolder viewHolder;

        // A new row builds its holder once and stores it under a dedicated tag id, because the
        // item view's plain tag is later set to the file path.
        if (convertView == null) {
            viewHolder = new RecordItemViewHolder();
            viewHolder.itemView = view;
            viewHolder.waveformView = (ImageView2) view.findViewById(R.id.grid_item_recording_imageview_soundwave);
            // Registers the adapter for size changes of the waveform view, since waveforms below
            // load only once the view has a size.
            viewHolder.waveformView.setOnSizeChangedListener(this);
            viewHolder.shareView = view.findViewById(R.id.grid_item_recording_imageview_share);
            viewHolder.menuView = view.findViewById(R.id.grid_item_recording_imageview_menu);
            viewHolder.starView = view.findViewById(R.id.grid_item_recording_imageview_star);
            view.setTag(R.id.grid_item_library_viewholder, viewHolder);
        } else {
            viewHolder = (RecordItemViewHolder) view.getTag(R.id.grid_item_library_viewholder);
        }

        // While the fragment's pending flag is set, the menu, share and star views stop taking
        // clicks; their old tags and listeners stay in place.
        if (fragment.pendingFlag) {
            viewHolder.menuView.setClickable(false);
		    viewHolder.shareView.setClickable(false);
		    viewHolder.starView.setClickable(false);
        } else {
            viewHolder.menuView.setClickable(true);
            // onClick reads this position tag to find the row's cursor.
            viewHolder.menuView.setTag(position);
            viewHolder.menuView.setOnClickListener(this);
            viewHolder.shareView.setClickable(true);
            viewHolder.shareView.setTag(position);
            viewHolder.shareView.setOnClickListener(this);
            viewHolder.starView.setClickable(true);
            viewHolder.starView.setOnClickListener(this);
            viewHolder.starView.setTag(position);
        }

        final long id = getItemId(position);

        final Cursor cursor = (Cursor) getItem(position);
        final String fileUrl = cursor.getString(RecordLibraryQuery.COLUMN_DATA_INDEX);
        // A row with no data value is treated as a broken cursor and fails at once.
        if (fileUrl == null) {
            throw new IllegalArgumentException("Cursor returned null at DATA column");
        }
        final int pinStatusCode = cursor.getInt(RecordLibraryQuery.COLUMN_PIN_STATUS_INDEX);

        // Only file URIs get a share button and a waveform; the share button is hidden when the
        // recording is pinned as do-not-save.
        if (fileUrl.startsWith("file:/")) {
            viewHolder.shareView
                    .setVisibility((pinStatusCode == PinStatus.DO_NOT_SAVE_REQUESTED.statusCode) ? View.INVISIBLE: View.VISIBLE);
            // Turns the file URI into a plain path, e.g. file:/a/b.wav gives /a/b.wav.
            final String filePath = ObjectUtils.requireNonNull(URI.create(fileUrl).getPath());

            viewHolder.itemView.setTag(filePath);

            // The waveform view's tag holds a reusable load task, which is retargeted to this
            // row's id and path when the view is recycled.
            WaveformLoadTask loadTask = (WaveformLoadTask) viewHolder.waveformView.getTag();
            if (loadTask == null) {
                loadTask = new WaveformLoadTask(String.valueOf(id), filePath);
                viewHolder.waveformView.setTag(loadTask);
            } else {
                loadTask.setId(  ObjectUtils.requireNonNull(Long.toString(id)));
                loadTask.setPath(filePath);
            }

            bindFile(filePath, ObjectUtils.requireNonNull(viewHolder.itemView));
            // Skipped while either dimension is zero, because the bitmap is drawn at the view's
            // size.
            if (viewHolder.waveformView.getWidth() != 0 && viewHolder.waveformView.getHeight() != 0) {
                loadWaveform(loadTask, ObjectUtils.requireNonNull(viewHolder.waveformView));
            }
        } else {
            viewHolder.shareView.setVisibility(View.INVISIBLE);
            // Non-file rows clear the waveform so that a recycled view shows no stale image.
            viewHolder.waveformView.setImageDrawable(null);
        }
        return view;
    }

    /**
     * True for any non-file URI, or for a file URI whose file exists; only a missing local file
     * gives false.
     */
    boolean isLocalFile(final int position) {
        Cursor cursor = (Cursor) getItem(position);
        final URI recordUri = URI.create(cursor.getString(RecordLibraryQuery.COLUMN_DATA_INDEX));

        return !"file".equals(recordUri.getScheme()) || fileExists(recordUri.getPath());
    }

    /**
     * True for a file: URI whose file exists.
     */
    boolean isStoredOnDevice(final int position) {
        Cursor cursor = (Cursor) getItem(position);
        final URI recordUri = URI.create(cursor.getString(RecordLibraryQuery.COLUMN_DATA_INDEX));

        // Unlike isLocalFile, a non-file URI gives false here.
        return "file".equals(recordUri.getScheme()) && fileExists(recordUri.getPath());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.grid_item_recording_imageview_menu: {
                Analytics.logClick("Item overflow");
                // The position comes from the tag set in getView.
                final int position = (Integer) v.getTag();
                final Cursor cursor = (Cursor) getItem(position);

                // Zero means the data value doesn't contain the primary volume path, and the row
                // is treated as being on secondary storage.
                final boolean onSecondaryStorage = cursor.getInt(RecordLibraryQuery.COLUMN_ON_PRIMARY_INDEX) == 0;
                final int syncStatusCode = cursor.getInt(RecordLibraryQuery.COLUMN_SYNC_STATUS_INDEX);
                // Both statuses count as already synced when choosing between keep and remove
                // below.
                final boolean alreadySynced = syncStatusCode == SyncStatus.SYNCED.statusCode
                        || syncStatusCode == SyncStatus.NEEDS_UPDATE.statusCode;
                final boolean onLocalStorage = cursor.getInt(RecordLibraryQuery.COLUMN_ON_LOCAL_INDEX) > 0;
                final PinStatus pinStatus = PinStatus.fromStatusCode(cursor.getInt(RecordLibraryQuery.COLUMN_PIN_STATUS_INDEX));

                final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                final Menu menu = popupMenu.getMenu();
                popupMenu.getMenuInflater().inflate(R.menu.fragment_record_library_item_popup, menu);

                final boolean isValidLocalFile = isLocalFile(position);
                final boolean isHidden = fragment.hiddenIds.contains(getItemId(position));
                // Move is offered only for local rows with the SD card feature unlocked, a
                // writable secondary volume, a row that isn't hidden and an existing file; its
                // title names the other storage.
                if (onLocalStorage && PromoHelper.requireInstance().isFeatureUnlocked(PromoFeature.FEATURE_SDCARD)) {

                    if (Environment.hasWritableSecondaryVolume() && !isHidden && isValidLocalFile) {
                        MenuItem menuItem = menu.findItem(R.id.action_move);
                        menuItem.setTitle(onSecondaryStorage ? fragment.getText(R.string.Move_to_device_memory) : fragment.getText(R.string.Move_to_memory_card));
                        menuItem.setVisible(true);
                    }
                }
                // Hidden rows can't be deleted or renamed, rename also needs an existing local
                // file, and transcribe needs the row to be visible, to have an existing file and
                // to be stored locally.
                if (isHidden) {
                    menu.findItem(R.id.action_delete).setEnabled(false);
                    menu.findItem(R.id.action_rename).setEnabled(false);
                }
                if (!isValidLocalFile) {
                    menu.findItem(R.id.action_rename).setEnabled(false);
                }
                if (isHidden || !isValidLocalFile || !onLocalStorage) {
                    menu.findItem(R.id.action_transcribe).setEnabled(false);
                }
                final MenuItem keepOnDeviceMenuItem = menu.findItem(R.id.action_keep_on_device);
                final MenuItem removeFromDeviceMenuItem = menu.findItem(R.id.action_do_not_keep_on_device);
                // With sync active, a do-not-save pin offers keep, a save request offers remove,
                // and a save in progress offers neither; otherwise a synced row offers remove if
                // it is local and keep if it isn't.
                if (fragment.syncManager.isSyncActive()) {
                    switch (pinStatus) {
                        case DO_NOT_SAVE_REQUESTED:
                            keepOnDeviceMenuItem.setVisible(true);
                            break;
                        case SAVE_REQUESTED:
                            removeFromDeviceMenuItem.setVisible(true);
                            break;
                        case SAVE_IN_PROGRESS:
                            break;
                        default:
                            if (alreadySynced) {
                                if (onLocalStorage) {
                                    removeFromDeviceMenuItem.setVisible(true);
                                } else {
                                    keepOnDeviceMenuItem.setVisible(true);
                                }
                            }
                            break;
                    }
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // The cursor is looked up again at click time, and a null result means
                        // nothing is handled.
                        final Cursor c = (Cursor) getItem(position);
                        boolean handled;
                        if (c == null) {
                            handled = false;
                        } else {
                            switch (menuItem.getItemId()) {
                                case R.id.action_move: {
                                    // Passes the storage flag captured when the menu opened; it is
                                    // not read again from the cursor.
                                    Analytics.logMenuClick(onSecondaryStorage ? "Move to device storage" : "Move to SD card");
                                    handled = fragment.downloadRecordings(onSecondaryStorage, new long[]{getItemId(position)});
                                    break;
                                }
                                case R.id.action_keep_on_device: {
                                    Analytics.logMenuClick("Keep on device");
                                    // Each action here passes the fragment a one-element array
                                    // holding the row's id.
                                    handled = fragment.uploadRecordings(new long[]{getItemId(position)});
                                    break;
                                }
                                case R.id.action_do_not_keep_on_device: {
                                    Analytics.logMenuClick("Do not keep on device");
                                    handled = fragment.stopSync(new long[]{getItemId(position)});
                                    break;
                                }
                                case R.id.action_delete: {
                                    Analytics.logMenuClick("Delete");
                                    handled = fragment.showDeleteDialog(getItemId(position), c);
                                    break;
                                }
                                case R.id.action_rename: {
                                    Analytics.logMenuClick("Rename");
                                    handled = fragment.renameFromCursor(getItemId(position), c);
                                    break;
                                }
                                case R.id.action_transcribe: {
                                    Analytics.logMenuClick("Transcribe");
                                    handled = fragment.transcribeOne(getItemId(position));
                                    break;
                                }
                                case R.id.action_category_change: {
                                    Analytics.logMenuClick("Change category");
                                    handled = fragment.downloadOne(getItemId(position));
                                    break;
                                }
                                default:
                                    handled = false;
                                    // Unknown menu ids show a not-implemented notice and report
                                    // the click as unhandled.
                                    ObjectUtils.showNotImplemented(v.getContext());
                                    break;
                            }
                        }
                        return handled;
                    }
                });
                popupMenu.show();
                break;
            }
            case R.id.grid_item_recording_imageview_share: {
                final int position = (Integer) v.getTag();
                Analytics.logClick("Share");
                // Sharing goes ahead when isLocalFile holds; a missing local file shows a toast
                // instead, but only while the fragment is attached.
                if (isLocalFile(position)) {
                    fragment.shareOne(getItemId(position));
                } else {
                    final Activity activity = fragment.getActivity();
                    if (activity != null) {
                        if (toast == null) {
                            toast = Toast.makeText(activity, R.string.The_file_doesnt_exist, Toast.LENGTH_LONG);
                        }
                        // Show the toast only if it is not already on screen
                        if (toast.getView() == null || toast.getView().getWindowToken() == null) {
                            toast.show();
                        }
                    }
                }
                break;
            }
            case R.id.grid_item_recording_imageview_star: {
                final int position = (Integer) v.getTag();
                final Cursor cursor = (Cursor) getItem(position);
                // Bookmark toggling is skipped when the cursor is gone, but the click is still
                // logged.
                if (cursor != null) {
                    fragment.toggleBookmark(getItemId(position), cursor);
                }
                Analytics.logClick("Item star");
                break;
            }
        }
    }

    @Override
    public Cursor swapCursor(final Cursor c) {
        final Cursor oldCursor = super.swapCursor(c);

        final boolean shouldClear;
        // The waveform cache is cleared when the cursor goes away or the row count changes, and it
        // is kept for the first cursor after none; e.g. 10 rows to 11 clears it, while 10 to 10
        // keeps it.
        if (c == null) {
            shouldClear = true;
        } else if (oldCursor == null) {
            shouldClear = false;
        } else {
            shouldClear = oldCursor.getCount() != c.getCount();
        }

        if (shouldClear) {
            clearCache();
        }

        return oldCursor;
    }
}
