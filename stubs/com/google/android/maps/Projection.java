// Stand-in for the Google Maps add-on's Projection: spherical Mercator on a world of
// 256 * 2^zoom pixels, with the map centre in the middle of the view.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A concrete class in this stub, whereas the add-on's Projection is an interface; results follow
 * the MapView's centre, zoom and size.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoom());
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(GeoPoint point) {
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in) - worldX(center) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in) - worldY(center) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double wx = worldX(center) + x - mapView.getWidth() / 2.0;
		double wy = worldY(center) + y - mapView.getHeight() / 2.0;
		double lon = wx / worldSize() * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize()))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
