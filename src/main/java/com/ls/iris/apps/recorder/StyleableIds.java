/*
 * Maps custom view attributes to styleable arrays. Each int array lists, for one custom view, the
 * attribute resource ids that view reads from XML. Each int constant gives the position of one
 * attribute inside that array. Code passes the array to obtainStyledAttributes and then reads each
 * value from the returned TypedArray with the matching constant. The one invariant is that every
 * constant must equal its attribute's position in the array, so reordering, adding or removing an
 * entry requires renumbering the constants with it.
 */
package com.ls.iris.apps.recorder;

import com.ls.iris.apps.recorder.light.R;

public final class StyleableIds {
    /**
     * Positions 0 to 2 of AdsAttrs: adSize, adSizes and adUnitId, in that order.
     */
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    /**
     * Three entries; AdsAttrs_adUnitId, 2, reads R.attr.adUnitId.
     */
    public static final int[] AdsAttrs = {
            R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
    };
    /**
     * These eighteen constants run 0 to 17 without gaps, one per entry of the DragSortListView
     * array.
     */
    public static final int DragSortListView_collapsed_height = 0;
    public static final int DragSortListView_drag_scroll_start = 1;
    public static final int DragSortListView_max_drag_scroll_speed = 2;
    public static final int DragSortListView_float_background_color = 3;
    public static final int DragSortListView_remove_mode = 4;
    public static final int DragSortListView_track_drag_sort = 5;
    public static final int DragSortListView_float_alpha = 6;
    public static final int DragSortListView_slide_shuffle_speed = 7;
    public static final int DragSortListView_remove_animation_duration = 8;
    public static final int DragSortListView_drop_animation_duration = 9;
    public static final int DragSortListView_drag_enabled = 10;
    public static final int DragSortListView_sort_enabled = 11;
    public static final int DragSortListView_remove_enabled = 12;
    public static final int DragSortListView_drag_start_mode = 13;
    public static final int DragSortListView_drag_handle_id = 14;
    public static final int DragSortListView_fling_handle_id = 15;
    public static final int DragSortListView_click_remove_id = 16;
    public static final int DragSortListView_use_default_controller = 17;
    /**
     * For example, DragSortListView_drag_handle_id is 14, and the entry at index 14 here is
     * R.attr.drag_handle_id; the entry at index 17 is use_default_controller.
     */
    public static final int[] DragSortListView = {
            R.attr.collapsed_height, R.attr.drag_scroll_start, R.attr.max_drag_scroll_speed, R.attr.float_background_color, R.attr.remove_mode, R.attr.track_drag_sort,
            R.attr.float_alpha, R.attr.slide_shuffle_speed, R.attr.remove_animation_duration, R.attr.drop_animation_duration, R.attr.drag_enabled, R.attr.sort_enabled,
            R.attr.remove_enabled, R.attr.drag_start_mode, R.attr.drag_handle_id, R.attr.fling_handle_id, R.attr.click_remove_id, R.attr.use_default_controller
    };
    /**
     * Thirteen constants, 0 to 12, in the same order as the JbTimeView array.
     */
    public static final int JbTimeView_textSize = 0;
    public static final int JbTimeView_labelSize = 1;
    public static final int JbTimeView_gap = 2;
    public static final int JbTimeView_textColor = 3;
    public static final int JbTimeView_minutes = 4;
    public static final int JbTimeView_seconds = 5;
    public static final int JbTimeView_hoursLabel = 6;
    public static final int JbTimeView_minutesLabel = 7;
    public static final int JbTimeView_secondsLabel = 8;
    public static final int JbTimeView_suffixTextSize = 9;
    public static final int JbTimeView_suffix = 10;
    public static final int JbTimeView_time = 11;
    public static final int JbTimeView_mode = 12;
    /**
     * JbTimeView_suffix is 10, which selects R.attr.suffix; JbTimeView_mode, 12, selects the last
     * entry.
     */
    public static final int[] JbTimeView = {
            R.attr.textSize, R.attr.labelSize, R.attr.gap, R.attr.textColor, R.attr.minutes, R.attr.seconds, R.attr.hoursLabel, R.attr.minutesLabel, R.attr.secondsLabel,
            R.attr.suffixTextSize, R.attr.suffix, R.attr.time, R.attr.mode
    };
    /**
     * Three positions, 0 to 2, for the LoadingImageView array that follows.
     */
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_circleCrop = 2;
    public static final int[] LoadingImageView = {
            R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop
    };
    /**
     * MediaButton_button is 0 and the three text attributes follow at 1 to 3.
     */
    public static final int MediaButton_button = 0;
    public static final int MediaButton_textInitial = 1;
    public static final int MediaButton_textPaused = 2;
    public static final int MediaButton_textRunning = 3;
    public static final int[] MediaButton = {
            R.attr.button, R.attr.textInitial, R.attr.textPaused, R.attr.textRunning
    };
    /**
     * NewItemView constants 0 to 5 follow the array order, ending with imeActionLabel at 5.
     */
    public static final int NewItemView_compoundLeft = 0;
    public static final int NewItemView_compoundRight = 1;
    public static final int NewItemView_textNormal = 2;
    public static final int NewItemView_textEditHint = 3;
    public static final int NewItemView_textDisabled = 4;
    public static final int NewItemView_imeActionLabel = 5;
    public static final int[] NewItemView = {
            R.attr.compoundLeft, R.attr.compoundRight, R.attr.textNormal, R.attr.textEditHint, R.attr.textDisabled, R.attr.imeActionLabel
    };
    /**
     * SignInButton constants 0 to 2 line up with buttonSize, colorScheme and scopeUris.
     */
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
    public static final int[] SignInButton = {
            R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris
    };
    /**
     * Thirteen WaveformView constants, 0 to 12, one per entry of the array below.
     */
    public static final int WaveformView_waveformStrokeWidth = 0;
    public static final int WaveformView_waveformAxisStrokeWidth = 1;
    public static final int WaveformView_waveformColorNormal = 2;
    public static final int WaveformView_waveformColorSelected = 3;
    public static final int WaveformView_waveformAxisColor = 4;
    public static final int WaveformView_waveformAxisVisible = 5;
    public static final int WaveformView_waveformTagTextColor = 6;
    public static final int WaveformView_waveformTagTextSize = 7;
    public static final int WaveformView_waveformTagStrokeWidth = 8;
    public static final int WaveformView_waveformTagVerticalGap = 9;
    public static final int WaveformView_waveformPlayPosMarkerStrokeWidth = 10;
    public static final int WaveformView_waveformPlayPosMarkerStrokeColor = 11;
    public static final int WaveformView_waveformPlayPosMarkerShadeColor = 12;
    /**
     * WaveformView_waveformTagVerticalGap is 9, matching R.attr.waveformTagVerticalGap at index 9;
     * the three play-position marker attributes take 10 to 12.
     */
    public static final int[] WaveformView = {
            R.attr.waveformStrokeWidth, R.attr.waveformAxisStrokeWidth, R.attr.waveformColorNormal, R.attr.waveformColorSelected, R.attr.waveformAxisColor, R.attr.waveformAxisVisible,
            R.attr.waveformTagTextColor, R.attr.waveformTagTextSize, R.attr.waveformTagStrokeWidth, R.attr.waveformTagVerticalGap, R.attr.waveformPlayPosMarkerStrokeWidth,
            R.attr.waveformPlayPosMarkerStrokeColor, R.attr.waveformPlayPosMarkerShadeColor
    };
}
