/*
 * An empty final class that declares no members.
 */
package com.ls.iris.view;

public final class EmptyMarker {
}
