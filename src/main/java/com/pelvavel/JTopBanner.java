/*
 * Draws a banner panel with a background image stretched to the panel height and to at least 800
 * px wide, a left image at the top-left corner and a right image set against the right edge. The
 * three-argument constructor loads the three images through ImageLoader and adds mouse listeners
 * for the strip from the right image's x position to the panel's right edge. Over that strip the
 * cursor becomes a hand, and a click passes a website address from the resource bundle to
 * ClientWindow.openWebsite. The no-argument constructor only sets up a GroupLayout and loads no
 * images.
 */
package com.pelvavel;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.JPanel;

public class JTopBanner extends JPanel {

	private Image leftImg;
	private Image rightImg;
	private BufferedImage backgroundImg;

	
	public JTopBanner() {
		
		initComponents();
	}
	
	public JTopBanner(String left_img, String right_img, String background_img) {
		leftImg = ImageLoader.load(getClass(), left_img);
		rightImg = ImageLoader.load(getClass(), right_img);
		backgroundImg = ImageLoader.load(getClass(), background_img);

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// All bounds are exclusive and cover the full height; mouseClicked tests the same
				// strip.
				if (e.getY() > 0 && e.getY() < getHeight() &&
					e.getX() > getRightImgXPos() && e.getX() < getWidth()) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				// Leaving the panel fires no further mouseMoved here, so the cursor is reset
				// explicitly.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			public void mouseClicked(MouseEvent e) {
				if (e.getY() > 0 && e.getY() < getHeight() &&
					e.getX() > getRightImgXPos() && e.getX() < getWidth()) {
					ClientWindow.openWebsite(ApplicationResourcesBundle.getText("x-formation.website"));
				}
			}
		});
	}

	@Override
	public void update( Graphics g ) {
		// Skips the default background clear, since paint clears the area itself.
		paint( g );
	}

	public void paint(Graphics g) {
		g.clearRect( 0, 0, getWidth(), getHeight());

		if (backgroundImg != null) {
			// A new buffer is drawn on every paint. A 400 px wide gradient in a 1000 px panel is
			// scaled by 1000/400 = 2.5; in a 600 px panel the factor uses 800, and the 200 px
			// beyond the panel is cropped.
			BufferedImage newImg = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);

			// Gradient is scaled to at least 800 px wide
			AffineTransform at = AffineTransform.getScaleInstance((double)Math.max(getWidth(), 800) / backgroundImg.getWidth(this), (double)getHeight() / backgroundImg.getHeight(this));
			newImg.createGraphics().drawRenderedImage(backgroundImg, at);

			g.drawImage(newImg, 0, 0, this);
		}
		if (leftImg != null)
			g.drawImage(leftImg, 0, 0, this);
		if (rightImg != null)
			g.drawImage(rightImg, getRightImgXPos(), 0, this);
		
	}

	// Return X position of right logo icon
	protected int getRightImgXPos() {
		// A 200 px wide image sits at 800 in a 1000 px panel, but at 600 in a 700 px panel, so 100
		// px of it falls past the visible edge.
		return Math.max(getWidth() - rightImg.getWidth(this), 800 - rightImg.getWidth(this));
	}

	/**
	 * Sets an empty GroupLayout whose gaps prefer 722 by 93 and may grow without limit.
	 */
	private void initComponents() {

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);

		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 722, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 93, Short.MAX_VALUE)
		);
	}                         

}
