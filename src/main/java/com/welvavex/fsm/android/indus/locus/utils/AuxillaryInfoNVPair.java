package com.welvavex.fsm.android.indus.locus.utils;

/**
 * One {"name": ..., "value": ...} entry of a location row's AUX_STRING, as read back by Gson.
 */
public class AuxillaryInfoNVPair {

    private String name;
    private int value;

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
