/*
 * Receives content the dispatcher could not run, so it can be kept.
 */
package com.calveria.core.dispatch;

import com.calveria.core.Content;

public interface MessageSaver {
	public void save(Content un);
}
