/*
 * Limits a Swing file chooser to directories and files ending in .db, labelled by the
 * filefilter.payperuse bundle text.
 */
package com.pelvavel.components;

import com.pelvavel.ApplicationResourcesBundle;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PayPerUseFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Case-sensitive suffix test: data.DB is hidden.
		return (f.isDirectory()
				|| ((f.getName() != null) && (f.getName().endsWith(".db"))));
	}

	@Override
	public String getDescription() {
		return ApplicationResourcesBundle.getText("filefilter.payperuse");
	}
	
}
