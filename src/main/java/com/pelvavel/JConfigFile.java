/*
 * Shows the server's configuration file in an editable, syntax-coloured text pane and sends edits
 * back. The text is fetched with a GetConfigFile request when refresh runs while logged in, or
 * when the login pane notifies this observer. It is kept in configFile and copied into the pane by
 * setConfigfile. A DocumentFilter recolours each insert, replace and remove: comment lines turn
 * green and known setting names turn bold blue. Save posts the pane text from a worker thread and,
 * on a true reply, offers a server restart; Cancel puts the kept text back.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JConfigFile extends JPanel implements LicserverGUITab {

	public JConfigFile() {
		initComponents();
		// Registers for login notifications; update then reloads the file.
		JLoginPane.getInstance().addObserver(this);

		StyledDocument styledDocument = configFileArea.getStyledDocument();

		// The filter can only be installed on an AbstractDocument; otherwise the text shows
		// without colouring.
		if (styledDocument instanceof AbstractDocument) {
			AbstractDocument doc = (AbstractDocument) styledDocument;
			doc.setDocumentFilter(new SyntaxHighlightFilter());
		}

	}

	public void getConfigfile() {

		JsonRequest.get(result -> {
			// Line endings are reduced to \n, the same form that save sends and that setAttributes
			// counts as one character per break.
			configFile = result.getContent().replaceAll("\r\n", "\n");
			setConfigfile();
		}, JsonFile.class, "GetConfigFile");

	}

	@Override
	public void refresh() {
		// When logged out, login starts with no callback, and the file loads later through update
		// once the login pane notifies.
		if (JLoginPane.getInstance().isLogIn())
			getConfigfile();
		else
			JLoginPane.getInstance().login(null);
	}

	@Override
	public void update(Observable argObservable, Object arg) {

		if (argObservable instanceof JLoginPane)
			getConfigfile();

	}

	/**
	 * Lets each edit through with plain attributes and then restyles the text involved, so the
	 * colours follow the text as it changes.
	 */
	public class SyntaxHighlightFilter extends DocumentFilter {
		private SimpleAttributeSet keyword;
		private SimpleAttributeSet normal;
		private SimpleAttributeSet comment;

		/**
		 * Setting names that are highlighted over exactly their own length.
		 */
		private String[] fullTokens = new String[] { "TCP_LISTEN_PORT", "HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3",
				"LOG_FILE", "LOG_FORMAT", "LOG_EXCLUDE", "MIN_USER_REMOVE_TIME", "LICENSE_PATH", "USAGE_DATABASE",
				"USAGE_LEVEL", "REMOTE_ACCESS_PASSWORD", "FAST_QUEUE", "LOGFILE_ROTATE_INTERVAL", "__START_LICENSE__",
				"__END_LICENSE__" };

		/**
		 * Name prefixes that take a suffix; the highlight runs on to the '=' or space that follows
		 * them.
		 */
		private String[] notFinishedTokens = new String[] { "ALLOW_IPADDR_", "DENY_IPADDR_", "ALLOW_HOST_",
				"DENY_HOST_", "ALLOW_USER_", "DENY_USER_", "ALLOW_BORROW_IPADDR_", "DENY_BORROW_IPADDR_",
				"ALLOW_BORROW_HOST_", "DENY_BORROW_HOST_", "ALLOW_BORROW_USER_", "DENY_BORROW_USER_", "LIMIT_USER_",
				"LIMIT_HOST_", "LIMIT_IPADDR_", "RESERVE_USER_", "RESERVE_HOST_", "RESERVE_IPADDR_",
				"BORROW_LIMIT_COUNT_", "BORROW_LIMIT_HOURS_" };

		public SyntaxHighlightFilter() {

			comment = new SimpleAttributeSet();
			comment.addAttribute(StyleConstants.Bold, Boolean.FALSE);
			comment.addAttribute(StyleConstants.Italic, Boolean.FALSE);
			comment.addAttribute(StyleConstants.Foreground, Color.green.darker());

			keyword = new SimpleAttributeSet();
			keyword.addAttribute(StyleConstants.Bold, Boolean.TRUE);
			keyword.addAttribute(StyleConstants.Italic, Boolean.FALSE);
			keyword.addAttribute(StyleConstants.Foreground, Color.blue);

			normal = new SimpleAttributeSet();
			normal.addAttribute(StyleConstants.Bold, Boolean.FALSE);
			normal.addAttribute(StyleConstants.Italic, Boolean.FALSE);
			normal.addAttribute(StyleConstants.Foreground, Color.black);
		}

		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {

			// The caller's attributes are dropped, so new text always starts plain before keyword
			// styling.
			fb.insertString(offset, text, normal);

			// Only the inserted text is scanned, starting at offset; replace and remove restyle
			// whole lines instead.
			setAttributes(fb, offset, text);
		}

		/**
		 * Resets everything from the start of the line holding offset to the end of the document
		 * to plain, then restyles it; the length argument is overwritten. Example: in "A\nBC" with
		 * offset 3, the last newline before it is at 1, so start is 2 and length is 2.
		 */
		public void highlightFromLine(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
			int start = fb.getDocument().getText(0, offset).lastIndexOf("\n") + 1;
			length = fb.getDocument().getLength() - start;
			((StyledDocument) fb.getDocument()).setCharacterAttributes(start, length, normal, true);
			setAttributes(fb, start, fb.getDocument().getText(start, length));

		}

		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr)
				throws BadLocationException {

			fb.replace(offset, length, text, normal);
			// Restyling from the start of the line catches tokens that the new text joins or
			// breaks apart.
			highlightFromLine(fb, offset, text.length());
		}

		@Override
		public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
			fb.remove(offset, length);

			// After a removal, offset is where the gap closed, so that line is restyled together
			// with the text that moved up.
			highlightFromLine(fb, offset, length);
		}

		/**
		 * Returns whether the trimmed line begins with token and, if so, colours from start. The
		 * length runs to the first '=' after start in the whole document, or else to the next
		 * space. A full token, a failed lookup or a negative result uses the token length instead.
		 * Example: "ALLOW_USER_3=bob" at start 10 has '=' at 22, so 12 characters turn blue.
		 */
		private boolean getTokenAttributes(DocumentFilter.FilterBypass fb, String line, String token,
				boolean isFullToken, int start) {
			if (line.trim().startsWith(token)) {
				int stop = -1;
				try {
					stop = fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf('=', start) > start
							? fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf('=', start) - start
							: fb.getDocument().getText(0, fb.getDocument().getLength()).indexOf(' ', start) - start;
				} catch (BadLocationException e1) {
				}

				if (stop < 0 || isFullToken)
					stop = token.length();

				((StyledDocument) fb.getDocument()).setCharacterAttributes(start, stop, keyword, true);

				return true;
			} else
				return false;

		}

		/**
		 * Walks the text line by line, with start holding each line's document offset. Comment
		 * lines go green in full. Other lines try the full names and then the prefixes, and each
		 * list stops at its first match.
		 */
		private void setAttributes(DocumentFilter.FilterBypass fb, int offset, String text) {
			int start = offset;
			for (String line : text.split("\n")) {

				if (!line.trim().startsWith("#")) {
					for (String token : fullTokens) {
						if (getTokenAttributes(fb, line, token, true, start))
							break;
					}

					for (String token : notFinishedTokens) {
						if (getTokenAttributes(fb, line, token, false, start))
							break;
					}

				} else {
					((StyledDocument) fb.getDocument()).setCharacterAttributes(start, line.length(), comment, true);

				}
				// The +1 accounts for the \n that split removed.
				start += line.length() + 1;
			}

		}

	}

	private javax.swing.JPanel configFilePanel;
	private javax.swing.JScrollPane configFileScrollPane;
	private javax.swing.JTextPane configFileArea;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton refreshButton;
	private javax.swing.JButton saveButton;
	private JLabel descriptionLabel;
	/**
	 * Last text loaded from or sent to the server; Cancel restores it.
	 */
	private String configFile;

	private void initComponents() {

		configFilePanel = new JPanel();
		configFileScrollPane = new JScrollPane();
		configFileArea = new JTextPane();
		descriptionLabel = new JLabel();
		refreshButton = new JButton();
		cancelButton = new JButton();
		saveButton = new JButton();

		// ---- configFileArea ----
		configFileScrollPane.setViewportView(configFileArea);

		// ---- descriptionLabel ----
		descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.configFile.desc"));

		// ---- refreshButton ----
		refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
		// These handlers hang on MouseAdapter rather than an action listener, so only a mouse
		// click runs them.
		refreshButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				refreshButtonMouseClicked(e);
			}
		});

		// ---- cancelButton ----
		cancelButton.setText(ApplicationResourcesBundle.getText("button.cancel"));
		cancelButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				cancelButtonMouseClicked(e);
			}
		});

		// ---- saveButton ----
		saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
		saveButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				saveButtonMouseClicked(e);
			}
		});

		// A row holding the description label and three 95-pixel buttons sits above the scroll
		// pane, which takes the remaining space with 10-pixel side gaps.
		GroupLayout configFilePanelLayout = new GroupLayout(configFilePanel);
		configFilePanel.setLayout(configFilePanelLayout);
		configFilePanelLayout.setHorizontalGroup(configFilePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(configFilePanelLayout.createSequentialGroup().addGap(10, 10, 10)
						.addComponent(configFileScrollPane, GroupLayout.DEFAULT_SIZE, 869, Short.MAX_VALUE).addGap(10, 10, 10))
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
						configFilePanelLayout.createSequentialGroup().addContainerGap().addComponent(descriptionLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 274, Short.MAX_VALUE)
								.addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		configFilePanelLayout.setVerticalGroup(configFilePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(configFilePanelLayout
				.createSequentialGroup().addContainerGap()
				.addGroup(configFilePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(descriptionLabel).addComponent(refreshButton).addComponent(cancelButton)
						.addComponent(saveButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(configFileScrollPane, GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE).addContainerGap()));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(configFilePanel,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(configFilePanel,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
	}

	private void cancelButtonMouseClicked(MouseEvent e) {
		// Discards edits by reloading the kept text.
		setConfigfile();

	}

	private void refreshButtonMouseClicked(MouseEvent e) {

		refresh();
	}

	private void saveButtonMouseClicked(MouseEvent e) {

		// The request runs off the event thread, and its reply is parsed as a JSON boolean.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Gson gson = new Gson();
				// configFile is updated before the request, so Cancel shows this text whether or
				// not the server accepts it.
				configFile = configFileArea.getText().replaceAll("\r\n", "\n");

				// The body is the text encoded as a JSON string after "message="; only a true
				// answer goes on to the dialog.
				if (gson.fromJson(HttpPage.get(
						LicserverClient.getCurrentServerAddress() + "?json=SetConfigFile",
						"message=" + gson.toJson(configFile)), Boolean.class))

					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							// The dialog is opened through invokeLater so that it is built on the
							// event thread, not on this worker thread.
							LicenseServerControl.showConfirmationDialog(new RestartServer());
						}
					});
			}
		}).start();

	}

	private void setConfigfile() {
		// Clears paragraph attributes with replace set; setText then passes the text through the
		// filter, which colours it afresh.
		configFileArea.getStyledDocument().setParagraphAttributes(0, 0, new SimpleAttributeSet(), true);
		configFileArea.setText(configFile);
		// Moving the caret to 0 scrolls back to the top.
		configFileArea.setCaretPosition(0);
		configFileArea.setEditable(true);
	}

}
