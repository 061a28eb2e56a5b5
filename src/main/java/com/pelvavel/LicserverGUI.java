package com.pelvavel;

/**
 * Starts the program: the main window with its client, connected to the last used server.
 */
public class LicserverGUI {

	/**
	 * Set once in main; both getters return null before then.
	 */
	private static LicserverClient client;
	private static ClientWindow clientWindow;

	public static void main(String[] args) {
		client = new LicserverClient();
		clientWindow = new ClientWindow(client);
		// The window is shown before the first connection attempt starts.
		clientWindow.setVisible(true);
		client.tryToConnectToSelectedServer();
	}

	public static LicserverClient getClient() {
		return client;
	}

	public static ClientWindow getClientWindow() {
		return clientWindow;
	}
}
