/*
 * Exercises the Configuration tabs behind the password, the configuration file editor,
 * pay-per-use, license files and the log viewer against a StandIn server. start connects the
 * client once, and logIn runs before every test, so each test begins logged in. A test builds a
 * panel on the Swing thread with onSwing and triggers its refresh. It then checks both what the
 * panel shows and what the server wrote into its working folder, read through readConfig and
 * readLog. Dialogs the panels open are answered through Ui.answer, Ui.password and Ui.choose.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.pelvavel.StatisticsTest.onSwing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Configuration tab behind the password and the Log File tab against the stand-in.
 */
class ConfigurationTest {

	static StandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		SwingUtilities.invokeAndWait(() -> LicserverClient.connectToLicenseServer(standIn.url));
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@BeforeEach
	void logIn() {
		// The server accepts "secret"; tests that need the logged-out state call logIn with an
		// empty password themselves.
		assertTrue(JLoginPane.getInstance().logIn("secret"));
	}

	static JTextField field(java.awt.Container root, String label) {
		// Finds the label with exactly this text and follows its labelFor link, so this only works
		// for fields registered with setLabelFor. The cast fails if the linked component is not a
		// text field.
		return (JTextField) Ui.find(root, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
	}

	static void set(JTextField field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	@Test
	void configurationAsksForThePasswordAndShowsTheWarningWhenRefusedOrCancelled() throws Exception {
		// The result is ignored; the test only needs the rejected login, so that refreshing the
		// panel asks for the password.
		JLoginPane.getInstance().logIn("");
		JConfigurationPanel panel = onSwing(JConfigurationPanel::new);
		JTabbedPane tabs = Ui.find(panel, JTabbedPane.class, t -> true);
		JLabel warning = Ui.find(panel, JLabel.class, l -> l.getText().startsWith("You must log in"));

		// invokeLater, because refresh opens a modal password prompt that Ui.password then fills
		// in on this thread.
		SwingUtilities.invokeLater(panel::refresh);
		Ui.password("wrong");
		// A wrong password brings up a further message dialog, which must be dismissed before the
		// state is checked.
		Ui.answer(JOptionPane.OK_OPTION);
		Ui.waitFor(() -> warning.isVisible() && !tabs.isVisible());

		SwingUtilities.invokeLater(panel::refresh);
		// Cancelling the prompt must close it without any follow-up dialog and must leave the tabs
		// hidden.
		Ui.answer(JOptionPane.CANCEL_OPTION);
		Ui.assertNoDialog();
		assertTrue(warning.isVisible() && !tabs.isVisible());

		SwingUtilities.invokeLater(panel::refresh);
		Ui.password("secret");
		Ui.waitFor(() -> tabs.isVisible() && !warning.isVisible());
	}

	@Test
	void configFileShowsHighlightedAndSavesCancelsAndRefreshes() throws Exception {
		JConfigFile configFile = onSwing(JConfigFile::new);
		JTextPane text = Ui.find(configFile, JTextPane.class, t -> true);
		SwingUtilities.invokeAndWait(configFile::refresh);
		// The pane must hold the server's file exactly, character for character.
		Ui.waitFor(() -> text.getText().equals(readConfig()));

		// TCP_LISTEN_PORT is 15 characters long, and the line reads "TCP_LISTEN_PORT = 6200". The
		// keyword's offset is therefore styled bold blue, while offset plus 20 falls on the "0"
		// inside the value, which must not be bold.
		int keyword = text.getText().indexOf("TCP_LISTEN_PORT");
		AttributeSet keywordStyle = text.getStyledDocument().getCharacterElement(keyword).getAttributes();
		assertTrue(StyleConstants.isBold(keywordStyle));
		assertEquals(Color.blue, StyleConstants.getForeground(keywordStyle));
		AttributeSet valueStyle = text.getStyledDocument().getCharacterElement(keyword + 20).getAttributes();
		assertFalse(StyleConstants.isBold(valueStyle));
		// The very first character of the file is expected in a darker green.
		assertEquals(Color.green.darker(), StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(0).getAttributes()));

		String edited = text.getText().replace("MIN_USER_REMOVE_TIME = 60", "MIN_USER_REMOVE_TIME = 90");
		SwingUtilities.invokeAndWait(() -> text.setText(edited));
		// Stopping the server process makes Save wait for a reply. The latch task queued
		// afterwards must still run within 2 seconds, which shows that the save does not block the
		// Swing thread.
		standIn.pause(true);
		Ui.click(Ui.button(configFile, "Save"));
		// The half second gives the click time to start the save before the latch task is queued
		// behind it.
		Thread.sleep(500);
		CountDownLatch answered = new CountDownLatch(1);
		SwingUtilities.invokeLater(answered::countDown);
		boolean responsive = answered.await(2, TimeUnit.SECONDS);
		// The server is resumed before any assertion, so a failure does not leave it stopped for
		// the later tests.
		standIn.pause(false);
		assertTrue(responsive, "the window froze while the server saved");
		// After saving, a dialog mentions restarting; NO declines it, and the file must now hold
		// the edited text.
		assertTrue(Ui.answer(JOptionPane.NO_OPTION).contains("restarted"));
		assertEquals(edited, readConfig());

		SwingUtilities.invokeAndWait(() -> text.setText("not saved"));
		// Cancel must throw away the unsaved text and show the last saved version again.
		Ui.click(Ui.button(configFile, "Cancel"));
		Ui.waitFor(() -> text.getText().equals(edited));

		// Writing straight into the server's working folder changes the file behind the panel's
		// back; Refresh must pick up the added line.
		Files.writeString(standIn.workdir.resolve("lmx-serv.cfg"), edited + "FAST_QUEUE = 1\n");
		Ui.click(Ui.button(configFile, "Refresh"));
		Ui.waitFor(() -> text.getText().endsWith("FAST_QUEUE = 1\n"));
	}

	String readConfig() {
		try {
			// An IOException becomes an AssertionError, so the method can be used inside waitFor
			// lambdas, which cannot throw checked exceptions.
			return standIn.file("lmx-serv.cfg");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void payPerUseReadsValidatesSavesAndDownloadsTheDatabase() throws Exception {
		JPayPerUse payPerUse = onSwing(JPayPerUse::new);
		// The order of the text fields matters: the first is the write interval, the second the
		// database name.
		JTextField interval = Ui.findAll(payPerUse, JTextField.class).get(0);
		JTextField database = Ui.findAll(payPerUse, JTextField.class).get(1);
		SwingUtilities.invokeAndWait(payPerUse::refresh);
		// refresh fills the fields asynchronously, so the test waits on the database name and only
		// then checks the interval.
		Ui.waitFor(() -> database.getText().equals("usage.db"));
		assertEquals("600", interval.getText());
		assertTrue(Ui.find(payPerUse, JCheckBox.class, c -> c.getText().startsWith("Enable")).isSelected());

		// on another file system than the temporary files
		File downloaded = Files.createTempDirectory(Path.of("/dev/shm"), "ppu").resolve("usage.db").toFile();
		Ui.click(Ui.button(payPerUse, "Download"));
		Ui.choose(downloaded);
		Ui.waitFor(downloaded::exists);
		// Files.mismatch returns -1 only when both files have identical content.
		assertEquals(Files.mismatch(downloaded.toPath(), standIn.workdir.resolve("usage.db")), -1L);
		Ui.click(Ui.button(payPerUse, "Download"));
		// The path lies inside a regular file and cannot be created, so the save must report an
		// error.
		Ui.choose(new File(downloaded, "usage.db"));
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not be saved"));

		set(database, "");
		// An empty database name is rejected.
		Ui.click(Ui.button(payPerUse, "Save"));
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("not valid"));
		set(database, "ppu.db");
		set(interval, "0");
		Ui.click(Ui.button(payPerUse, "Save"));
		// An interval of 0 is rejected as well.
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("not valid"));
		// Neither rejected save may touch the file, which still names usage.db.
		assertTrue(readConfig().contains("USAGE_DATABASE = usage.db"));

		set(interval, "300");
		SwingUtilities.invokeAndWait(() -> {
			Ui.find(payPerUse, JComboBox.class, c -> true).setSelectedItem("Extended");
			// The second checkbox is anonymization; the first is the Enable box checked above.
			Ui.findAll(payPerUse, JCheckBox.class).get(1).setSelected(true);
		});
		Ui.click(Ui.button(payPerUse, "Save"));
		Ui.answer(JOptionPane.NO_OPTION);
		// The keys are written in this order, and the combo item Extended is saved in upper case
		// as EXTENDED.
		assertTrue(readConfig().contains("USAGE_DATABASE = ppu.db\nUSAGE_LEVEL = EXTENDED\nUSAGE_WRITE_INTERVAL = 300\n"));
		assertTrue(readConfig().contains("USAGE_ANONYMIZATION = TRUE"));
		JCheckBox anonymization = Ui.findAll(payPerUse, JCheckBox.class).get(1);
		// Unticking the box only in the panel and then refreshing must bring the tick back from
		// the server, which shows that refresh rereads the saved value.
		SwingUtilities.invokeAndWait(() -> anonymization.setSelected(false));
		SwingUtilities.invokeAndWait(payPerUse::refresh);
		Ui.waitFor(anonymization::isSelected);
	}

	@Test
	void halLoggingAndMiscReadAndSaveTheirSettings() throws Exception {
		// Each tab is paired with a field label, a new value and text the configuration must
		// contain after saving. The empty value on the Misc tab clears the minimum user remove
		// time, which is checked after the loop.
		Map<JSettingsTab, String[]> changes = Map.of(
				onSwing(JHalTab::new), new String[] { "HAL server 1:", "6200@hal1", "HAL_SERVER1 = 6200@hal1" },
				onSwing(JLogConfig::new), new String[] { "Excluded from the log:", "CHECKIN", "LOG_EXCLUDE = CHECKIN" },
				onSwing(JMiscTab::new), new String[] { "Minimum user remove time:", "", "TCP_LISTEN_PORT = 6200\nLICENSE" });
		for (Map.Entry<JSettingsTab, String[]> change : changes.entrySet()) {
			JSettingsTab tab = change.getKey();
			String[] setting = change.getValue();
			// HAL_SERVER3 is written straight to the server before every refresh, so the HAL tab
			// later has to show a value it did not save itself.
			JsonRequest.get(Boolean.class, "SaveSettings", "message={\"HAL_SERVER3\":[\"6200@hal3\"]}");
			SwingUtilities.invokeAndWait(tab::refresh);
			// Refresh has arrived once at least one text field is no longer empty.
			Ui.waitFor(() -> Ui.findAll(tab, JTextField.class).stream().anyMatch(f -> !f.getText().isEmpty()));
			set(field(tab, setting[0]), setting[1]);
			Ui.click(Ui.button(tab, "Save"));
			Ui.answer(JOptionPane.NO_OPTION);
			// The file content is passed as the failure message, so a mismatch shows the whole
			// configuration.
			assertTrue(readConfig().contains(setting[2]), readConfig());
		}
		// Emptying the field removes the key from the file entirely.
		assertFalse(readConfig().contains("MIN_USER_REMOVE_TIME"));
		assertEquals("6200@hal3", field(changes.keySet().stream().filter(t -> t instanceof JHalTab).findFirst().get(),
				"HAL server 3:").getText());
		// Saving from these tabs must keep unrelated keys such as LOG_FILE.
		assertTrue(readConfig().contains("LOG_FILE = licserver.log"));

		JConfigFile configFile = onSwing(JConfigFile::new);
		SwingUtilities.invokeAndWait(configFile::refresh);
		JTextPane text = Ui.find(configFile, JTextPane.class, t -> true);
		// The editor tab, loaded afresh, must show the settings saved by the HAL and log tabs.
		Ui.waitFor(() -> text.getText().contains("HAL_SERVER1 = 6200@hal1") && text.getText().contains("LOG_EXCLUDE = CHECKIN"));
	}

	@Test
	void licenseFilesAreUploadedListedAndRemoved() throws Exception {
		JLicenseManagement management = onSwing(JLicenseManagement::new);
		JLicenseFilesTable files = Ui.find(management, JLicenseFilesTable.class, t -> true);
		SwingUtilities.invokeAndWait(management::refresh);
		// The server starts with three license files, and site.lic under licenses comes first.
		Ui.waitFor(() -> files.getRowCount() == 3);
		assertEquals("licenses/site.lic", files.getValueAt(0, 0));

		Path upload = Files.createTempDirectory("lic").resolve("new.lic");
		Files.writeString(upload, "FEATURE new\n{\n  COUNT = 1\n}");
		Ui.click(Ui.button(management, "Upload License File"));
		Ui.choose(upload.toFile());
		// NO answers the restart question that follows the upload.
		Ui.answer(JOptionPane.NO_OPTION);
		Ui.waitFor(() -> files.getRowCount() == 4);
		// The upload lands in the licenses folder with its content unchanged.
		assertEquals(Files.readString(upload), standIn.file("licenses/new.lic"));
		Ui.click(Ui.button(management, "Upload License File"));
		Ui.choose(Files.createFile(upload.resolveSibling("empty.lic")).toFile());
		// An empty file is refused with a read error, and the table keeps four rows.
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not be read"));
		// Among the four rows, the uploaded new.lic appears at index 2.
		int row = 2;
		assertEquals("new.lic", files.getValueAt(row, 0));

		// The remove icon is pressed through StatisticsTest.pressRemoveIcon; two dialogs follow, a
		// confirmation and then the restart question.
		StatisticsTest.pressRemoveIcon(files, row, files.getColumnModel().getColumnIndex("Action"));
		assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("remove this license file"));
		Ui.answer(JOptionPane.NO_OPTION);
		Ui.waitFor(() -> files.getRowCount() == 3);
		// Removing the row also deletes the file from the server's folder.
		assertFalse(Files.exists(standIn.workdir.resolve("licenses/new.lic")));

		// The file at row 1 is listed in the configuration, so removing it must also drop it from
		// the file.
		StatisticsTest.pressRemoveIcon(files, 1, files.getColumnModel().getColumnIndex("Action"));
		Ui.answer(JOptionPane.YES_OPTION);
		Ui.answer(JOptionPane.NO_OPTION);
		Ui.waitFor(() -> files.getRowCount() == 2);
		assertFalse(readConfig().contains("licenses/extra.lic"));
	}

	@Test
	void logShowsFiltersSearchesDownloadsAndReportsAMissingLogFile() throws Exception {
		// A failed login and an unknown command add entries to the server log, which the filters
		// and searches below rely on.
		assertEquals(Boolean.FALSE, JsonRequest.get(Boolean.class, "Login", "password=nope"));
		JsonRequest.get(Object.class, "NoSuchCommand");
		JLogViewer viewer = onSwing(JLogViewer::new);
		JTextArea log = Ui.find(viewer, JTextArea.class, t -> true);
		AbstractButton download = Ui.find(viewer, AbstractButton.class, b -> b.getText().startsWith("Download"));
		// Records whether the download button's text property changes outside the Swing thread; it
		// is checked at the end of the test.
		AtomicBoolean offSwing = Ui.changedOffSwing(download, "text");
		SwingUtilities.invokeAndWait(viewer::refresh);
		Ui.waitFor(() -> log.getText().contains("ERROR: Unknown command NoSuchCommand"));
		assertEquals(readLog(), log.getText());

		SwingUtilities.invokeAndWait(() -> Ui.button(viewer, "Warnings").doClick());
		// With the Warnings filter on, exactly two lines remain, each containing WARNING.
		assertEquals(2, log.getText().split("\n").length);
		assertTrue(log.getText().lines().allMatch(line -> line.contains("WARNING")));
		SwingUtilities.invokeAndWait(() -> Ui.button(viewer, "Errors").doClick());
		// The Errors filter shows the failed solver checkout as its first line.
		assertTrue(log.getText().startsWith("[2026-12-01 09:30:02] ERROR: Checkout of solver"));
		SwingUtilities.invokeAndWait(() -> Ui.button(viewer, "All").doClick());

		JTextField search = Ui.find(viewer, JTextField.class, t -> true);
		AbstractButton next = Ui.button(viewer, "Next >");
		AbstractButton previous = Ui.button(viewer, "< Previous");
		SwingUtilities.invokeAndWait(() -> {
			search.setText("checkout");
			// The key event after setText lets the search field react as if the last letter had
			// been typed.
			key(search, KeyEvent.VK_T);
		});
		// Hits are found on the lowercased text, matching the case-insensitive search: the first
		// and the second "checkout".
		int first = log.getText().toLowerCase().indexOf("checkout");
		int second = log.getText().toLowerCase().indexOf("checkout", first + 1);
		SwingUtilities.invokeAndWait(next::doClick);
		assertEquals(first, log.getSelectionStart());
		SwingUtilities.invokeAndWait(next::doClick);
		assertEquals(second, log.getSelectionStart());
		Ui.click(previous);
		Ui.waitFor(() -> log.getSelectionStart() == first);

		// Enter goes on from hit to hit, and stays on the last one
		SwingUtilities.invokeAndWait(() -> {
			search.setText("license");
			key(search, KeyEvent.VK_E);
			for (int i = 0; i < 3; i++)
				key(search, KeyEvent.VK_ENTER);
		});
		String text = log.getText().toLowerCase();
		// The nested indexOf calls find the start of the third "license", where three Enters must
		// land.
		assertEquals(text.indexOf("license", text.indexOf("license", text.indexOf("license") + 1) + 1),
				log.getSelectionStart());
		SwingUtilities.invokeAndWait(() -> {
			search.setText("solver");
			key(search, KeyEvent.VK_R);
			key(search, KeyEvent.VK_ENTER);
			key(search, KeyEvent.VK_ENTER);
		});
		// Two Enters leave the selection on the single "solver" hit.
		assertEquals(text.indexOf("solver"), log.getSelectionStart());
		// lines that arrive add no hit twice
		JsonRequest.get(Object.class, "NoSuchCommand");
		// Calling update with the scheduler as source makes the viewer fetch the log now rather
		// than at the next poll.
		SwingUtilities.invokeAndWait(() -> viewer.update(UpdateScheduler.getInstance(), null));
		Ui.waitFor(() -> log.getText().equals(readLog()));
		// The new lines contain no "solver", so there is still no next hit and Next stays
		// disabled.
		assertFalse(next.isEnabled());

		// with a filter on, the lines that arrive are kept once each
		SwingUtilities.invokeAndWait(() -> Ui.button(viewer, "Warnings").doClick());
		JsonRequest.get(Object.class, "NoSuchCommand");
		// The unknown command just sent adds an error line, which the Warnings filter keeps out of
		// this count.
		long warnings = log.getText().lines().count();
		// Each failed login adds one warning. After each update the filtered view must grow by
		// exactly one line, from warnings plus 1 to warnings plus 2.
		for (long expected = warnings + 1; expected <= warnings + 2; expected++) {
			JsonRequest.get(Boolean.class, "Login", "password=nope");
			SwingUtilities.invokeAndWait(() -> viewer.update(UpdateScheduler.getInstance(), null));
			// The loop counter is copied into an effectively final local so the lambda can read
			// it.
			long lines = expected;
			Ui.waitFor(() -> log.getText().lines().count() == lines);
		}
		SwingUtilities.invokeAndWait(() -> Ui.button(viewer, "All").doClick());
		// Switching back to All must show the whole file again, with no line lost or repeated.
		assertEquals(readLog(), log.getText());

		File downloaded = Files.createTempDirectory("log").resolve("server.log").toFile();
		// invokeLater, because the download opens a modal file chooser that Ui.choose answers.
		SwingUtilities.invokeLater(download::doClick);
		Ui.choose(downloaded);
		assertEquals(readLog(), Files.readString(downloaded.toPath()));
		SwingUtilities.invokeLater(download::doClick);
		Ui.choose(new File(downloaded, "server.log"));
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not be saved"));

		// after a rotation the log shows what follows its marker, also where the new lines begin with it
		for (int i = 1; i <= 2; i++) {
			// In round 1 only the marker and one line are appended. Round 2 first appends an older
			// line, so the marker is not at the start of the new lines. In both rounds the view
			// must equal just the marker and what follows it.
			String rotated = "[2026-12-11 10:00:01] Log file was rotated and saved to old" + i
					+ ".log\n[2026-12-11 10:00:02] after\n";
			Files.writeString(standIn.workdir.resolve("licserver.log"),
					(i == 1 ? "" : "[2026-12-11 10:00:00] before\n") + rotated, StandardOpenOption.APPEND);
			SwingUtilities.invokeAndWait(() -> viewer.update(UpdateScheduler.getInstance(), null));
			Ui.waitFor(() -> log.getText().equals(rotated));
		}
		assertFalse(offSwing.get(), "the log changed off the Swing thread");

		// Saving an empty LOG_FILE list leaves the server with no log file, so refresh must show
		// the no-file message in red.
		JsonRequest.get(Boolean.class, "SaveSettings", "message={\"LOG_FILE\":[]}");
		SwingUtilities.invokeAndWait(viewer::refresh);
		Ui.waitFor(() -> log.getText().equals(ApplicationResourcesBundle.getText("tab.logViewer.msg.noFile")));
		assertEquals(Color.RED, log.getForeground());
	}

	/** Presses and releases the key in the field, which has the focus. */
	static void key(JTextField field, int code) {
		// redispatchEvent delivers each event to the field's own listeners, sending the press
		// first and then the release.
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(field,
					new KeyEvent(field, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	String readLog() {
		try {
			// IOException becomes an AssertionError, so waitFor lambdas can call this.
			return standIn.file("licserver.log");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
