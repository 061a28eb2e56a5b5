package com.pelvavel;

/**
 * Keeps the last status of the connected server; the client's tabs are enabled
 * while the server answers and disabled when it doesn't.
 */
public class ServerStateMonitor {

	private static JDashboard.Status serverStatus;

	public static void updateServerStatus() {
		JDashboard.Status status = JsonRequest.get(JDashboard.Status.class, "GetStatus");
		boolean changed;
		synchronized (ServerStateMonitor.class) {
			// Only a switch between answering and not answering counts as a change; a new status
			// from a live server does not.
			changed = (status == null) != (serverStatus == null);
			serverStatus = status;
		}
		LicserverClient client = LicserverGUI.getClient();
		// enabled before the caller refreshes the tabs: enabling restores the charts hidden while disabled
		if (changed && client != null)
			client.setEnabledPane(status != null);
	}

	public static synchronized JDashboard.Status getServerStatus() {
		return serverStatus;
	}
}
