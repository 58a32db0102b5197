/*
 * Caches a row's view and its child views so recycled rows skip repeated lookups.
 */
package com.ls.iris.apps.recorder.ui;

import android.view.View;

import com.ls.iris.view.ImageView2;

final class RecordItemViewHolder {
    View itemView;
    ImageView2 waveformView;
    View menuView;
    View shareView;
    View starView;
}
