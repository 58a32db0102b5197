/*
 * Lists the tags of one recording. A CursorLoader queries the recording's tags URI sorted by
 * position, and each loaded cursor is bound through a TagsCursorAdapter that is built on the first
 * load and given the new cursor afterwards. setRecordingUri must run first, because the loader
 * reads recordingId when it is created. A content observer on the tags URI, active between
 * onCreate and onDestroy, forces the existing loader to reload. Selecting a row's label or edit
 * action opens a label or delete dialog for the tag at that row.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.provider.RecordingsContract;
import com.ls.iris.apps.recorder.provider.TagsContract;
import com.ls.iris.apps.recorder.ui.dialog.DeleteTagDialogFragment;
import com.ls.iris.apps.recorder.ui.dialog.TagLabelDialogFragment;

/**
 * The Class TagsListFragment. This displays the tag list and manages the corresponding loader.
 */
public final class TagsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    private static final int TAGS_LOADER_ID = 1;

    /**
     * Id of the recording whose tags are queried; read only when the loader is created.
     */
    private long recordingId;
    private CursorAdapter cursorAdapter;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; package-visible rather than
     * private.
     */
    TagSelectionListener callbacks;

    /**
     * Its Handler is bound to the thread that creates the fragment. A change is ignored while
     * detached, and only a loader that already exists is reloaded.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override public void onChange(boolean selfChange) {
            Activity activity = getActivity();
            if (activity != null) {
                Loader loader = getLoaderManager().getLoader(TAGS_LOADER_ID);
                if (loader != null) {
                    loader.forceLoad();
                }
            }
        }
    };

    // ------------------------------------------------------------
    // Nonpublic
    // ------------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void displayCursor(Cursor cursor) {
        // Columns map to views by index: tag_id to the menu image, position to the time text,
        // tag_data to the label.
        String[] from = {"tag_id", "position", "tag_data"};
        int[] to = new int[] {
                R.id.view_tag_item_imageview_menu, R.id.view_tag_item_textview_time,
                R.id.view_tag_item_textview_label
        };

        // The adapter is created once; later loads only hand it the new cursor.
        if (cursorAdapter == null) {
            cursorAdapter = new TagsCursorAdapter(this, getActivity(),
                    R.layout.view_tag_item, cursor, from, to, 0);
            setListAdapter(cursorAdapter);
        }
        else {
            cursorAdapter.changeCursor(cursor);
        }
    }

    public void startLoading() {
        // If a loader with this id already exists, initLoader keeps it and its query. A changed
        // recordingId is not picked up by this call.
        getLoaderManager().initLoader(TAGS_LOADER_ID, null, this);
    }

    public void onTagsLoaded(Loader<Cursor> tagsLoader, Cursor cursor) {
        // Results from other loader ids are ignored. A null cursor removes the adapter from the
        // list.
        if (tagsLoader.getId() == TAGS_LOADER_ID) {
            if (cursor != null) {
                displayCursor(cursor);
            }
            else {
                setListAdapter(null);
            }
        }
    }

    /**
     * Sets the recording whose tags are listed, taken from the given uri, and starts loading.
     * 
     * @param recordingUri the recording uri
     */
    public void setRecordingUri(Uri recordingUri) {
        recordingId = Long.valueOf(RecordingsContract.recordingIdFromUri(recordingUri));
        startLoading();
    }

    @SuppressWarnings("unchecked")
    protected boolean onTagEditSelected(MenuItem item, int position) {
        // Columns are read by index, label from 3 and tag id from 1, so this depends on the column
        // order in TagsProjection.projection.
        Cursor cursor = (Cursor) cursorAdapter.getItem(position);
        String tagLabel = cursor.getString(3);
        String tagId = cursor.getString(1);

        DialogFragment dialog = null;
        // The delete dialog gets the recording id as a string together with the tag id and label.
        dialog = DeleteTagDialogFragment.newInstance(String.valueOf(recordingId), tagId,
                tagLabel);
        dialog.show(getFragmentManager(), "dialog");
        return true;
    }

    protected boolean onTagLabelSelected(MenuItem item, int position) {
        Cursor cursor = (Cursor) cursorAdapter.getItem(position);
        String tagLabel = cursor.getString(3);
        String tagId = cursor.getString(1);

        DialogFragment dialog = null;
        dialog = TagLabelDialogFragment.newInstance(tagId, tagLabel);
        dialog.show(getFragmentManager(), "dialog");

        return true;
    }

    // ------------------------------------------------------------
    // Class: Fragment
    // ------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement TagSelectionListener.
        callbacks = (TagSelectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notifyForDescendants is true, so changes to URIs below TagsContract.contentUri also
        // trigger a reload.
        getActivity().getContentResolver()
                .registerContentObserver(TagsContract.contentUri, true, observer);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle loadArgs) {
        // Only TAGS_LOADER_ID produces a loader; any other id returns null.
        Loader<Cursor> loader = null;

        if (id == TAGS_LOADER_ID) {
            // Tags of recording recordingId, ordered by position ascending.
            loader = new CursorLoader(getActivity(),
                    RecordingsContract.recordingTagsUri(String.valueOf(recordingId)),
                    TagsProjection.projection, null, null, "position ASC");
        }

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tags_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while getActivity still returns the host.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use raw types, so data is cast to Cursor here.
        onTagsLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the adapter drops its cursor so the list no longer reads from it.
        if (loader.getId() == TAGS_LOADER_ID && cursorAdapter != null) {
            cursorAdapter.changeCursor(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        listView.setDrawSelectorOnTop(true);
        // Row clicks are passed to a TagItemClickListener that holds this fragment.
        listView.setOnItemClickListener(new TagItemClickListener(this));
    }
}
