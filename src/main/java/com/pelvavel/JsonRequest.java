/*
 * Sends a command to the current server as the json query parameter and parses the reply with Gson
 * into the given class. The methods without a requester block the caller. The methods with one run
 * the fetch on a SwingWorker and call processResult on the event dispatch thread, but only for a
 * non-null result. An exception from the fetch produces no callback.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class JsonRequest {

	public static <T> T get(Class<T> cls, String cmd) {
		return get(cls, cmd, null);
	}

	public static <T> T get(Class<T> cls, String cmd, String params) {
		Gson gson = new Gson();
		return gson.fromJson(HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=" + cmd, params), cls);
	}

	public static <T> void get(JsonRequester<T> requester, Class<T> cls, String cmd) {
		get(requester, cls, cmd, null);
	}

	public static <T> void get(JsonRequester<T> requester, Class<T> cls, String cmd, String params) {
		SwingWorker<T, Void> worker = new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return JsonRequest.get(cls, cmd, params);
			}

			@Override
			protected void done() {
				try {
					T json = get();
					if (json != null)
						requester.processResult(json);
				} catch (InterruptedException | ExecutionException e) {
				}
			}
		};
		worker.execute();
	}

}
