/*
 * The three states a dispatcher can be in; tasks run only while READY.
 */
package com.calveria.core.dispatch;

public enum DispatchState {
	OFF, READY, FINISHING
};
