/*
 * Turns metric values into display text in one of two ways. Either the caller names a fixed unit
 * and the value is divided by its size, or GetAutoUnit picks the largest unit of the chosen system
 * that the value reaches. String.format uses the default locale, so the decimal separator follows
 * the device language.
 */
package com.fendaren.utility;

/**
 * Formats lengths, areas, volumes and angles with their unit symbols. Values come in metres,
 * square metres, cubic metres and degrees.
 */
public class osUnitConverter {
	// The ordinal is stored in UserDefaults, so the order must stay.
	public enum Type {
		METRIC, IMPERIAL
	}

	// Each unit holds its size in degrees or square metres.
	public enum UnitType {
		ANGLE_DEGREE(1.0, "°"),
		AREA_SQUARE_METERS(1.0, " m²"),
		AREA_CENTIARE(1.0, " ca"),
		AREA_ARES(100.0, " a"),
		AREA_DECARES(1000.0, " daa"),
		AREA_HECTARES(10000.0, " ha"),
		AREA_SQUARE_KILOMETERS(1E6, " km²"),
		AREA_SQUARE_FEET_US_UK(0.09290304, " ft²"),
		AREA_SQUARE_INCHES(0.00064516, " in²"),
		AREA_SQUARE_YARDS(0.83612736, " yd²"),
		AREA_ROODS(1011.7141056, " ro"),
		AREA_ACRES(4046.8564224, " ac"),
		AREA_SQUARE_MILES(2589988.110336, " mi²");

		/**
		 * How many degrees or square metres one unit holds; the shown value is value / size.
		 */
		final double size;
		final String symbol;

		UnitType(double size, String symbol) {
			this.size = size;
			this.symbol = symbol;
		}
	}

	public String GetConvertedUnit(UnitType unitType, String format, double value) {
		// For example, 10000 m² with AREA_HECTARES and "%.2f" gives "1.00 ha"; with AREA_ACRES it
		// gives about 2.47 ac.
		return String.format(format, value / unitType.size) + unitType.symbol;
	}

	public String GetAutoLengthUnit(Type type, String format, double value) {
		if (type == Type.METRIC)
			return GetAutoUnit(format, value, new double[] { 1.0, 1000.0 }, new String[] { " m", " km" });
		return GetAutoUnit(format, value, new double[] { 0.3048, 1609.344 }, new String[] { " ft", " mi" });
	}

	public String GetAutoAreaUnit(Type type, String format, double value) {
		if (type == Type.METRIC)
			return GetAutoUnit(format, value, new double[] { 1.0, 1E4, 1E6 }, new String[] { " m²", " ha", " km²" });
		return GetAutoUnit(format, value, new double[] { 0.09290304, 4046.8564224, 2589988.110336 }, new String[] {
			" ft²", " ac", " mi²" });
	}

	public String GetAutoVolumeUnit(Type type, String format, double value) {
		if (type == Type.METRIC)
			return GetAutoUnit(format, value, new double[] { 1.0 }, new String[] { " m³" });
		return GetAutoUnit(format, value, new double[] { 0.028316846592 }, new String[] { " ft³" });
	}

	// Takes the largest unit that the value reaches, or the smallest where it reaches none.
	private String GetAutoUnit(String format, double value, double[] sizes, String[] symbols) {
		int i = 0;
		// Sizes must ascend and match symbols in length. For metric length, 999 m stays in metres,
		// while 1500 m reaches 1000 and gives 1.5 km. Zero and negative values stay in the first
		// unit.
		while (i + 1 < sizes.length && value >= sizes[i + 1])
			i++;
		return String.format(format, value / sizes[i]) + symbols[i];
	}
}
