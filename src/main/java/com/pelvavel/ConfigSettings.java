package com.pelvavel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the license server's config file: each name with its values, as
 * ReadSettings answers and SaveSettings takes them.
 */
public class ConfigSettings extends HashMap<String, List<String>> {

	/**
	 * The Pay Per Use usage details as shown, with the USAGE_LEVEL value saved for each.
	 */
	public static final Map<String, String> USAGE_FORMAT_TYPE_SAVED_PARAM_MAP = Map.of(
			"Normal", "NORMAL",
			"Extended", "EXTENDED");

	/**
	 * @return the value that removes a setting when saved
	 */
	public static List<String> getNoKeyElement() {
		// A new empty list on each call; isKeyPresent reads it as absent.
		return new ArrayList<>();
	}

	public static String translateSavedValueToUsageFormat(String savedValue) {
		for (Map.Entry<String, String> entry : USAGE_FORMAT_TYPE_SAVED_PARAM_MAP.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(savedValue))
				return entry.getKey();
		}
		// Unknown, null or empty saved values fall back to Normal; matching ignores case, so
		// "extended" gives Extended.
		return "Normal";
	}

	public boolean isKeyPresent(String key) {
		return get(key) != null && !get(key).isEmpty();
	}

	/**
	 * @return the first value of the setting
	 */
	public String getSingleResult(String key) {
		// Throws on a missing key or an empty list; check isKeyPresent first.
		return get(key).get(0);
	}
}
