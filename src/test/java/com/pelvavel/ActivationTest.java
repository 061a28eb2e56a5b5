/*
 * Drives the activation-key table of License Management against a StandIn server that start
 * connects once for the whole class. start builds the panel on the Swing thread, refreshes it and
 * waits for the single key the server begins with. The tests read rows through row and status, and
 * ask the server for its keys directly through serverKeys. They press the icons of the Action
 * column through pressActionIcon. The panel, the table and the server are shared static state, so
 * keys stored by one test stay on the server for the others.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.pelvavel.lac.LacEnduserLocator;

import static com.pelvavel.StatisticsTest.onSwing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Activation keys in License Management, sent to the activation service's stand-in, which refuses them.
 */
class ActivationTest {

	static final String KEY = "KEY12-ABCDE-FGHIJ-KLMNO";
	static StandIn standIn;
	static JLicenseManagement management;
	static JLicenseManagementTable keys;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		SwingUtilities.invokeAndWait(() -> LicserverClient.connectToLicenseServer(standIn.url));
		management = onSwing(JLicenseManagement::new);
		keys = Ui.find(management, JLicenseManagementTable.class, t -> true);
		SwingUtilities.invokeAndWait(management::refresh);
		// Waiting for exactly one row fixes a known start, so that later counts such as 2 after
		// adding KEY mean something.
		Ui.waitFor(() -> keys.getRowCount() == 1);
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	static int row(String key) {
		for (int row = 0; row < keys.getRowCount(); row++)
			if (key.equals(keys.getValueAt(row, 0)))
				return row;
		// -1 marks a key that is not in the table; status turns that into null.
		return -1;
	}

	static String status(String key) {
		// row is evaluated twice, and each call scans the table as it is at that moment.
		return row(key) < 0 ? null : (String) keys.getValueAt(row(key), 1);
	}

	static String serverKeys() {
		// Gson turns the server's untyped answer back into JSON text, so a test can search it for
		// a key without knowing its structure.
		return new Gson().toJson(JsonRequest.get(Object.class, "GetActivationKeys"));
	}

	static void pressActionIcon(String key, int icon) throws Exception {
		Container actions = (Container) onSwing(() -> {
			// Starting an edit on the Action cell makes the table install its editor, a container
			// of icons. The tests use index 0 to reactivate a key and index 1 to remove it.
			keys.editCellAt(row(key), keys.getColumnModel().getColumnIndex("Action"));
			return keys.getEditorComponent();
		});
		Component label = actions.getComponent(icon);
		// invokeLater rather than invokeAndWait: the press can open a modal dialog that would
		// block the caller until Ui.answer closes it.
		SwingUtilities.invokeLater(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	void addedKeysAreValidatedThenSentAndShowTheRefusalAfterRefresh() throws Exception {
		JTextField keyField = Ui.find(management, JTextField.class, t -> true);
		// Each pair holds an input and a fragment of the validation label it must produce: an
		// empty key, a key that is too short, and a key of full length with a character that is
		// not allowed.
		for (List<String> invalid : List.of(List.of("", "must not be empty"), List.of("ABCDE-12345", "23 characters"),
				List.of("ABCDE-12345-ABCDE-1234!", "XXXXX-XXXXX"))) {
			SwingUtilities.invokeAndWait(() -> keyField.setText(invalid.get(0)));
			Ui.click(Ui.button(management, "Add Key"));
			assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("not valid"));
			assertTrue(Ui.labels(management).stream().anyMatch(text -> text.contains(invalid.get(1))), invalid.get(1));
		}
		// None of the rejected inputs may have reached the table.
		assertEquals(-1, row(KEY));

		SwingUtilities.invokeAndWait(() -> keyField.setText(KEY));
		Ui.click(Ui.button(management, "Add Key"));
		// Activation finishes later than the click, so the test polls until the refusal shows up
		// in the status column.
		Ui.waitFor(() -> status(KEY) != null && status(KEY).startsWith("Error 4"));
		assertEquals("Error 4, message: The activation service refused the activation key " + KEY, status(KEY));
		// The server keeps the key even though activation was refused.
		assertTrue(serverKeys().contains(KEY));

		Ui.click(Ui.button(management, "Refresh"));
		Thread.sleep(500);
		// Two rows: the key the server started with, plus KEY.
		Ui.waitFor(() -> keys.getRowCount() == 2);
		assertTrue(status(KEY).startsWith("Error 4"));
	}

	@Test
	void reactivatingAKeySendsItAgainAndShowsTheRefusal() throws Exception {
		String key = "REACT-ABCDE-FGHIJ-KLMNO";
		// Stores the key directly with status "0", so it appears as not activated without passing
		// through Add Key.
		LicenseManagementUtils.setActivationKey(key, "0");
		SwingUtilities.invokeAndWait(keys::updateTable);
		Ui.waitFor(() -> "Not activated".equals(status(key)));

		pressActionIcon(key, 0);
		Ui.waitFor(() -> status(key).startsWith("Error 4"));
		assertTrue(status(key).endsWith(key));
	}

	@Test
	void removingAKeyAfterConfirmationDropsItFromTheTableAndTheServer() throws Exception {
		String key = "AAAAA-BBBBB-CCCCC-DDDDD";
		assertEquals("Activated", status(key));
		pressActionIcon(key, 1);
		assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("remove this activation key"));
		Ui.waitFor(() -> row(key) < 0);
		assertFalse(serverKeys().contains(key));
	}

	@Test
	void withoutTheActivationServiceTheKeyReportsItCannotBeReached() {
		// clearProperty returns the earlier value, and finally puts it back so later tests can
		// still reach the service. Without the property, the locator's port getter throws, and
		// activateKey is expected to return false and set this status.
		String endpoint = System.clearProperty(LacEnduserLocator.ENDPOINT_PROPERTY);
		try {
			LicenseManagementUtils.ActivationKey key = new LicenseManagementUtils.ActivationKey();
			key.activationKey = "NONET-ABCDE-FGHIJ-KLMNO";
			assertFalse(LicenseManagementUtils.activateKey(key));
			assertEquals("The activation service can't be reached", key.activationStatus);
		} finally {
			System.setProperty(LacEnduserLocator.ENDPOINT_PROPERTY, endpoint);
		}
	}
}
