/*
 * Resource ids for the default waveform dimensions. The layers read them when the matching styled
 * attribute is not set.
 */
package com.ls.iris.view;

public final class ResDimen {
    public static final int default_waveform_axis_stroke_width=2131361825;
    public static final int default_waveform_play_pos_marker_stroke_width=2131361826;
    public static final int default_waveform_stroke_width=2131361827;
    public static final int default_waveform_tag_stroke_width=2131361828;
    public static final int default_waveform_tag_textsize=2131361829;
    public static final int default_waveform_tag_vertical_gap=2131361830;
}
