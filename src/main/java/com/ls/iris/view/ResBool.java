/*
 * A resource id for the default visibility of the waveform axis.
 */
package com.ls.iris.view;

public final class ResBool {
    public static final int default_waveform_axis_visible=2131230722;
}
