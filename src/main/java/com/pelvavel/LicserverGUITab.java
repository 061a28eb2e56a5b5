package com.pelvavel;

import java.util.Observer;

/**
 * A tab of the program: refreshed when shown and told of each tick of the UpdateScheduler.
 */
public interface LicserverGUITab extends Observer {

	/**
	 * Reloads the tab's data from the connected server.
	 */
	void refresh();
}
