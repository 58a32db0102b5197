/*
 * Outcomes of the pre-move storage check in MoveFilesTask.
 */
package com.ls.iris.apps.recorder.ui;

enum MoveStatus {
	OK, ERROR, NO_SPACE, FILE_EXISTS,
}
