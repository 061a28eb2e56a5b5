package com.pelvavel;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives every text the program shows, read from ApplicationResources.properties.
 * A key that is not there comes back as itself.
 */
public class ApplicationResourcesBundle {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.pelvavel.ApplicationResources");

	public static String getText(String key) {
		// A missing key is shown as the key itself instead of throwing MissingResourceException.
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	public static String getText(String key, Object... args) {
		// MessageFormat reads single quotes and braces in the text as pattern syntax.
		return MessageFormat.format(getText(key), args);
	}
}
