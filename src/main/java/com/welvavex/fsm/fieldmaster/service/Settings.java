/*
 * Holds the parsed technician settings as a tree of features, each with a status, optional values
 * and nested sub-features; SettingsHelper reads it by key.
 */
package com.welvavex.fsm.fieldmaster.service;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Technician settings read from TechnicianSettings.json:
 * {"features":[{"key":"...","status":"enabled|disabled|hidden","value":["..."],
 *   "subFeatures":[{"key":"...","status":"..."}]}]}
 */
public class Settings {

    /**
     * Nothing in this class sets it, so it stays null until the settings are read in;
     * SettingsHelper treats null as having no features.
     */
    private ArrayList<Feature> features;

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public static class Feature {
        private String key;
        private String status;
        private String[] value;
        private ArrayList<Feature> subFeatures;

        public String getKey() {
            return key;
        }

        public String getStatus() {
            return status;
        }

        public String[] getValue() {
            return value;
        }

        public ArrayList<Feature> getSubFeatures() {
            return subFeatures;
        }

        @Override
        public String toString() {
            // Prints nested sub-features through their own toString; a null value array prints as
            // "null".
            return "{key=" + key + ", status=" + status + ", value=" + Arrays.toString(value)
                    + ", subFeatures=" + subFeatures + "}";
        }
    }

    @Override
    public String toString() {
        return "Settings{features=" + features + "}";
    }
}
