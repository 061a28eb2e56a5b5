package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

import com.pelvavel.JLicStatFeatures.Feature;

/**
 * The connected server's features, listed in the usage chart, and the one last selected.
 */
public class FeatureListCache {

	private static final List<Feature> features = new ArrayList<>();
	/**
	 * An index into features, not a feature; after clear(false) it may point past the list until
	 * features are added again.
	 */
	private static int lastSelectedFeature = 0;

	public static synchronized void add(Feature feature) {
		features.add(feature);
	}

	public static synchronized boolean isEmpty() {
		return features.isEmpty();
	}

	public static synchronized List<String> getDisplayList() {
		List<String> displayList = new ArrayList<>();
		// A new list, so callers may keep it while the cache changes.
		for (Feature feature : features)
			displayList.add(feature.getDisplayName());
		return displayList;
	}

	public static synchronized int getLastSelectedFeature() {
		return lastSelectedFeature;
	}

	public static synchronized void setLastSelectedFeature(int index) {
		lastSelectedFeature = index;
	}

	/**
	 * @return the selected feature, or null when there is none
	 */
	public static synchronized Feature getCurrentFeature() {
		// Negative or stale indexes give null instead of throwing.
		if (lastSelectedFeature < 0 || lastSelectedFeature >= features.size())
			return null;
		return features.get(lastSelectedFeature);
	}

	/**
	 * Drops the features; the selection is forgotten too when clearSelection is true.
	 */
	public static synchronized void clear(boolean clearSelection) {
		features.clear();
		// Keeping the index lets the same position be selected again once the list is refilled.
		if (clearSelection)
			lastSelectedFeature = 0;
	}
}
