/*
 * A drawable resource id used by the waveform views.
 */
package com.ls.iris.view;

public final class ResDrawable {
    public static final int sound_diagram_no_sound=2130837669;
}
