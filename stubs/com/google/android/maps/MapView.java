// Stand-in for the Google Maps add-on's MapView. It draws no tiles: a plain background, one
// colour for satellite and another for the map view, under the overlays. A drag moves the map
// with the finger; a tap without a drag goes to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MapController.MIN_ZOOM;
	private boolean satellite;

	private float lastX;
	private float lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		invalidate();
	}

	int getZoom() {
		return zoom;
	}

	void setZoom(int zoom) {
		this.zoom = zoom;
		invalidate();
	}

	public int getLatitudeSpan() {
		return Math.abs(getProjection().fromPixels(0, 0).getLatitudeE6()
			- getProjection().fromPixels(0, getHeight()).getLatitudeE6());
	}

	public int getLongitudeSpan() {
		return Math.abs(getProjection().fromPixels(getWidth(), 0).getLongitudeE6()
			- getProjection().fromPixels(0, 0).getLongitudeE6());
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public void setBuiltInZoomControls(boolean on) {
		// The stand-in has no zoom controls to show.
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(46, 64, 46) : Color.rgb(236, 230, 214));
		// Each overlay is drawn once with shadow false, whereas the real MapView also calls draw
		// with shadow true first.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - lastX;
			float dy = event.getY() - lastY;
			if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				break;
			dragging = true;
			setCenter(getProjection().fromPixels(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy)));
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint tapped = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				// Taps go to the overlays from first to last, whereas the real MapView offers a
				// tap to the most recently added overlay first.
				for (Overlay overlay : overlays)
					if (overlay.onTap(tapped, this))
						break;
			}
			break;
		}
		return true;
	}
}
