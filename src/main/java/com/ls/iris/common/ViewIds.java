/*
 * Holds one int constant, view_webview, used as a view identifier.
 */
package com.ls.iris.common;

public final class ViewIds {

    public static final int view_webview = 2130903105;

}
