/*
 * Shows the remembered server addresses in an editable combo, each popup row drawn with a remove
 * icon at its right edge. A press in the popup list records which entry's icon was hit; the action
 * event of that pick then removes the entry instead of connecting. Otherwise the chosen or typed
 * address is connected to, unless it is blank or already current. After either, the collection is
 * saved and the list rebuilt, with refreshing making the combo ignore the events that the rebuild
 * fires.
 */
package com.pelvavel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * The editable "License Server URL" combo: choosing an address, or typing one and
 * pressing Enter, connects to it; the remove icon of an entry drops it from the list.
 */
public class RemoveButtonComboBox extends JComboBox<Object> {

	private final ImageIcon removeIcon = new ImageIcon(ImageLoader.load(getClass(), "remove.png"));
	private boolean refreshing = false;
	/**
	 * Set by a press on a remove icon and cleared by the next selectionChanged that acts on it.
	 */
	private ServerAddress removedServer = null;

	public RemoveButtonComboBox() {
		setEditable(true);
		setRenderer(new RemoveButtonRenderer());
		addActionListener(evt -> selectionChanged());

		// The popup is reached as the UI's first accessible child; when it is not a
		// BasicComboPopup no listener is added, and a press on an icon never sets removedServer.
		Object popup = getUI().getAccessibleChild(this, 0);
		if (popup instanceof BasicComboPopup) {
			((BasicComboPopup) popup).getList().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					JList<?> list = (JList<?>) evt.getSource();
					int index = list.locationToIndex(evt.getPoint());
					Rectangle cell = index < 0 ? null : list.getCellBounds(index, index);
					// The hit area is the icon's width plus 4 pixels from the cell's right edge;
					// e.g. a 200-pixel cell at x 0 with a 16-pixel icon counts presses at x 180 or
					// more.
					if (cell != null && evt.getX() >= cell.x + cell.width - removeIcon.getIconWidth() - 4)
						removedServer = (ServerAddress) list.getModel().getElementAt(index);
				}
			});
		}
	}

	@Override
	public Dimension getMaximumSize() {
		// The width is capped at 320 so layouts can't stretch the combo; the height follows the
		// preferred size.
		return new Dimension(320, getPreferredSize().height);
	}

	/**
	 * Lists the remembered addresses, the current one selected.
	 */
	public void refresh(ServerAddressCollection collection) {
		// setModel and setSelectedItem fire action events; the flag makes selectionChanged ignore
		// them.
		refreshing = true;
		setModel(new DefaultComboBoxModel<>(collection.getServers().toArray()));
		setSelectedItem(collection.getCurrentServer());
		refreshing = false;
	}

	private void selectionChanged() {
		if (refreshing)
			return;
		ServerAddressCollection collection = LicserverClient.getServerCollection();
		if (removedServer != null) {
			collection.removeServer(removedServer);
			removedServer = null;
		} else {
			// Typed text arrives as a String and a chosen entry as a ServerAddress; toString gives
			// the address for both.
			String address = getSelectedItem() == null ? "" : getSelectedItem().toString().trim();
			if (address.isEmpty() || address.equals(LicserverClient.getCurrentServerAddress()))
				return;
			LicserverClient.connectToLicenseServer(address);
		}
		// Reached only after a removal or a connect; the early return above skips saving and
		// redrawing.
		LicserverClient.getFileManager().save(collection);
		refresh(collection);
	}

	private class RemoveButtonRenderer implements ListCellRenderer<Object> {
		private final DefaultListCellRenderer addressRenderer = new DefaultListCellRenderer();
		private final JPanel panel = new JPanel(new BorderLayout());
		private final JLabel removeLabel = new JLabel(removeIcon);

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			Component address = addressRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Index -1 is the combo's own display area, not a popup row, so it gets no remove
			// icon.
			if (index < 0)
				return address;
			// One panel serves every row, so the previous row's components are removed before this
			// row's address and icon are added.
			panel.removeAll();
			panel.setBackground(address.getBackground());
			panel.add(address, BorderLayout.CENTER);
			panel.add(removeLabel, BorderLayout.EAST);
			return panel;
		}
	}
}
