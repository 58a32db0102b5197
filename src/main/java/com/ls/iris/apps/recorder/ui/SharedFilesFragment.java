/*
 * Card that lists the names of shared files. onCreate reads the URI list from the arguments into
 * fileUris. Once the card has its views, onActivityCreated starts a LoadFileInfosTask that reads
 * fileUris and appends a row per file to the items layout. onDestroy cancels that task.
 */
package com.ls.iris.apps.recorder.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class SharedFilesFragment extends CardFragment {

	/**
	 * Title, message and button1 use the same argument keys CardFragment reads. The URIs travel in
	 * the bundle as a parcelable list.
	 */
	public static SharedFilesFragment newInstance(Context context,
			CharSequence title, CharSequence message, ArrayList<Uri> fileUris,
			CharSequence button1) {
		Bundle args = new Bundle();
		args.putCharSequence("param_title", title);
		args.putCharSequence("param_message", message);
		args.putCharSequence("param_button1", button1);
		args.putParcelableArrayList("param_file_uris", fileUris);
		SharedFilesFragment fragment = new SharedFilesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private LoadFileInfosTask loadTask;

	/**
	 * Read by LoadFileInfosTask on its background thread; set in onCreate before the task starts.
	 */
	ArrayList<Uri> fileUris;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The super call fills the card's views first, so the items layout the task appends to
		// already exists.
		super.onActivityCreated(savedInstanceState);
		loadTask = new LoadFileInfosTask(this);
		loadTask.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileUris = getArguments().getParcelableArrayList(
				"param_file_uris");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the worker thread and prevents onPostExecute from touching
		// the destroyed fragment.
		loadTask.cancel(true);
	}

}
