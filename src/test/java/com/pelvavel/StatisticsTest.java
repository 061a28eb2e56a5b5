/*
 * Checks the Dashboard charts, the Host IDs tab and the feature, user and reservation tables
 * against a StandIn server that start connects once for the class. Panels are built on the Swing
 * thread through onSwing, which ActivationTest and ConfigurationTest also import. Table cells are
 * read through cell, which runs the table's renderer the way painting would. pressRemoveIcon, also
 * used by ConfigurationTest, presses the editor of an Action cell.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Dashboard's charts, the Host IDs tab and the License Usage tab against the stand-in.
 */
class StatisticsTest {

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

	/**
	 * Runs the factory on the event thread and waits for it. The one-element array carries the
	 * result out of the lambda, whose captured variables must be effectively final.
	 */
	static <T> T onSwing(java.util.concurrent.Callable<T> create) throws Exception {
		Object[] made = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				made[0] = create.call();
			} catch (Exception e) {
				// A checked exception is wrapped, and invokeAndWait reports it to the caller as an
				// InvocationTargetException.
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T result = (T) made[0];
		return result;
	}

	static TimeSeries series(JFreeChart chart, int dataset, String name) {
		// The cast assumes the plot's dataset at this index is a TimeSeriesCollection; the series
		// is then looked up by its name.
		TimeSeriesCollection collection = (TimeSeriesCollection) chart.getXYPlot().getDataset(dataset);
		return collection.getSeries(name);
	}

	@Test
	void usageChartDrawsEachFeatureAndRefreshFetchesItAgain() throws Exception {
		JDashboard dashboard = onSwing(JDashboard::new);
		JLicUsageChart usage = Ui.find(dashboard, JLicUsageChart.class, c -> true);
		ChartPanel chartPanel = Ui.find(usage, ChartPanel.class, c -> true);
		JComboBox<?> features = Ui.find(usage, JComboBox.class, c -> true);
		// Each item shows feature, version and license count in parentheses, and the first is
		// selected before any refresh.
		assertEquals("cad v2.0 (10)", features.getItemAt(0));
		// Records whether the combo's enabled property changes off the Swing thread; checked at
		// the end.
		AtomicBoolean offSwing = Ui.changedOffSwing(features, "enabled");

		SwingUtilities.invokeAndWait(dashboard::refresh);
		// The combo is disabled while data loads, so being enabled again plus six points in the
		// Used series means the refresh has finished.
		Ui.waitFor(() -> features.isEnabled() && chartPanel.getChart().getTitle().getText().equals("License Usage")
				&& series(chartPanel.getChart(), 0, "Used").getItemCount() >= 6);
		assertEquals(6, series(chartPanel.getChart(), 0, "Used").getMaxY());
		assertEquals(2, series(chartPanel.getChart(), 0, "Denials").getMaxY());

		JFreeChart cadChart = chartPanel.getChart();
		SwingUtilities.invokeAndWait(() -> features.setSelectedItem("solver v1.0 (2)"));
		// Selecting another feature builds a new chart object, so comparing references detects the
		// rebuild.
		Ui.waitFor(() -> features.isEnabled() && chartPanel.getChart() != cadChart
				&& series(chartPanel.getChart(), 0, "Denials").getItemCount() >= 4);
		assertEquals(3, series(chartPanel.getChart(), 0, "Denials").getMaxY());

		JFreeChart solverChart = chartPanel.getChart();
		Ui.click(Ui.button(dashboard, "Refresh"));
		Ui.waitFor(() -> features.isEnabled() && chartPanel.getChart() != solverChart
				&& series(chartPanel.getChart(), 0, "Used").getItemCount() >= 4);
		// The selected feature must survive a Refresh.
		assertEquals("solver v1.0 (2)", features.getSelectedItem());
		assertFalse(offSwing.get(), "the chart's controls changed off the Swing thread");
	}

	@Test
	void networkChartGrowsWithTheServersTrafficAsItPolls() throws Exception {
		// clear empties the stored samples, so the sample count below starts from what this test
		// reloads.
		JNetworkStatisticsChart.clear();
		JNetworkStatisticsChart network = onSwing(JNetworkStatisticsChart::new);
		ChartPanel chartPanel = Ui.find(network, ChartPanel.class, c -> true);
		SwingUtilities.invokeAndWait(network::reload);
		TimeSeries connections = series(chartPanel.getChart(), 0, "Connections");
		int samples = connections.getItemCount();
		assertTrue(samples >= 1);
		// Waiting 1.1 seconds before reloading must add exactly one sample.
		Thread.sleep(1100);
		SwingUtilities.invokeAndWait(network::reload);
		assertEquals(samples + 1, connections.getItemCount());
		assertTrue(connections.getMaxY() > 0);
		// Series 1 of the second dataset must also have recorded traffic.
		assertTrue(((TimeSeriesCollection) chartPanel.getChart().getXYPlot().getDataset(1)).getSeries(1).getMaxY() > 0);
	}

	@Test
	void hostIdsAreListedAndSavedGroupedByType() throws Exception {
		JHostids hostids = onSwing(JHostids::new);
		JTable table = Ui.find(hostids, JTable.class, t -> true);
		// Host IDs load asynchronously; at least four types are expected, with HOSTNAME first.
		Ui.waitFor(() -> table.getRowCount() >= 4);
		assertEquals("HOSTNAME", table.getValueAt(0, 0));

		File saved = Files.createTempDirectory("hostids").resolve("hostids.txt").toFile();
		Ui.click(Ui.button(hostids, "Save"));
		Ui.choose(saved);
		Ui.waitFor(saved::exists);
		Ui.waitFor(() -> saved.length() > 0);
		String content = Files.readString(saved.toPath());
		// Each entry is saved as "TYPE: description" followed by a "Hostid:" line holding the
		// value shown in column 2.
		assertTrue(content.contains("HOSTNAME: Host name\nHostid: " + table.getValueAt(0, 2) + "\n"));
		assertTrue(content.contains("ETHERNET: Ethernet address\nHostid: "));

		// a file can't be written into a file
		Ui.click(Ui.button(hostids, "Save"));
		// The target lies inside the file just written.
		Ui.choose(new File(saved, "hostids.txt"));
		assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("could not be saved"));
	}

	@Test
	void featuresShowUnlimitedColouredExpiryDatesNoKeysAndFilter() throws Exception {
		JLicStatFeatures table = onSwing(JLicStatFeatures::new);
		SwingUtilities.invokeAndWait(table::updateTable);
		// Five features and eleven columns, with column positions looked up by name rather than
		// assumed.
		Ui.waitFor(() -> table.getRowCount() == 5 && table.getColumnCount() == 11);
		assertTrue(List.of("Feature", "Total", "Expire Date", "Borrowed").stream()
				.allMatch(name -> table.getColumnModel().getColumnIndex(name) >= 0));
		int total = table.getColumnModel().getColumnIndex("Total");
		int expire = table.getColumnModel().getColumnIndex("Expire Date");
		// A feature without a count limit shows Unlimited, while a counted one shows its number,
		// here 10.
		assertEquals("Unlimited", cell(table, 1, total).getText());
		assertEquals("10", cell(table, 0, total).getText());
		assertEquals("Permanent", cell(table, 2, expire).getText());
		// Expiry colours: red for row 3, orange for row 4 and green for row 0.
		assertEquals(Color.RED, cell(table, 3, expire).getForeground());
		assertEquals(Color.ORANGE, cell(table, 4, expire).getForeground());
		assertEquals(Color.GREEN, cell(table, 0, expire).getForeground());

		// The filter on column 0 narrows the rows to the single solver feature.
		SwingUtilities.invokeAndWait(() -> table.filterHeader.getFilterEditor(0).setContent("solver"));
		Ui.waitFor(() -> table.getRowCount() == 1);
		assertEquals("solver", table.getValueAt(0, 0));
	}

	static JLabel cell(JTable table, int row, int column) throws Exception {
		return onSwing(() -> {
			// prepareRenderer returns the component set up for this cell, colours included; the
			// cast requires a label renderer.
			Component component = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			return (JLabel) component;
		});
	}

	@Test
	void usersAreRemovedAfterConfirmationAndPasswordAndAGoneUserIsReported() throws Exception {
		// Logging out makes the removal ask for the password after the confirmation.
		JLoginPane.getInstance().logIn("");
		JLicStatUsers table = onSwing(JLicStatUsers::new);
		SwingUtilities.invokeAndWait(table::updateTable);
		Ui.waitFor(() -> table.getRowCount() == 4);
		int action = table.getColumnModel().getColumnIndex("Action");

		pressRemoveIcon(table, 0, action);
		assertTrue(Ui.answer(JOptionPane.YES_OPTION).contains("remove this user"));
		Ui.password("secret");
		// One row fewer, and the server's user list no longer contains the removed user.
		Ui.waitFor(() -> table.getRowCount() == 3);
		assertTrue(!new com.google.gson.Gson().toJson(JsonRequest.get(Object.class, "GetUsers")).contains("alice"));

		// The user is removed directly on the server, so the table's first row is now stale.
		assertEquals("User removed", JsonRequest.get(String.class, "RemoveUser&uid=102"));
		assertEquals("bob", table.getValueAt(0, 0));
		pressRemoveIcon(table, 0, action);
		Ui.answer(JOptionPane.YES_OPTION);
		String message = Ui.answer(JOptionPane.OK_OPTION);
		// Pressing remove on the stale row must report the server's "User not found" error.
		assertTrue(message.contains("Unable to remove the user") && message.contains("User not found"), message);
	}

	static void pressRemoveIcon(JTable table, int row, int column) throws Exception {
		// Editing the cell installs its editor component, which receives the press at 2,2
		// directly.
		Component editor = onSwing(() -> {
			table.editCellAt(row, column);
			return table.getEditorComponent();
		});
		// invokeLater, because the press opens a modal confirmation that the caller answers
		// afterwards.
		SwingUtilities.invokeLater(() -> editor.dispatchEvent(new java.awt.event.MouseEvent(editor,
				java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1, false,
				java.awt.event.MouseEvent.BUTTON1)));
	}

	@Test
	void reservationsAreListed() throws Exception {
		JLicStatReservations table = onSwing(JLicStatReservations::new);
		SwingUtilities.invokeAndWait(table::updateTable);
		Ui.waitFor(() -> table.getRowCount() == 2);
		// Column 2 is titled License Count, and row 1 shows a host reservation.
		assertEquals("License Count", table.getColumnName(2));
		assertEquals("HOST ws-render", table.getValueAt(1, 1));
	}
}
