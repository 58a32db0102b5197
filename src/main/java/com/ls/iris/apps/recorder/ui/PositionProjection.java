/*
 * Projection holding just the position column.
 */
package com.ls.iris.apps.recorder.ui;

interface PositionProjection {
    String[] POSITION_PROJECTION = {
        "position",
    };

}
