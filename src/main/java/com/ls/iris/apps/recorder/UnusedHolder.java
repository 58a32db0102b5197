/*
 * Declares an empty final class with no members.
 */
package com.ls.iris.apps.recorder;

public final class UnusedHolder {
}
