/*
 * Starts the whole GUI through LicserverGUI.main against a StandIn server. Five tests run in a
 * fixed order, and each builds on the state the previous one left: connected, then switched away
 * and back, a refused shutdown, a restart, and finally a shutdown that stops the server. The
 * remembered-address file in the home folder is deleted first, so the list only holds addresses
 * typed here. serverCombo and tabs are looked up once in start and shared.
 */
package com.pelvavel;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started as main starts it: connecting, the dashboard, remembered
 * addresses, restart and shutdown.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {

	static StandIn standIn;
	static JComboBox<?> serverCombo;
	static JTabbedPane tabs;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		Path home = Path.of(System.getProperty("user.home"));
		Files.createDirectories(home);
		Files.deleteIfExists(home.resolve(".licservergui-servers.json"));
		ServerStateMonitor.updateServerStatus();
		// Logging in with an empty password leaves the program logged out, so later protected
		// actions ask for the password.
		JLoginPane.getInstance().logIn("");
		LicserverGUI.main(new String[0]);
		serverCombo = Ui.find(LicserverGUI.getClientWindow(), RemoveButtonComboBox.class, c -> true);
		tabs = Ui.find(LicserverGUI.getClientWindow(), JTabbedPane.class, t -> true);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	static void typeUrl(String url) {
		SwingUtilities.invokeLater(() -> {
			JTextField editor = (JTextField) serverCombo.getEditor().getEditorComponent();
			// Setting the editor text and posting its action event acts like typing the address
			// and pressing Enter.
			editor.setText(url);
			editor.postActionEvent();
		});
	}

	@Test
	@Order(1)
	void connectingByTypingTheUrlEnablesTheTabsAndShowsTheServer() {
		assertFalse(tabs.isEnabled());
		typeUrl(standIn.url);
		Ui.waitFor(() -> tabs.isEnabled());
		// The dashboard has loaded once the server's port number appears among the labels.
		Ui.waitFor(() -> Ui.labels(tabs).contains(String.valueOf(standIn.port)));
		assertTrue(Ui.labels(tabs).containsAll(java.util.List.of("stand-in 1.0", "4", "5", "Enabled", "Disabled")));
		JList<?> ips = Ui.find(tabs, JList.class, l -> l.getModel().getSize() > 0);
		// The first entry of the address list must consist only of digits and dots.
		assertTrue(ips.getModel().getElementAt(0).toString().trim().matches("[0-9.]+"));
	}

	@Test
	@Order(2)
	void anUnreachableUrlDisablesTheTabsAndAddressesAreRememberedAndRemovable() throws Exception {
		// Port 1 on localhost is not expected to accept a connection, so connecting to it fails.
		String unreachable = "http://localhost:1/";
		typeUrl(unreachable);
		Ui.waitFor(() -> !tabs.isEnabled());
		// Both the working address and the failed one are saved to the file.
		assertTrue(new ServerAddressFileManager().load().getServers()
				.containsAll(java.util.List.of(new ServerAddress(standIn.url), new ServerAddress(unreachable))));

		// With the basic look and feel, the popup is the UI's first accessible child.
		BasicComboPopup popup = (BasicComboPopup) serverCombo.getUI().getAccessibleChild(serverCombo, 0);
		SwingUtilities.invokeAndWait(serverCombo::showPopup);
		JList<?> list = popup.getList();
		// The failed address is at row 1. The press and release near the right edge of that cell
		// hit the remove control drawn there.
		Rectangle cell = list.getCellBounds(1, 1);
		assertEquals(unreachable, list.getModel().getElementAt(1).toString());
		SwingUtilities.invokeAndWait(() -> {
			for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
				list.dispatchEvent(new java.awt.event.MouseEvent(list, id, System.currentTimeMillis(), 0,
						cell.x + cell.width - 4, cell.y + 4, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
		Ui.waitFor(() -> serverCombo.getItemCount() == 1);
		// The file must now hold only the working address.
		assertEquals(java.util.List.of(new ServerAddress(standIn.url)), new ServerAddressFileManager().load().getServers());

		// Selecting the remaining entry reconnects, so the later tests have enabled tabs.
		SwingUtilities.invokeAndWait(() -> serverCombo.setSelectedIndex(0));
		Ui.waitFor(() -> tabs.isEnabled());
	}

	@Test
	@Order(3)
	void shutdownWithAWrongPasswordLeavesTheServerRunning() throws Exception {
		Ui.click(Ui.button(tabs, "Shutdown"));
		assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("shut down"));
		Ui.password("wrong");
		// A wrong password is reported and no further dialog follows; the server keeps running and
		// still answers GetStatus.
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("wrong"));
		Ui.assertNoDialog();
		assertTrue(standIn.isRunning());
		assertNotNull(JsonRequest.get(JDashboard.Status.class, "GetStatus"));
	}

	@Test
	@Order(4)
	void restartStartsTheUptimeAgain() throws Exception {
		// Waiting just over 2 seconds makes uptime at least 2, so a value below 2 afterwards shows
		// the restart.
		Thread.sleep(2100);
		ServerStateMonitor.updateServerStatus();
		assertTrue(ServerStateMonitor.getServerStatus().uptime >= 2);
		Ui.click(Ui.button(tabs, "Restart"));
		Ui.password("secret");
		Ui.waitFor(() -> ServerStateMonitor.getServerStatus().uptime < 2);
		assertTrue(standIn.file("licserver.log").contains("License server restarted"));
	}

	@Test
	@Order(5)
	void shutdownWithThePasswordStopsTheServerAndDisablesTheTabs() {
		Ui.click(Ui.button(tabs, "Shutdown"));
		// Only the confirmation is answered: after the restart test's correct password, no
		// password prompt is expected.
		Ui.answer(JOptionPane.YES_OPTION);
		Ui.waitFor(() -> !standIn.isRunning());
		Ui.waitFor(() -> !tabs.isEnabled());
	}
}
