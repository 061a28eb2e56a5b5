package com.pelvavel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Removes a license file from the server and from the table, then offers the restart.
 */
public class RemoveLicenseFileThread implements Runnable {

	private final JLicenseFilesTable table;
	private final String filename;

	public RemoveLicenseFileThread(JLicenseFilesTable table, String filename) {
		this.table = table;
		this.filename = filename;
	}

	@Override
	public void run() {
		Boolean removed = JsonRequest.get(Boolean.class,
				"RemoveLicenseFile&licenseFilename=" + URLEncoder.encode(filename, StandardCharsets.UTF_8));
		// A null or false answer leaves the table untouched and offers no restart.
		if (Boolean.TRUE.equals(removed)) {
			table.removeLicenseFileFromModel(filename);
			LicenseServerControl.showConfirmationDialog(new RestartServer());
		}
	}
}
