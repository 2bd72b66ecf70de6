/*
 * Converts measurements between the metric values the app stores and the units of the current
 * locale, and formats them with unit labels. The constructor reads seven scale factors and
 * fourteen unit labels from ResourceManager into parallel arrays indexed by category: 0 speed, 1
 * travel distance, 2 short distance, 3 temperature, 4 volume, 5 weight, 6 fuel economy. Each group
 * of public helpers passes its fixed index to the shared conversion and formatting methods. A
 * category whose scale is exactly 1.0 passes values through unchanged in both directions.
 */
package com.welvavex.fsm.fieldmaster.i18n;

import java.text.NumberFormat;

public class MeasureLocalizer {

	/**
	 * SHORT and LONG are the column indexes into each units row; any other value passed as a
	 * format throws ArrayIndexOutOfBoundsException.
	 */
	public final static int SHORT = 0;
	public final static int LONG = 1;
	/**
	 * Additive offset per category, applied after scaling on the way out and removed before
	 * unscaling on the way back. Only index 3 (temperature) is non-zero, so with a scale of 1.8 a
	 * stored 20 becomes 20 * 1.8 + 32 = 68.
	 */
	private static final double[] CONST_FACTOR = { 0, 0, 0, 32, 0, 0, 0 };

	/**
	 * Uses the default locale; only travel distance is formatted with decimals.
	 */
	private NumberFormat decimalFormat;
	/**
	 * Rounds to whole numbers with the default locale; used for every category except travel
	 * distance.
	 */
	private NumberFormat integerFormat;

	/**
	 * Multiplier from metric to local units, indexed by category; it is read only when that
	 * category is not metric.
	 */
	private double[] scaleFactor;
	/**
	 * True for a category whose scale is exactly 1.0; such values are never scaled or offset.
	 */
	private boolean[] metric;
	/**
	 * Unit labels as units[category][SHORT or LONG].
	 */
	private String[][] units;

	public MeasureLocalizer() {

		ResourceManager resource = ResourceManager.getInstance();

		decimalFormat = NumberFormat.getNumberInstance();
		integerFormat = NumberFormat.getIntegerInstance();

		// parseDouble throws on a message that is not numeric, so every scale key must hold a
		// number or construction fails.
		double speedScale = Double.parseDouble(resource.getMessage("scale.speed"));
		double longDistanceScale = Double.parseDouble(resource.getMessage("scale.longDistance"));
		double shortDistanceScale = Double.parseDouble(resource.getMessage("scale.shortDistance"));
		double tempScale = Double.parseDouble(resource.getMessage("scale.temp"));
		double volumeScale = Double.parseDouble(resource.getMessage("scale.volume"));
		double weightScale = Double.parseDouble(resource.getMessage("scale.weight"));
		double fuelEconomyScale = Double.parseDouble(resource.getMessage("scale.fuelEconomy"));

		// This order fixes the category indexes that every helper and the metric and units arrays
		// rely on.
		scaleFactor = new double[] { speedScale, longDistanceScale, shortDistanceScale, tempScale, volumeScale, weightScale, fuelEconomyScale };

		getReverseScale(speedScale);
		getReverseScale(longDistanceScale);
		getReverseScale(shortDistanceScale);
		getReverseScale(tempScale);
		getReverseScale(volumeScale);
		getReverseScale(weightScale);
		getReverseScale(fuelEconomyScale);

		// Flags are built in the same order as scaleFactor so each index refers to the same
		// category in both arrays.
		metric = new boolean[] { isMetric(speedScale), isMetric(longDistanceScale), isMetric(shortDistanceScale), isMetric(tempScale), isMetric(volumeScale),
				isMetric(weightScale), isMetric(fuelEconomyScale) };

		String shortSpeedUnit = resource.getMessage("measure.shortSpeed");
		String longSpeedUnit = resource.getMessage("measure.longSpeed");

		String shortTravelDistanceUnit = resource.getMessage("measure.shortDistance");
		String longTravelDistanceUnit = resource.getMessage("measure.longDistance");

		String shortDistanceUnit = resource.getMessage("measure.shortLength");
		String longDistanceUnit = resource.getMessage("measure.longLength");

		String shortTempUnit = resource.getMessage("measure.shortTemperature");
		String longTempUnit = resource.getMessage("measure.longTemperature");

		String shortVolumeUnit = resource.getMessage("measure.shortVolume");
		String longVolumeUnit = resource.getMessage("measure.longVolume");

		String shortWeightUnit = resource.getMessage("measure.shortWeight");
		String longWeightUnit = resource.getMessage("measure.longWeight");

		String shortFuelEconomyUnit = resource.getMessage("measure.shortFuelEconomy");
		String longFuelEconomyUnit = resource.getMessage("measure.longFuelEconomy");

		// Row order must match scaleFactor; travel distance takes its labels from the
		// shortDistance and longDistance keys, while short distance takes them from shortLength
		// and longLength.
		units = new String[][] { { shortSpeedUnit, longSpeedUnit }, { shortTravelDistanceUnit, longTravelDistanceUnit }, { shortDistanceUnit, longDistanceUnit },
				{ shortTempUnit, longTempUnit }, { shortVolumeUnit, longVolumeUnit }, { shortWeightUnit, longWeightUnit },
				{ shortFuelEconomyUnit, longFuelEconomyUnit } };
	}

	/*
	 * Speed helper functions
	 */
	public String getSpeedUnit(int format) {
		return units[0][format];
	}

	public double toLocalSpeed(double speed) {
		return toLocalMeasurement(0, speed);
	}

	public double toStandardSpeed(double speed) {
		return toMetricMeasurement(0, speed);
	}

	public String formatSpeed(int format, double speed) {
		return formatInteger(0, speed, format);
	}

	public String formatSpeed(double speed) {
		return formatSpeed(LONG, speed);
	}

	/*
	 * Travel distance helper functions
	 */
	public String getTravelDistanceUnit(int format) {
		return units[1][format];
	}

	public double toLocalTravelDistance(double speed) {
		return toLocalMeasurement(1, speed);
	}

	public double toStandardTravelDistance(double speed) {
		return toMetricMeasurement(1, speed);
	}

	public String formatTravelDistance(int format, double speed) {
		// Unlike formatInteger, this keeps fractional digits, so 12.34 stays "12.34" rather than
		// becoming "12".
		return decimalFormat.format(toLocalTravelDistance(speed)) + " " + units[1][format];
	}

	public String formatTravelDistance(double speed) {
		return formatTravelDistance(LONG, speed);
	}

	/*
	 * Short distance helper functions
	 */
	public String getShortDistanceUnit(int format) {
		return units[2][format];
	}

	public double toLocalShortDistance(double speed) {
		return toLocalMeasurement(2, speed);
	}

	public double toStandardShortDistance(double speed) {
		return toMetricMeasurement(2, speed);
	}

	public String formatShortDistance(int format, double speed) {
		return formatInteger(2, speed, format);
	}

	public String formatShortDistance(double speed) {
		return formatShortDistance(LONG, speed);
	}

	/*
	 * Temperature helper functions
	 */
	public String getTempUnit(int format) {
		return units[3][format];
	}

	public double toLocalTemp(double temp) {
		return toLocalMeasurement(3, temp);
	}

	public double toStandardTemp(double temp) {
		return toMetricMeasurement(3, temp);
	}

	public String formatTemp(int format, double temp) {
		return formatInteger(3, temp, format);
	}

	public String formatTemp(double temp) {
		return formatTemp(LONG, temp);
	}

	/*
	 * Weight helper functions
	 */
	public String getWeightUnit(int format) {
		return units[5][format];
	}

	public double toLocalWeight(double weight) {
		return toLocalMeasurement(5, weight);
	}

	public double toStandardWeight(double weight) {
		return toMetricMeasurement(5, weight);
	}

	public String formatWeight(int format, double weight) {
		return formatInteger(5, weight, format);
	}

	public String formatWeight(double weight) {
		return formatWeight(LONG, weight);
	}

	/*
	 * Volume helper functions
	 */
	public String getVolumeUnit(int format) {
		return units[4][format];
	}

	public double toLocalVolume(double volume) {
		return toLocalMeasurement(4, volume);
	}

	public double toStandardVolume(double volume) {
		return toMetricMeasurement(4, volume);
	}

	/**
	 * Only the LONG form is reachable from outside, through the single-argument overload.
	 */
	private String formatVolume(int format, double volume) {
		return formatInteger(4, volume, format);
	}

	public String formatVolume(double volume) {
		return formatVolume(LONG, volume);
	}

	/*
	 * Fuel economy helper functions
	 */
	public String getFuelEconomyUnit(int format) {
		return units[6][format];
	}

	public double toLocalFuelEconomy(double fuel) {
		return toLocalMeasurement(6, fuel);
	}

	public double toStandardFuelEconomy(double fuel) {
		return toMetricMeasurement(6, fuel);
	}

	/**
	 * As with volume, callers can only get the LONG label.
	 */
	private String formatFuelEconomy(int format, double fuel) {
		return formatInteger(6, fuel, format);
	}

	public String formatFuelEconomy(double fuel) {
		return formatFuelEconomy(LONG, fuel);
	}

	/**
	 * Returns value * scale + offset for a non-metric category. For example, a scale of 0.5 at
	 * index 1 turns 10 into 5.
	 */
	private double toLocalMeasurement(int location, double value) {
		if (metric[location]) {
			return value;
		} else {
			return value * getScaleFactor(location) + CONST_FACTOR[location];
		}
	}

	/**
	 * Inverse of toLocalMeasurement: the offset is subtracted first, then the result is divided.
	 * With a scale of 1.8 at index 3, 68 becomes (68 - 32) / 1.8 = 20.
	 */
	private double toMetricMeasurement(int location, double value) {
		if (metric[location]) {
			return value;
		} else {
			return (value - CONST_FACTOR[location]) / getScaleFactor(location);
		}
	}

	private double getScaleFactor(int location) {
		return scaleFactor[location];
	}

	/**
	 * Converts to local units first, then rounds through the integer format and appends a space
	 * and the chosen label. For example, a converted 12.6 is printed as "13" followed by the
	 * label.
	 */
	private String formatInteger(int location, double value, int format) {
		return integerFormat.format(toLocalMeasurement(location, value)) + " " + units[location][format];
	}

	/**
	 * Exact equality, so a scale such as 1.0000001 counts as non-metric and is still applied.
	 */
	private static boolean isMetric(double scaleFactor) {
		return scaleFactor == 1.0;
	}

	private static double getReverseScale(double scale) {
		return 1 / scale;
	}
}
