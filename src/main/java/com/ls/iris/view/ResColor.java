/*
 * Resource ids for default waveform colors. The layers use them as fallbacks when a styled
 * attribute is absent.
 */
package com.ls.iris.view;

public final class ResColor {
    public static final int default_waveform_axis_color=2131558421;
    public static final int default_waveform_color_normal=2131558422;
    public static final int default_waveform_color_selected=2131558423;
    public static final int default_waveform_tag_text_color=2131558424;
    public static final int waveform_play_pos_marker_shade_color=2131558432;
    public static final int waveform_play_pos_marker_stroke_color=2131558433;
}
