/*
 * When logged in, asks the server to restart, then rereads its status and cleans the client.
 */
package com.pelvavel;

/**
 * Restarts the license server, then cleans and refreshes the dashboard.
 */
public class RestartServer extends ServerAction {

	@Override
	public String getConfirmationMessage() {
		return ApplicationResourcesBundle.getText("tab.licenseServerControl.msg.confirmRestart");
	}

	@Override
	public void run() {
		if (JLoginPane.getInstance().isLogIn()) {
			// The answer is ignored; the status check that follows shows the outcome.
			JsonRequest.get(Boolean.class, "RestartServer");
			ServerStateMonitor.updateServerStatus();
			if (LicserverGUI.getClient() != null)
				LicserverGUI.getClient().clean();
		}
	}
}
