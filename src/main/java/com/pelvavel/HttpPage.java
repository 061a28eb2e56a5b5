package com.pelvavel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a page from the license server: a GET when there are no parameters,
 * else a POST with the parameters as the body, sent as they are written.
 */
public class HttpPage {

	/**
	 * In milliseconds: 3 s to connect, 30 s to read the answer.
	 */
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * @return the body of the answer, or null when the server can't be reached
	 */
	public static String get(String url, String params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			// Null params means GET; an empty string still makes a POST with an empty body.
			if (params != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(params.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = connection.getInputStream()) {
				// The body is decoded as UTF-8, whatever charset the server declares.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException | IllegalArgumentException e) {
			// Error statuses make getInputStream throw, so they come back as null too.
			return null;
		}
	}
}
