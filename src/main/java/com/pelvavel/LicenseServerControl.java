/*
 * If a server action has a non-empty confirmation message, asks the user a Yes/No question first.
 * On Yes, or when there is no message, the action is handed to the login pane.
 */
package com.pelvavel;

import javax.swing.JOptionPane;

public class LicenseServerControl {

	public static void showConfirmationDialog(ServerAction srv_action) {
		if (srv_action.getConfirmationMessage() == null ||
			srv_action.getConfirmationMessage().isEmpty()	||
			JOptionPane
				.showConfirmDialog(
					null,
					srv_action.getConfirmationMessage(),
					ApplicationResourcesBundle
						.getText("tab.licenseServerControl.msg.confirmRestart.confirm"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

			JLoginPane.getInstance().login(srv_action);
		}
	}
}
