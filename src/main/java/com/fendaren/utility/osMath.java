/*
 * Spherical-earth helpers for measuring a drawn shape. They give the distance and initial bearing
 * between two coordinates, the angle at a corner built from two bearings, a compass name for a
 * bearing, and a planar polygon area. Area_IrregularPolygone takes flat x/y points, not
 * coordinates, so its result is in the square of whatever unit the points use.
 */
package com.fendaren.utility;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Geometry on the earth's surface. Distances are in kilometres, angles in degrees.
 */
public class osMath {
	static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Sixteen names run clockwise from north, each covering 22.5 degrees.
	 */
	static final String[] WAY_NAMES = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W",
		"WNW", "NW", "NNW" };

	// Great-circle distance by the haversine formula.
	public static double Distance_BetweenTwoGeoPoints(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
			* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// For example, two points 0.001344 degrees of longitude apart at latitude 48 give 6371 ·
		// 2.346e-5 · cos 48° ≈ 0.100 km.
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Sets angle to the angle at ref between the directions to A and to B, from 0 to 180, and
	 * distance to the distance from A to B.
	 */
	public static void GetGeoTriangleParams(double ALat, double ALon, double refLat, double refLon, double BLat,
		double BLon, AtomicReference<Double> angle, AtomicReference<Double> distance) {
		double a = Math.abs(Angle_BetweenTwoGeoPoints(refLat, refLon, ALat, ALon)
			- Angle_BetweenTwoGeoPoints(refLat, refLon, BLat, BLon));
		// Folds the difference into the range 0 to 180. Bearings 350 and 10 differ by 340, which
		// gives 20.
		if (a > 180.0)
			a = 360.0 - a;
		angle.set(a);
		distance.set(Distance_BetweenTwoGeoPoints(ALat, ALon, BLat, BLon));
	}

	// Shoelace formula; the sign of the sum only tells the direction of the corners.
	public static double Area_IrregularPolygone(ArrayList<PointF> points) {
		double sum = 0.0;
		for (int i = 0; i < points.size(); i++) {
			PointF p1 = points.get(i);
			// The modulo joins the last point back to the first. Fewer than three points make the
			// terms cancel, giving 0.
			PointF p2 = points.get((i + 1) % points.size());
			// Casting to double before multiplying keeps the float products from losing precision.
			// For the unit square (0,0), (1,0), (1,1), (0,1) the terms are 0, 1, 1, 0, so the sum
			// is 2 and the area is 1.
			sum += (double) p1.x * p2.y - (double) p2.x * p1.y;
		}
		return Math.abs(sum) / 2.0;
	}

	// Initial bearing from the first point to the second, clockwise from north, 0 up to 360.
	public static double Angle_BetweenTwoGeoPoints(double lat1, double lon1, double lat2, double lon2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		// atan2 gives -180 to 180. Adding 360 and taking the remainder moves this to 0 up to 360,
		// so due west, -90, becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}

	// The nearest of the 16 compass points, 22.5 degrees apart.
	public static String GetWayNameFromNorthAccurate(double degrees) {
		// Negative input is first moved into 0 to 360. 350 / 22.5 = 15.6 rounds to 16, which the
		// modulo turns back to 0, N; 100 gives 4.4, which is E.
		int index = (int) Math.round(((degrees % 360.0) + 360.0) % 360.0 / 22.5);
		return WAY_NAMES[index % WAY_NAMES.length];
	}
}
