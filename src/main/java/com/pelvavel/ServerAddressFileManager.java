package com.pelvavel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loads and saves the remembered server addresses in a file in the user's home.
 */
public class ServerAddressFileManager {

	/**
	 * A per-user JSON file in the home folder.
	 */
	private final File file = new File(System.getProperty("user.home"), ".licservergui-servers.json");

	/**
	 * @return the saved collection; an empty one when there is no file
	 */
	public ServerAddressCollection load() {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			// Gson returns null for an empty file, hence the check.
			ServerAddressCollection collection = new Gson().fromJson(reader, ServerAddressCollection.class);
			if (collection != null)
				return collection;
		} catch (IOException | JsonParseException e) {
		}
		// Missing, unreadable or malformed files all give an empty collection.
		return new ServerAddressCollection();
	}

	public void save(ServerAddressCollection collection) {
		// Write errors are ignored.
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			new Gson().toJson(collection, writer);
		} catch (IOException e) {
		}
	}
}
