package com.pelvavel;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JFrame;

/**
 * The main window of the program.
 */
public class ClientWindow extends JFrame {

	public ClientWindow(LicserverClient client) {
		setTitle(ApplicationResourcesBundle.getText("window.title"));
		setIconImage(ImageLoader.load(getClass(), "xficon.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setContentPane(client);
		pack();
		// Null centres the window on the screen; it comes after pack() so the size is known.
		setLocationRelativeTo(null);
	}

	/**
	 * Opens the page in the browser; does nothing where no browser can be opened.
	 */
	public static void openWebsite(String url) {
		try {
			// Platforms without a desktop or browse support skip silently, and any failure, a
			// malformed URL included, is swallowed.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
		}
	}
}
