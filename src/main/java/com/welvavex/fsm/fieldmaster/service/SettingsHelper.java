package com.welvavex.fsm.fieldmaster.service;

import java.util.List;

/**
 * Looks features up in the technician settings. A feature or sub-feature that is not listed, or
 * has no status, is "hidden".
 */
public class SettingsHelper {

    private static final String HIDDEN = "hidden";
    private final Settings settings;

    public SettingsHelper(Settings settings) {
        this.settings = settings;
    }

    private static Settings.Feature find(List<Settings.Feature> features, String key) {
        if (features != null && key != null) {
            for (Settings.Feature feature : features) {
                if (feature != null && key.equals(feature.getKey())) {
                    return feature;
                }
            }
        }
        return null;
    }

    private static String statusOf(Settings.Feature feature) {
        return feature != null && feature.getStatus() != null ? feature.getStatus() : HIDDEN;
    }

    public String getFeatureStatus(String key) {
        return statusOf(find(settings.getFeatures(), key));
    }

    public String getSubFeatureStatus(String key, String subKey) {
        Settings.Feature feature = find(settings.getFeatures(), key);
        return statusOf(feature == null ? null : find(feature.getSubFeatures(), subKey));
    }

    /** The configured values of a feature, or null when it has none. */
    public String[] getValueForFeature(String key) {
        Settings.Feature feature = find(settings.getFeatures(), key);
        return feature == null ? null : feature.getValue();
    }
}
