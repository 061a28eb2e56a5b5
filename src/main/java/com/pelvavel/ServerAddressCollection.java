package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

/**
 * The remembered server addresses and the current one.
 */
public class ServerAddressCollection {

	private List<ServerAddress> servers = new ArrayList<>();
	private ServerAddress currentServer;

	public synchronized ServerAddress getCurrentServer() {
		return currentServer;
	}

	/**
	 * Remembers the address and makes it the current one.
	 */
	public synchronized void setServer(ServerAddress server) {
		// A known address is not added again; it only becomes current.
		if (!servers.contains(server))
			servers.add(server);
		currentServer = server;
	}

	public synchronized void removeServer(ServerAddress server) {
		// Removing the current server leaves currentServer null.
		servers.remove(server);
		if (server.equals(currentServer))
			currentServer = null;
	}

	public synchronized List<ServerAddress> getServers() {
		// A copy, so callers can't change the list and aren't affected by later changes.
		return new ArrayList<>(servers);
	}
}
