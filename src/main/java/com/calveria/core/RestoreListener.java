package com.calveria.core;

/**
 * Event triggered when the restore request is over
 * 
 */
interface RestoreListener {
	/**
	 * Called when the restore is over
	 */
	public void onRestoreSuccess(RestoreResult result);

	/**
	 * Called when restore fails, with the error already mapped to an ErrorType.
	 */
	public void onRestoreError(ErrorType error);

}
