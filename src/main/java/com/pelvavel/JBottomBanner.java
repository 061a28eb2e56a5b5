/*
 * Builds the footer strip: a single label with the bottom banner text, placed by a GroupLayout.
 */
package com.pelvavel;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The strip at the foot of the main window.
 */
public class JBottomBanner extends JPanel {

	public JBottomBanner() {
		JLabel bannerLabel = new JLabel(ApplicationResourcesBundle.getText("bottomBanner.text"));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The trailing gap may grow without limit, so extra width goes to the right and the label
		// stays at the left.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(bannerLabel)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(bannerLabel));
	}
}
