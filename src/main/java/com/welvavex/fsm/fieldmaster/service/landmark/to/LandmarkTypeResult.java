package com.welvavex.fsm.fieldmaster.service.landmark.to;

import java.util.Comparator;

/**
 * A landmark type the user may create. Its JSON reads back as a LandmarkType.
 */
public class LandmarkTypeResult extends com.welvavex.supervisor.landmark.to.LandmarkTypeResult {

    public LandmarkTypeResult(int typeId, String name) {
        super(typeId, name);
    }

    public static Comparator<LandmarkTypeResult> getNameComparator() {
        return new Comparator<LandmarkTypeResult>() {
            @Override
            public int compare(LandmarkTypeResult lhs, LandmarkTypeResult rhs) {
                return String.valueOf(lhs.getName()).compareToIgnoreCase(String.valueOf(rhs.getName()));
            }
        };
    }
}
