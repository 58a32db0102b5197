/*
 * Empty final class; it declares no members.
 */
package com.ls.iris.apps.recorder.utils;

public final class Constants {
}
