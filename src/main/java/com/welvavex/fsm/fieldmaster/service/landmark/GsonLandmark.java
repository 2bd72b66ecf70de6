package com.welvavex.fsm.fieldmaster.service.landmark;

import java.util.ArrayList;

/**
 * Gson target of one getLandmarksDetail result. The field names are the requested property names.
 * shape_type is 1 for a circle (radius) and 2 for a rectangle (points).
 */
public class GsonLandmark {

    private int id;
    private String name;
    private String localizedAddressStr;
    private Anchor anchor;
    private int type_id;
    private String begin_time;
    private String end_time;
    private String orgName;
    private int shape_type;
    private double radius;
    private ArrayList<Anchor> points;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedAddressStr() {
        return localizedAddressStr;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public int getType_id() {
        return type_id;
    }

    public String getBegin_time() {
        return begin_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getShape_type() {
        return shape_type;
    }

    public double getRadius() {
        return radius;
    }

    public ArrayList<Anchor> getPoints() {
        return points;
    }
}
