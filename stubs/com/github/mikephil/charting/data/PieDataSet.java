// Stand-in for MPAndroidChart's old API (com.github.mikephil.charting.data.PieDataSet): the slices' values, colours and spacing.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> entries;
    private List<Integer> colors = new ArrayList<>();
    private float sliceSpace;

    /** The label would name the set in a legend, which the stand-in chart does not draw. */
    public PieDataSet(ArrayList<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getYVals() {
        return entries;
    }

    /** Slice i takes colour i modulo their number. */
    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public List<Integer> getColors() {
        return colors;
    }

    /** Gap between slices, in degrees. */
    public void setSliceSpace(float degrees) {
        sliceSpace = degrees;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }
}
