package com.pelvavel;

/**
 * Shuts the license server down; the client then sees it gone.
 */
public class ShutdownServer extends ServerAction {

	@Override
	public String getConfirmationMessage() {
		return ApplicationResourcesBundle.getText("tab.licenseServerControl.msg.confirmShutdown");
	}

	@Override
	public void run() {
		if (JLoginPane.getInstance().isLogIn()) {
			JsonRequest.get(Boolean.class, "ShutdownServer");
			// Polled at once so the client disables its tabs if the server is gone.
			ServerStateMonitor.updateServerStatus();
		}
	}
}
