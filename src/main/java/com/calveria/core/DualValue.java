package com.calveria.core;

/**
 * An object that can hold 2 strings but remember which of them is the primary
 * value and which is the secondary
 * 
 */
public final class DualValue {
	private String primaryValue;
	private String secondaryValue;

	/**
	 * Exactly one of the two fields is set; the other stays null. Null values are rejected.
	 */
	public DualValue(String value, boolean primary) {
		if (value == null) {
			throw new NullPointerException("value==null");
		}
		if (primary) {
			this.primaryValue = value;
		} else {
			this.secondaryValue = value;
		}
	}

}
