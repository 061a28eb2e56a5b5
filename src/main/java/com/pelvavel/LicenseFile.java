/*
 * Public-field data holder for a license file name and a flag.
 */
package com.pelvavel;

public class LicenseFile {
	public String filename;
	public Boolean action;
}
