/*
 * Empty marker interface with no members, implemented by AutoGainFilter.
 */
package com.ls.iris.engines.soundprocessing.filter;

public interface FilterMarker {
}
