/*
 * Checks the utility classes under Robolectric, which supplies Android types such as PointF,
 * Criteria and the application context on the plain JVM. Each test builds fixed inputs, calls one
 * method and compares the result with a literal expectation, using a tolerance for floating-point
 * values. The language test changes the JVM-wide default locale and puts US back in a finally
 * block, so later tests are not affected. The file test relies on the directory being empty before
 * it writes, because the first assertion checks that.
 */
package com.fendaren.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.location.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
	@Test
	public void osMath_distancesBearingsAnglesAndAreas() {
		// One degree of latitude along a meridian is expected to be 111.19, which matches 6371 × π
		// / 180 for a sphere of radius 6371.
		assertEquals(111.19, osMath.Distance_BetweenTwoGeoPoints(48, 11, 49, 11), 0.01);
		// Going from longitude 11 to 10 on the equator is due west and gives 270, while the next
		// line going north gives 0, so bearings run clockwise from north.
		assertEquals(270.0, osMath.Angle_BetweenTwoGeoPoints(0, 11, 0, 10), 1E-9);
		assertEquals(0.0, osMath.Angle_BetweenTwoGeoPoints(0, 11, 1, 11), 1E-9);

		// Directions 10° either side of north meet at 20°, not 340°.
		AtomicReference<Double> angle = new AtomicReference<Double>(0.0);
		AtomicReference<Double> distance = new AtomicReference<Double>(0.0);
		// The middle pair is the vertex and 0.1763 is about tan 10°; both results come back
		// through the AtomicReference holders.
		osMath.GetGeoTriangleParams(1, 0.1763, 0, 0, 1, -0.1763, angle, distance);
		assertEquals(20.0, angle.get(), 0.1);
		// The distance output is expected to equal the span between the two outer points.
		assertEquals(osMath.Distance_BetweenTwoGeoPoints(1, 0.1763, 1, -0.1763), distance.get(), 1E-12);

		// With 16 sectors of 22.5°, N ends at 11.25, so 11.2 is N and 11.3 is NNE.
		assertEquals("N", osMath.GetWayNameFromNorthAccurate(11.2));
		assertEquals("NNE", osMath.GetWayNameFromNorthAccurate(11.3));
		// 337.5 is exactly the boundary and falls to NNW; 359.9 wraps back to N.
		assertEquals("NNW", osMath.GetWayNameFromNorthAccurate(337.5));
		assertEquals("N", osMath.GetWayNameFromNorthAccurate(359.9));

		ArrayList<PointF> square = new ArrayList<PointF>(Arrays.asList(new PointF(0, 0), new PointF(0, 10),
			new PointF(10, 10), new PointF(10, 0)));
		assertEquals(100.0, osMath.Area_IrregularPolygone(square), 1E-9);
		java.util.Collections.reverse(square);
		// Reversing the vertex order flips the winding, and the same 100 is still expected, so the
		// area comes back unsigned.
		assertEquals(100.0, osMath.Area_IrregularPolygone(square), 1E-9);
	}

	@Test
	public void osUnitConverter_picksUnitBySize() {
		osUnitConverter c = new osUnitConverter();
		osUnitConverter.Type m = osUnitConverter.Type.METRIC;
		osUnitConverter.Type i = osUnitConverter.Type.IMPERIAL;
		assertEquals("999.90 m", c.GetAutoLengthUnit(m, "%.2f", 999.9));
		// The metric length switches from metres to km at exactly 1000 m.
		assertEquals("1.00 km", c.GetAutoLengthUnit(m, "%.2f", 1000));
		// 5279 ft is one foot short of a mile, so feet are kept.
		assertEquals("5279 ft", c.GetAutoLengthUnit(i, "%.0f", 5279 * 0.3048));
		// 1609.344 m is one international mile.
		assertEquals("1.00 mi", c.GetAutoLengthUnit(i, "%.2f", 1609.344));
		assertEquals("9999 m²", c.GetAutoAreaUnit(m, "%.0f", 9999));
		// 10000 m² is the first value shown as hectares, and 2E6 in the next line moves on to km².
		assertEquals("1.00 ha", c.GetAutoAreaUnit(m, "%.2f", 10000));
		assertEquals("2.00 km²", c.GetAutoAreaUnit(m, "%.2f", 2E6));
		// 4046.8564224 m² is one acre, and 2589988.110336 m² in the next line is one square mile.
		assertEquals("1.00 ac", c.GetAutoAreaUnit(i, "%.2f", 4046.8564224));
		assertEquals("1.00 mi²", c.GetAutoAreaUnit(i, "%.2f", 2589988.110336));
		// One cubic metre is expected as 35.31 ft³, so the volume input is in cubic metres.
		assertEquals("35.31 ft³", c.GetAutoVolumeUnit(i, "%.2f", 1));
		// One acre gives 4 roods.
		assertEquals("4.00 ro", c.GetConvertedUnit(osUnitConverter.UnitType.AREA_ROODS, "%.2f", 4046.8564224));
	}

	@Test
	public void osLanguage_fallsBackToEnglish() {
		osLanguage language = new osLanguage();
		Locale.setDefault(Locale.FRANCE);
		try {
			language.SetDefaultLanguage();
		} finally {
			Locale.setDefault(Locale.US);
		}
		// An unsupported locale such as France is expected to fall back to index 0.
		assertEquals(0, language.selectedLanguageIndex);
		language.selectedLanguageIndex = 1;
		assertEquals("Ecke", language.GetWord("Corner"));
		// A word with no entry for the language is expected to come back unchanged.
		assertEquals("Metric", language.GetWord("Metric"));
		language.selectedLanguageIndex = 29;
		assertEquals("Corner", language.GetWord("Corner"));
	}

	@Test
	public void osFileManager_listsOnlyMatchingNames() {
		// A null first argument is passed throughout; the folder must list nothing before the
		// writes.
		assertTrue(osFileManager.GetFilesInDirectory(null, "GPSArea", "*.kml").isEmpty());
		for (String name : new String[] { "b.kml", "a.kml", "a.kml.bak", "akml" })
			osFileManager.WriteTextFile(null, "GPSArea", name, name);
		// Only names ending in ".kml" match, so "a.kml.bak" and "akml" are left out, and the list
		// is expected in sorted order even though b.kml was written first.
		assertEquals(Arrays.asList("a.kml", "b.kml"), osFileManager.GetFilesInDirectory(null, "GPSArea", "*.kml"));
	}

	@Test
	public void osLocationManager_addressIsEmptyWithoutResult() {
		osLocationManager gps = new osLocationManager(RuntimeEnvironment.getApplication(), new Criteria());
		// Under Robolectric no address is found, and the result is expected as an empty string
		// rather than null.
		assertEquals("", gps.GetAddress(48, 11));
	}
}
