/*
 * Callback interface with a single moveRoot method, without arguments.
 */
package com.evsanor.pressreader.android.view;

public interface DrawerMoveRoot {
	void moveRoot();
}
