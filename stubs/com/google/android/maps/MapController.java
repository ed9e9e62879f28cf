// Stand-in for the Google Maps add-on's MapController: moves and zooms the MapView at once.
package com.google.android.maps;

public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns nothing, where the real setZoom returns the new zoom level.
	 */
	public void setZoom(int zoom) {
		mapView.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}

	// Takes the largest zoom at which the view still holds both spans.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MAX_ZOOM;
		mapView.setZoom(zoom);
		while (zoom > MIN_ZOOM && (mapView.getLatitudeSpan() < latSpanE6 || mapView.getLongitudeSpan() < lonSpanE6))
			mapView.setZoom(--zoom);
	}
}
