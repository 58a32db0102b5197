package com.calveria.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all data restored that way
 * 
 */
final class RestoreResult {
	/**
	 * Features restored
	 */
	protected List<Feature> primaryItems = new ArrayList<Feature>();

	/**
	 * Resouces restored
	 */
	protected List<Resource> secondaryItems = new ArrayList<Resource>();

}
