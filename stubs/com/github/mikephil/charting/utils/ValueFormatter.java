// Stand-in for MPAndroidChart's old API (com.github.mikephil.charting.utils.ValueFormatter): turns a slice value into its label.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
