/*
 * Data holder for one usage sample: timestamp, used count and denial count.
 */
package com.pelvavel;

public class LicenseUsage {
	public int timestamp;
	public int used;
	public int denials;

	public LicenseUsage() {
	}

	public LicenseUsage(int timestamp, int used, int denials) {
		this.timestamp = timestamp;
		this.used = used;
		this.denials = denials;
	}
}
