/*
 * Wraps a server URL; equality and hash follow the exact address string, so list lookups and
 * removal match by text, case included.
 */
package com.pelvavel;

/**
 * The URL of a license server.
 */
public class ServerAddress {

	private String address;

	public ServerAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ServerAddress && address.equals(((ServerAddress) other).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address;
	}
}
