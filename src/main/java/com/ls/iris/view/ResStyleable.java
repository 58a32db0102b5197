/*
 * Attribute ids and indexes for reading WaveformView styled attributes.
 */
package com.ls.iris.view;

public final class ResStyleable {
    /**
     * This array is passed to obtainStyledAttributes. Each WaveformView_ constant below is a
     * position in it, which the TypedArray getters take. The array order and the indexes must
     * change together.
     */
    public static final int[] WaveformView=new int[] { 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029, 2130772030 };
    public static final int WaveformView_waveformAxisColor=4;
    public static final int WaveformView_waveformAxisStrokeWidth=1;
    public static final int WaveformView_waveformAxisVisible=5;
    public static final int WaveformView_waveformColorNormal=2;
    public static final int WaveformView_waveformColorSelected=3;
    /**
     * Indexes 10 to 12 are read by ProgressLayer, and indexes 6 to 9 by TagLayer.
     */
    public static final int WaveformView_waveformPlayPosMarkerShadeColor=12;
    public static final int WaveformView_waveformPlayPosMarkerStrokeColor=11;
    public static final int WaveformView_waveformPlayPosMarkerStrokeWidth=10;
    public static final int WaveformView_waveformStrokeWidth=0;
    public static final int WaveformView_waveformTagStrokeWidth=8;
    public static final int WaveformView_waveformTagTextColor=6;
    public static final int WaveformView_waveformTagTextSize=7;
    public static final int WaveformView_waveformTagVerticalGap=9;
}
