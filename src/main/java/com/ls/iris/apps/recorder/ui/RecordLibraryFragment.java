/*
 * Shows the user's recordings in a grid, with a category picker, and runs actions on them such as
 * delete, move to category, share, transcribe and star. Two cursor loaders feed it. The records
 * loader builds its SQL selection from the source and category filters that setFilter stores, and
 * it only starts once setFilter or initOrRestartLoader runs. The categories loader starts in
 * onActivityCreated, and its result gets an extra "Uncategorized" row at the front. Most actions
 * hand record ids to AudioManagementService or to helper activities. Content observers and local
 * broadcast receivers are registered and unregistered in matching lifecycle callbacks, and the
 * scroll position and checked ids are saved and restored across recreation.
 */
package com.ls.iris.apps.recorder.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ls.iris.apps.recorder.audio.AudioManagementService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.CategoriesContract;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.promo.PromoFeature;
import com.ls.iris.apps.recorder.sync.SyncSettings;
import com.ls.iris.apps.recorder.ui.dialog.DeleteFileDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.RenameDialogFragment;
import com.ls.iris.apps.recorder.ui.view.AdViewHolder;
import com.ls.iris.apps.recorder.ui.view.BannerAdController;
import com.ls.iris.apps.recorder.utils.Analytics;
import com.ls.iris.apps.recorder.utils.CategoryKind;
import com.ls.iris.apps.recorder.utils.PromoHelper;
import com.ls.iris.apps.recorder.utils.RecordLibraryHelper;
import com.ls.iris.common.Environment;
import com.ls.iris.common.StorageListener;
import com.ls.iris.common.StorageVolume;
import com.ls.iris.common.util.DialogUtils;
import com.ls.iris.common.util.LogUtils;
import com.ls.iris.common.util.NetworkUtils;
import com.ls.iris.common.util.ObjectUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helper objects such as RecordActionModeCallback, RecordItemClickListener and the receivers hold
 * this fragment and call its package-private methods. It implements the raw LoaderCallbacks type,
 * so onLoadFinished receives Object and casts it to Cursor.
 */
public final class RecordLibraryFragment extends BaseRecordFragment implements LoaderManager.LoaderCallbacks, StorageListener {
    static final String logTag = LogUtils.getTag(RecordLibraryFragment.class);
    
    /**
     * Loader ids used by onCreateLoader, handleLoadResult and onLoaderReset to tell the two
     * loaders apart.
     */
    private static final int LOADER_RECORDS = 1;
    private static final int LOADER_CATEGORIES = 2;
    
    /**
     * Bound in setupViews, paused and resumed with the fragment, destroyed in onDestroyView, and
     * hidden by updateAdsVisibility.
     */
    private final BannerAdController adBanner = new AdViewHolder();
    
    private ContentResolver contentResolver;
    /**
     * Created in onAttach; onDestroy calls cancelRefresh on it, so onAttach must have run before
     * the fragment is destroyed.
     */
    RecordLibraryHandler syncMonitor;
    /**
     * Registered in onAttach on both the recordings and categories URIs, and unregistered in
     * onDetach.
     */
    private RecordLibraryObserver contentObserver;
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered for the whole attach/detach span, unlike syncStatusReceiver, which is only
     * registered between onStart and onStop.
     */
    private FileOperationReceiver resendReceiver;
    private RenameDeleteReceiver syncStatusReceiver;
    
    AbsListView gridView;
    private TextView emptyView;
    
    /**
     * Latest records cursor from the loader. Grid positions are used directly as row positions in
     * this cursor, and several methods move it, so its position is never stable between calls.
     */
    private Cursor cursor;
    RecordLibraryAdapter adapter;
    
    CategoryCursorAdapter categoryAdapter;
    /**
     * Merged cursor whose first row is the prepended "Uncategorized" entry. It is null until the
     * categories loader first delivers.
     */
    private Cursor categoryCursor;
    
    /**
     * Holds the non-cancelable dialog that deleteRecordings shows while the service deletes.
     */
    Dialog progressDialog;
    
    /**
     * Set in onCreate. createRecordLoader and confirmDeleteSelected call it without a null check,
     * so it must be set before either runs.
     */
    SyncSettings syncManager;
    
    private SourceFilter sourceFilter;
    /**
     * A null value means no category clause in the query, and updateEmptyView then shows the
     * message for RECENT.
     */
    CategoryKind recordFilter;
    private long categoryId;
    
    /**
     * If a filter was just changed.
     */
    private boolean refreshPending;
    
    boolean pendingFlag;
    
    /**
     * Ids that downloadRecordings skips. setHiddenIds replaces the whole set, and clearHiddenIds
     * empties it.
     */
    final LinkedHashSet<Long> hiddenIds = new LinkedHashSet<Long>();
    
    /**
     * Only one of these tasks runs at a time. While one is unfinished, downloadRecordings starts
     * no other.
     */
    private MoveFilesTask downloadTask;
    
    /**
     * Bundle from onCreate that restoreCheckedState reads. Each key is overwritten after use, so a
     * position or checked set is restored only once.
     */
    private Bundle savedState;
    
    /**
     * Creates the loader for the records, filtered by category and storage source, newest first.
     * @param activity The current activity.
     * @param args Loader arguments.
     * @return Loader with the records.
     */
    private Loader<Cursor> createRecordLoader(Activity activity, Bundle args) {
        // Check for recording directory existence
        File libraryDirectory = Environment.getRecordingDirectory(activity);
        // Ensures the recording directory exists before querying. If a plain file sits at that
        // path, it is deleted and replaced by a directory.
        if (libraryDirectory.exists()) {
            if (!libraryDirectory.isDirectory()) {
                // Handle case when this is a file. Delete file and create new directory
                libraryDirectory.delete();
                libraryDirectory.mkdirs();
            }
        } else {
            // Just create new directory
            libraryDirectory.mkdirs();
        }
        
        Uri uri = RecordingsContract.withCategoriesUri;
        // Filter
        StringBuilder filterString = new StringBuilder();
        String[] filterArgs = null;
        // Each category clause also requires a non-null title. Example: CATEGORY with categoryId 5
        // and sync off gives "recording_title NOTNULL AND recording_category_id=? AND " plus
        // LOCAL_FILE_SELECTION, with args {"5"}.
        if (recordFilter != null) {
            switch (recordFilter) {
                case CATEGORY:
                    filterString.append("recording_title NOTNULL AND recording_category_id=?");
                    filterArgs = new String[] { String.valueOf(categoryId) };
                    break;
                
                case STARRED:
                    filterString.append("recording_title NOTNULL AND recording_bookmark > 0");
                    break;
                
                case UNCATEGORIZED:
                    filterString.append("recording_title NOTNULL AND category_name IS NULL");
                    break;
                
                default:
                    filterString.append("recording_title NOTNULL");
                    break;
            }
        }
        
        // When sync is off, the query is limited to local files whatever sourceFilter says. Only
        // with sync active does sourceFilter pick the local, synced or unpinned clause.
        if (!syncManager.isSyncActive()) {
            // " AND " is added only when a category clause already exists, so a lone source clause
            // starts the selection cleanly.
            if (filterString.length() != 0) {
                filterString.append(" AND ");
            }
            filterString.append(RecordLibraryQuery.LOCAL_FILE_SELECTION);
        } else if (sourceFilter != null) {
            switch (sourceFilter) {
                case LOCAL:
                    if (filterString.length() != 0) {
                        filterString.append(" AND ");
                    }
                    filterString.append(RecordLibraryQuery.LOCAL_FILE_SELECTION);
                    break;
                
                case REMOTE:
                    if (filterString.length() != 0) {
                        filterString.append(" AND ");
                    }
                    filterString.append(RecordLibraryQuery.SYNC_STATUS_SELECTION);
                    break;
                
                case REMOTE_ONLY:
                    if (filterString.length() != 0) {
                        filterString.append(" AND ");
                    }
                    filterString.append(RecordLibraryQuery.UNPINNED_SELECTION);
                    break;
                
                default:
                    // nothing to do
                    break;
            }
        }
        
        // An empty builder becomes a null selection, so all rows come back, newest added first.
        CursorLoader loader = new CursorLoader(activity, uri,
            RecordLibraryQuery.PROJECTION,
            filterString.length() == 0 ? null : filterString.toString(),
            filterArgs,
            "recording_date_added DESC");
        
        // The indeterminate progress indicator stays on until handleLoadResult turns it off for
        // the records loader.
        activity.setProgressBarIndeterminateVisibility(true);
        return loader;
    }
    
    /**
     * Both rename paths go through here, and the dialog uses the tag "dialog", as the delete
     * dialog does.
     */
    private void showRenameDialog(long recordId, String title) {
        RenameDialogFragment.newInstance(recordId, title).show(getFragmentManager(), "dialog");
    }
    
    /**
     * Creates the broadcast receivers.
     */
    private void initReceivers(Activity activity) {
        // Only creates the receivers. onAttach and onStart register them after this runs.
        resendReceiver = new FileOperationReceiver(this);
        syncStatusReceiver = new RenameDeleteReceiver(this);
    }
    
    /**
     * Displays a dialog to choose a category for the given records.
     * @param mode The ActionMode that will be finished or <b>null</b> when called from outside an ActionMode.
     * @param ids The IDs of the Records to move to chosen Category.
     */
    private void showCategoryChooser(final ActionMode mode, final long[] ids) {
        // Once the categories loader has delivered, categoryCursor holds the prepended row, so its
        // count is at least 1. In practice noCategory is true only before that first delivery.
        final boolean noCategory = (categoryCursor == null || categoryCursor.getCount() == 0);

        final Activity activity = getActivity();
        // Quits when detached, finishing or before any records load, because the lookup below
        // walks the records cursor.
        if (activity == null || activity.isFinishing() || cursor == null) {
            return;
        }

        if (noCategory) {
            RecordLibraryHelper.showCreateCategoryDialog(activity);
        } else {
            // Determine the initially selected position from the category of a single record
            int initialSelectedIndex = 1;
            if (ids.length == 1) {
                long recordId = ids[0];
                // If the record is not found in the records cursor, this stays -1, the id of the
                // row prepended in handleLoadResult.
                long categoryId = -1;
                // Linear scan of the shared records cursor. It leaves the cursor on the match or
                // past the last row.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long cursorId = cursor.getLong(RecordLibraryQuery.COLUMN_ID_INDEX);
                    if (cursorId == recordId) {
                        // We got it
                        categoryId = cursor.getLong(9);
                        break;
                    }
                    cursor.moveToNext();
                }
                // This is the merged category cursor given to the adapter in handleLoadResult, so
                // positions here match the adapter's positions in the dialog.
                Cursor catCursor = categoryAdapter.getCursor();
                catCursor.moveToFirst();
                while (!catCursor.isAfterLast()) {
                    long cursorId = catCursor.getLong(0);
                    if (cursorId == categoryId) {
                        initialSelectedIndex = catCursor.getPosition();
                        break;
                    }
                    catCursor.moveToNext();
                }
            }
            
            final int initialIndex = initialSelectedIndex;
            
            DialogUtils.showSingleChoiceDialog(
                activity,
                activity.getText(R.string.Choose_category),
                categoryAdapter,
                initialIndex,
                new DialogInterface.OnClickListener() {
                    // List item clicks arrive as non-negative positions and buttons as negative
                    // constants, so the chosen item is kept here until the positive button applies
                    // it.
                    private int selectedIndex = initialIndex;
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEUTRAL:
                            case Dialog.BUTTON_NEGATIVE:
                                // Nothing to do!
                                break;
                            
                            case Dialog.BUTTON_POSITIVE:
                                // The action mode is finished before the move is started. It is
                                // null when the chooser was opened for a single record.
                                if (mode != null) {
                                    mode.finish();
                                }
                                // Set record category to the item of selectedIndex
                                Cursor cursor = (Cursor)categoryAdapter.getItem(selectedIndex);
                                long newCategoryId = cursor.getLong(0);
                                // An entry with ID -100 is not moved to
                                if (newCategoryId != -100) {
                                    moveToCategory(ids, newCategoryId);
                                }
                                break;
                            
                            // Position 0 opens the category insert screen and leaves selectedIndex
                            // unchanged, so confirming afterwards applies the earlier choice.
                            case 0:
                                // The first entry opens the screen for adding a category
                                Intent intent = new Intent("android.intent.action.VIEW", CategoriesContract.contentUri);
                                intent.setAction(Intent.ACTION_INSERT);
                                startActivity(intent);
                                break;
                            
                            // Any other position only records the choice. Nothing is moved until
                            // the positive button is pressed.
                            default:
                                LogUtils.debug(logTag, "Item click: " + which);
                                selectedIndex = which;
                                break;
                        }
                    }
                });
        }
    }
    
    private void setupViews(View view) {
        gridView = (AbsListView)view.findViewById(R.id.fragment_record_library_gridview);
        // Multi-selection and single clicks are handled by separate classes that call back into
        // this fragment.
        gridView.setMultiChoiceModeListener(new RecordActionModeCallback(this));
        gridView.setOnItemClickListener(new RecordItemClickListener(this));
        
        emptyView = (TextView)view.findViewById(android.R.id.empty);
        // Tapping the empty message calls onRecordSelected(null) on the host, which must be a
        // HomeActivity or the cast throws.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).onRecordSelected(null);
            }
        });
        
        adBanner.bind(view.findViewById(R.id.activity_home_adview_banner));
    }
    
    /**
     * Returns true unless some checked row has zero in COLUMN_ON_PRIMARY_INDEX. Example: checked
     * positions {0, 3} where row 3 holds 0 gives false. An empty array gives true, and positions
     * the cursor cannot reach are skipped.
     */
    boolean hasNoUnsyncedSelection(SparseBooleanArray positions) {
        int selectedCount = positions.size();
        boolean hasNoUnsyncedSelection = true;
        if (selectedCount != 0) {
            for (int i = 0; i < selectedCount; i++) {
                int position = positions.keyAt(i);
                // The array can hold entries whose value is false for unchecked positions, so each
                // value is checked, not just the key.
                boolean isPositionChecked = positions.get(position);
                if (isPositionChecked) {
                    // check if there is any unsynced position
                    if (hasNoUnsyncedSelection && cursor.moveToPosition(position)) {
                        boolean isSynced = cursor.getInt(RecordLibraryQuery.COLUMN_ON_PRIMARY_INDEX) != 0;
                        if (!isSynced) {
                            hasNoUnsyncedSelection = false;
                            break;
                        }
                    }
                }
            }
        }
        return hasNoUnsyncedSelection;
    }
    
    /**
     * Returns true unless some checked row has exactly 1 in COLUMN_ON_PRIMARY_INDEX. The scan
     * stops at the first such row. No checked positions gives true, and positions the cursor
     * cannot reach are ignored.
     */
    boolean hasNoSyncedSelection(SparseBooleanArray positions) {
        int selectedCount = positions.size();
        boolean hasNoSyncedSelection = true;
        if (selectedCount != 0) {
            for (int i = 0; i < selectedCount; i++) {
                int position = positions.keyAt(i);
                boolean isPositionChecked = positions.get(position);
                if (isPositionChecked) {
                    if (hasNoSyncedSelection && cursor.moveToPosition(position)) {
                        boolean isRecordUnsynced = cursor.getInt(RecordLibraryQuery.COLUMN_ON_PRIMARY_INDEX) == 1;
                        if (isRecordUnsynced) {
                            hasNoSyncedSelection = false;
                            break;
                        }
                    }
                }
            }
        }
        return hasNoSyncedSelection;
    }
    
    private void updateEmptyView() {
        // Attaches the empty view on the first call only, then picks text to match the current
        // category filter.
        if (gridView.getEmptyView() != emptyView) {
            gridView.setEmptyView(emptyView);
        }
        CategoryKind kind = recordFilter == null ? CategoryKind.RECENT : recordFilter;
        switch (kind) {
            case STARRED:
                emptyView.setText(R.string.You_have_no_starred_items_yet_);
                break;
            case UNCATEGORIZED:
                emptyView.setText(R.string.You_have_no_uncategorized_items_);
                break;
            case CATEGORY:
                emptyView.setText(R.string.You_have_no_items_in_this_category_);
                break;
            default:
                emptyView.setText(R.string.You_have_no_records_yet);
                break;
        }
    }
    
    /**
     * Called with the fragment attached, since the activity is used without a null check. The
     * deletion itself runs in AudioManagementService, and the dialog is not cancelable, so the
     * user cannot dismiss it by tapping outside.
     */
    final void deleteRecordings(long[] toDeleteIds) {
        Activity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getText(R.string.deleting_recordings_));
        dialog.setCancelable(false);
        progressDialog = dialog;
        dialog.show();
        
        AudioManagementService.startDeleteByIds(activity, toDeleteIds);
        
        // Logs the number of ids requested, not how many were actually deleted.
        Analytics.logRecordDeleted(toDeleteIds.length);
    }
    
    /**
     * Only hides the banner once the no-ads feature is unlocked. Nothing here makes it visible
     * again. Runs on every onStart.
     */
    private void updateAdsVisibility() {
        Activity activity = getActivity();
        if (activity != null) {
            PromoHelper promoHelper = PromoHelper.getInstance(activity);
            if (promoHelper.isFeatureUnlocked(PromoFeature.FEATURE_NO_ADS)) {
                adBanner.setVisibility(View.GONE);
            } else {
                LogUtils.debug(logTag, "NO Ads are not unlocked.");
            }
        }
    }
    
    /**
     * The first call creates the records loader. Later calls restart it so createRecordLoader runs
     * again with the current filter fields. No args are passed, because the filter comes from
     * fields.
     */
    final void initOrRestartLoader() {
        LoaderManager loaderManager = getLoaderManager();
        Loader<Cursor> recordsLoader = loaderManager.getLoader(LOADER_RECORDS);
        if (recordsLoader == null) {
            loaderManager.initLoader(LOADER_RECORDS, null, this);
        } else {
            loaderManager.restartLoader(LOADER_RECORDS, null, this);
        }
    }
    
    /**
     * Runs after each non-empty records load. It needs the view and a saved bundle, and returns at
     * once without them.
     */
    private void restoreCheckedState() {
        if (gridView == null || savedState == null) {
            return;
        }
        // If the key is missing, getInt returns 0, so a bundle without it scrolls to the top. The
        // key is then set to -1 so later loads do not scroll again.
        int firstVisiblePosition = savedState.getInt("record_first_visible");
        if (firstVisiblePosition >= 0) {
            gridView.setSelection(firstVisiblePosition);
            savedState.putInt("record_first_visible", -1);
        }
        long[] checkedIds = savedState.getLongArray("records_checked");
        if (checkedIds != null) {
            // For each cursor row, checks every saved id and checks the grid item at that row's
            // position on a match. Ids no longer in the cursor are dropped silently.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long cursorId = cursor.getLong(RecordLibraryQuery.COLUMN_ID_INDEX);
                for (long checkedId : checkedIds) {
                    if (cursorId == checkedId) {
                        int position = cursor.getPosition();
                        gridView.setItemChecked(position, true);
                        break;
                    }
                }
                cursor.moveToNext();
            }
            // Cleared after one pass, so a later load does not re-check items the user has since
            // unchecked.
            savedState.putLongArray("records_checked", null);
        }
    }
    
    // Loader callbacks
    // --------------------------------------------------------------------------------------------
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Records results drive the grid. Categories results only refresh the category chooser's
        // adapter.
        switch (loader.getId()) {
            
            case LOADER_RECORDS:
                cursor = data;
                // Pairs with the call in createRecordLoader.
                activity.setProgressBarIndeterminateVisibility(false);
                
                if (data != null && data.getCount() != 0) {
                    if (adapter == null) {
                        // Columns map by index to the view ids in "to". Duration and size both
                        // target the same duration view.
                        String[] from = {
                            "recording_title",
                            "recording_date_added",
                            "recording_duration",
                            "_size",
                            "recording_bookmark",
                            "on_primary_storage",
                            "recording_cloud_sync_status",
                            "category_name",
                            "category_color",
                        };
                        int[] to = {
                            R.id.grid_item_recording_textview_title,
                            R.id.grid_item_recording_textview_date,
                            R.id.grid_item_recording_textview_duration,
                            R.id.grid_item_recording_textview_duration,
                            R.id.grid_item_recording_imageview_star,
                            R.id.grid_item_recording_viewanimator_file_status,
                            R.id.grid_item_recording_imageview_google_drive_status,
                            R.id.grid_item_recording_textview_category,
                            R.id.grid_item_recording_imageview_soundwave
                        };
                        
                        // The adapter is created once, on the first non-empty result, and the
                        // entry animation plays for that first fill.
                        adapter = new RecordLibraryAdapter(this, activity, from, to, data);
                        
                        gridView.setAdapter(adapter);
                        animateItemsIn();
                    } else {
                        // changeCursor closes the previous cursor. Items animate in again only
                        // after setFilter has marked a filter change.
                        adapter.changeCursor(data);
                        
                        // Handle animation here
                        if (refreshPending) {
                            animateItemsIn();
                        }
                    }
                    restoreCheckedState();
                } else {
                    // An empty or null result passes through to the adapter, which has no adapter
                    // the first time, and updates the empty-view text for the current filter.
                    if (adapter != null) {
                        adapter.changeCursor(data);
                    }
                    updateEmptyView();
                }
                
                break;
            
            case LOADER_CATEGORIES:
                // We need to prepend a special "Uncategorized" row.
                MatrixCursor uncategorizedCategory = new MatrixCursor(CategoryProjection.CATEGORY_PROJECTION);
                Object[] uncategorizedRow = new Object[] {
                    -1, activity.getString(R.string.Uncategorized),
                    activity.getResources().getColor(R.color.bg_record_uncategorized)
                };
                uncategorizedCategory.addRow(uncategorizedRow);
                
                // MergeCursor lists the extra row first, so it takes position 0 and loaded
                // categories start at position 1.
                MergeCursor categoriesWithUncategorized = new MergeCursor(new Cursor[] {
                    uncategorizedCategory,
                    data
                });
                categoryCursor = categoriesWithUncategorized;
                
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryCursorAdapter(activity, categoriesWithUncategorized);
                } else {
                    categoryAdapter.swapCursor(categoriesWithUncategorized);
                }
                
                break;
            
            default:
                LogUtils.logWarning(logTag, "Unknown loader finished work. Id: " + loader.getId());
                break;
        }
    }
    
    /**
     * Works only when exactly one item is checked. It finishes the action mode even if no checked
     * entry is found in the array.
     */
    void renameSelected(ActionMode mode, MenuItem item) {
        // Do rename
        if (gridView.getCheckedItemCount() == 1) {
            SparseBooleanArray selectedList = gridView.getCheckedItemPositions();
            int len = selectedList.size();
            // Looks for only selected position
            for (int i = 0; i < len; i++) {
                int position = selectedList.keyAt(i);
                boolean isChecked = selectedList.get(position);
                if (isChecked) {
                    // getItem returns the adapter's cursor moved to that position. Column 6 is
                    // used as the title, and a null there throws instead of opening the dialog.
                    final Cursor selectedCursor = (Cursor)adapter.getItem(position);
                    long recordId = selectedCursor.getLong(RecordLibraryQuery.COLUMN_ID_INDEX);
                    String title = selectedCursor.getString(6);
                    if (title == null) {
                        throw new RuntimeException("Can't rename: title column is null");
                    }
                    showRenameDialog(recordId, title);
                    break;
                }
            }
            mode.finish();
        } else {
            LogUtils.logWarning(logTag, "Nothing to rename");
        }
    }
    
    /**
     * Stores all three filter values together, marks the next records load to animate, and
     * restarts the records loader so the new selection applies.
     */
    public void setFilter(SourceFilter sourceFilter, CategoryKind recordsFilter, long categoryId) {
        this.sourceFilter = sourceFilter;
        this.recordFilter = recordsFilter;
        this.categoryId = categoryId;
        
        this.refreshPending = true;
        initOrRestartLoader();
    }
    
    /**
     * Storage volumes changed, so the adapter recomputes its storage state and redraws rows.
     * Nothing happens if no records have loaded yet.
     */
    @Override
    public void onVolumesChanged(Set<StorageVolume> volumes) {
        if (adapter != null) {
            adapter.refreshStorage();
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Moves recordings with supplied 'ids' to category supplied 'newCategoryId'
     * @param ids Array of Ids.
     * @param newCategoryId Id of the new category.
     */
    void moveToCategory(long[] ids, long newCategoryId) {
        // Does nothing when detached. The change is made by AudioManagementService, and the
        // content observer then sees the result.
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startChangeCategory(activity, ids, newCategoryId);
        }
    }
    
    /**
     * Returns true even when detached and nothing was started.
     */
    boolean transcribeOne(long recordId) {
        Activity activity = getActivity();
        if (activity != null) {
            TranscribeActivity.start(activity, new long[] { recordId });
        }
        return true;
    }
    
    /**
     * The cursor must already be on the record's row, because column 6 is read as the title.
     */
    boolean renameFromCursor(long recordId, Cursor cursor) {
        String title = cursor.getString(6);
        if (title == null) {
            throw new RuntimeException("Can't show rename dialog: title column is null");
        }
        showRenameDialog(recordId, title);
        return true;
    }
    
    /**
     * Finishes the action mode even when ids is null and nothing was started.
     */
    boolean downloadFromMode(ActionMode actionMode, boolean append, long... ids) {
        if (ids != null) {
            downloadRecordings(append, ids);
        }
        actionMode.finish();
        return true;
    }
    
    /**
     * Downloads recordings with supplied 'ids'
     * @param ids Array of Ids.
     */
    boolean downloadRecordings(boolean append, long... ids) {
        Activity activity = getActivity();
        if (activity != null) {
            Set<Long> validIds = new HashSet<Long>();
            for (long id : ids) {
                if (!hiddenIds.contains(id)) {
                    validIds.add(id);
                }
            }
            if (!validIds.isEmpty()) {
                if (downloadTask == null || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    downloadTask = new MoveFilesTask(activity, validIds, append);
                    downloadTask.execute();
                }
            }
        }
        return true;
    }
    
    /**
     * Uploads recordings with supplied 'ids'
     * @param ids Array of Ids.
     */
    boolean uploadRecordings(long... ids) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.Youre_offline_, Toast.LENGTH_SHORT).show();
        }
        AudioManagementService.startSaveToDevice(activity, ids);
        return true;
    }
    
    /**
     * Uses the checked item ids and leaves the action mode open.
     */
    void transcribeSelected(ActionMode mode, MenuItem item) {
        long[] ids = gridView.getCheckedItemIds();
        Activity activity = getActivity();
        if (activity != null && ids != null) {
            TranscribeActivity.start(activity, ids);
        }
    }
    
    /**
     * Returns false even after starting the share.
     */
    boolean shareOne(long id) {
        Activity activity = getActivity();
        if (activity != null) {
            RecordLibraryHelper.shareRecordings(activity, new long[] { id });
        }
        return false;
    }
    
    /**
     * The cursor must be on the record's row. A null title in column 6 throws before any dialog
     * appears.
     */
    boolean showDeleteDialog(long recordId, Cursor cursor) {
        String title = cursor.getString(6);
        if (title == null) {
            throw new RuntimeException("Can't show delete dialog: title column is null");
        }
        
        DeleteFileDialogFragment deleteDialog = DeleteFileDialogFragment.newInstance(recordId, title);
        deleteDialog.show(getFragmentManager(), "dialog");
        return true;
    }
    
    /**
     * Returns true only when attached and the service request was sent.
     */
    boolean stopSync(long... ids) {
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startUnsaveFromDevice(activity, ids);
            return true;
        }
        return false;
    }
    
    /**
     * Do item animation - only when the loader has finished loading and ready to display data.
     */
    @SuppressLint("NewApi")
    protected void animateItemsIn() {
        // Cleared first, even on older API levels where no animation runs, so a pending refresh
        // does not keep animating.
        refreshPending = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The listener fires on the next pre-draw, after layout, so the new child views exist
            // and have sizes. It removes itself at once so it runs only for that one frame.
            gridView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    private final long animationDuration = 150;
                    
                    @Override
                    public boolean onPreDraw() {
                        gridView.getViewTreeObserver().removeOnPreDrawListener(this);
                        
                        final int firstVisibleItem = gridView.getFirstVisiblePosition();
                        
                        final DecelerateInterpolator interpolator = new DecelerateInterpolator();
                        final int count = gridView.getChildCount(); // displayed views count
                        // Each visible child shrinks to zero around its center, then grows back to
                        // full size over 150 ms. Each start is delayed 5 ms per index, so the
                        // tenth visible child starts 45 ms after the first.
                        for (int i = firstVisibleItem; i < firstVisibleItem + count; i++) {
                            // Child views are indexed relative to the first visible position
                            View child = gridView.getChildAt(i - firstVisibleItem);
                            child.setPivotX(child.getWidth() / 2);
                            child.setPivotY(child.getHeight() / 2);
                            child.setScaleX(0f);
                            child.setScaleY(0f);
                            child.animate().scaleX(1).scaleY(1).setDuration(animationDuration).
                                setInterpolator(interpolator).setStartDelay((i - firstVisibleItem) * 5).start();
                        }
                        // Returning true lets this frame draw, already at scale 0.
                        return true;
                    }
                });
        }
    }
    
    /**
     * Toggles a recording's starred status
     * @param recordId Record ID
     * @param cursor Cursor positioned on the record
     */
    void toggleBookmark(long recordId, Cursor cursor) {
        // Column 8 is treated as starred when positive, and the service is asked to set the
        // opposite value. The cursor must be on the record's row.
        boolean bookmark = cursor.getInt(8) > 0;
        
        Activity activity = getActivity();
        if (activity != null) {
            AudioManagementService.startSetStarred(activity,
                recordId, !bookmark);
        }
    }
    
    /**
     * Shares the selected recordings.
     * @param mode ActionMode.
     * @param item MenuItem of which this is the result for.
     */
    void shareSelected(ActionMode mode, MenuItem item) {
        // Leaves the action mode open, unlike the delete and move paths.
        long[] ids = gridView.getCheckedItemIds();
        Activity activity = getActivity();
        if (activity != null && ids != null) {
            RecordLibraryHelper.shareRecordings(activity, ids);
        }
    }
    
    /**
     * Replaces the set rather than adding to it, then redraws the grid if an adapter exists.
     */
    void setHiddenIds(long[] fileIds) {
        hiddenIds.clear();
        for (int n = 0; n < fileIds.length; n++) {
            Long id = fileIds[n];
            hiddenIds.add(id);
        }
        
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Opens the category chooser for one record, with no action mode to finish.
     */
    boolean downloadOne(long recordId) {
        showCategoryChooser(null, new long[] { recordId });
        return true;
    }
    
    /**
     * Lets the user choose a category for the selected items.
     * @param mode ActionMode.
     * @param item MenuItem of which this is the result for.
     */
    void downloadSelected(ActionMode mode, MenuItem item) {
        // Opens the category chooser for all checked items. The mode is finished only if the user
        // confirms.
        long[] ids = gridView.getCheckedItemIds();
        if (ids != null) {
            showCategoryChooser(mode, ids);
        }
    }
    
    /**
     * Empties the whole set and redraws the grid.
     */
    void clearHiddenIds(long[] ids) {
        hiddenIds.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    void confirmDeleteSelected(final ActionMode mode, MenuItem item) {
        // Returns a non-empty array only when items are checked. An empty array just logs a
        // warning.
        final long[] ids = gridView.getCheckedItemIds();
        if (ids.length == 0) {
            LogUtils.logWarning(logTag, "Nothing to delete");
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                int plural;
                
                // Pick the message depending on whether sync is active
                if (syncManager.isSyncActive()) {
                    plural = R.plurals.do_you_really_want_to_delete_0_records_sync_;
                } else {
                    plural = R.plurals.do_you_really_want_to_delete_0_records_;
                }
                
                // The count serves as both the plural quantity and the format argument, so 3 ids
                // selects the plural form and shows 3.
                String messageMsg = activity.getResources().getQuantityString(
                    plural, ids.length, ids.length);
                
                Dialog confirmDeleteAlert = new AlertDialog.Builder(activity)
                    .setTitle(R.string.delete_audio_record)
                    .setMessage(messageMsg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        // Confirming deletes, then finishes the action mode. Cancelling only
                        // closes the dialog and keeps the selection.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecordings(ids);
                            mode.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
                
                // Shows the dialog only if the activity is not finishing.
                if (!activity.isFinishing()) {
                    confirmDeleteAlert.show();
                }
            }
        }
    }
    
    // Fragment
    // --------------------------------------------------------------------------------------------
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Only the categories loader starts here. The records loader waits for setFilter or
        // initOrRestartLoader, so the grid stays empty until then.
        getLoaderManager().initLoader(LOADER_CATEGORIES, null, this);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Init Brodcast receivers
        initReceivers(activity);
        
        syncMonitor = new RecordLibraryHandler(this);
        // The Handler is created on the calling thread, so observer callbacks run there. Both URIs
        // are watched with descendants included.
        contentObserver = new RecordLibraryObserver(this, new Handler());
        
        contentResolver = activity.getContentResolver();
        contentResolver.registerContentObserver(RecordingsContract.contentUri, true, contentObserver);
        contentResolver.registerContentObserver(CategoriesContract.contentUri, true, contentObserver);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        // resendReceiver is registered before the request below, so any reply can reach it.
        localBroadcastManager.registerReceiver(resendReceiver, resendReceiver.createIntentFilter());
        
        // Ask for the current file moving progress to be sent again
        localBroadcastManager.sendBroadcastSync(new Intent("com.ls.iris.apps.recorder.action.ACTION_BROADCAST_RESEND_IF_FILES_MOVING"));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for restoreCheckedState, which applies it after the first non-empty records load.
        this.savedState = savedInstanceState;
        // requireNonNull throws if the fragment has no activity at this point.
        syncManager = SyncSettings.getInstance((Context) ObjectUtils.requireNonNull(getActivity()));
        
        // Listen for storage events
        Environment.addListener(this);
    }
    
    /**
     * Returns null when detached or for an unknown id. Records go through createRecordLoader,
     * which reads the current filter fields.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        switch (id) {
            case LOADER_RECORDS:
                return createRecordLoader(activity, args);
            
            case LOADER_CATEGORIES:
                // Categories are sorted by their stored order.
                return new CursorLoader(activity,
                    CategoriesContract.contentUri,
                    CategoryProjection.CATEGORY_PROJECTION,
                    null,
                    null,
                    "category_order ASC");
        }
        
        return null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_library, container, false);
        
        setupViews(view);
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Balances addListener in onCreate.
        Environment.removeListener(this);
        
        // cancel this task when fragment destroyed
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) only marks the task as cancelled and does not interrupt a running
            // background step.
            downloadTask.cancel(false);
        }
        
        syncMonitor.cancelRefresh();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Destroyed with the view, since setupViews binds the banner to a view inside this layout.
        adBanner.destroy();
        
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Balances the registrations in onAttach.
        localBroadcastManager.unregisterReceiver(resendReceiver);
        contentResolver.unregisterContentObserver(contentObserver);
    }
    
    /**
     * The raw callback type arrives as Object and is cast before handling.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor)data);
    }
    
    @Override
    public void onLoaderReset(Loader loader) {
        // The records cursor is closed and cleared. The category branch closes categoryCursor
        // without a null check, and both branches then clear the adapter's cursor.
        switch (loader.getId()) {
            case LOADER_RECORDS:
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                break;
            
            case LOADER_CATEGORIES:
                categoryCursor.close();
                break;
        }
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        adBanner.pause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        adBanner.resume();
    }
    
    /**
     * Saves the first visible position and the checked ids under the keys restoreCheckedState
     * reads, then clears the grid's choices.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        int firstVisible = gridView.getFirstVisiblePosition();
        outState.putInt("record_first_visible", firstVisible);
        long[] checkedIds = gridView.getCheckedItemIds();
        outState.putLongArray("records_checked", checkedIds);
        gridView.clearChoices();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Visibility is rechecked each time the fragment starts, so an unlock made elsewhere takes
        // effect when the user returns.
        updateAdsVisibility();
        localBroadcastManager.registerReceiver(syncStatusReceiver, syncStatusReceiver.createIntentFilter());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration in onStart.
        localBroadcastManager.unregisterReceiver(syncStatusReceiver);
    }
}
