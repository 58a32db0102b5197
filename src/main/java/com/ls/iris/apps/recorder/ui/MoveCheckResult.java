/*
 * Holds the result of a pre-move check: either a plain status, or FILE_EXISTS together with the
 * ids of the recordings whose names clash. The first constructor accepts any status except
 * FILE_EXISTS, and the second always produces FILE_EXISTS.
 */
package com.ls.iris.apps.recorder.ui;

import java.util.ArrayList;
import java.util.Collection;

final class MoveCheckResult {
	final MoveStatus status;
	Collection<Long> existingFileIds;
	String existingFileName;

	MoveCheckResult(MoveStatus status) {
		if (status == MoveStatus.FILE_EXISTS) {
			throw new IllegalArgumentException();
		} else {
			this.status = status;
		}
	}

	/**
	 * One clash must carry its file name and several must carry none; for example, ids [5] need a
	 * name, while ids [5, 8] need null.
	 */
	MoveCheckResult(ArrayList<Long> array, String existsName) {
		if (array.isEmpty()) {
			throw new IllegalArgumentException("existingFileIds can't be empty");
		} else if (array.size() == 1 && existsName == null) {
			throw new IllegalArgumentException("existingFileName must not be null if existingFileIds contains 1 element");
		} else if (array.size() > 1 && existsName != null) {
			throw new IllegalArgumentException("existingFileName must be null if existingFileIds contains more that 1 element");
		} else {
			status = MoveStatus.FILE_EXISTS;
			existingFileIds = array;
			existingFileName = existsName;
		}
	}
}
