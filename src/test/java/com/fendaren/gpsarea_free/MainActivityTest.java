/*
 * Drives MainActivity end to end under Robolectric with native graphics, so drawn map frames hold
 * real pixels. Helpers turn metre offsets from a fixed origin into map points and GPS fixes, find
 * buttons by their visible text and press dialog buttons. After each action they run the main
 * looper so that posted work finishes before the assertions. Every test builds a fresh activity
 * through start, and the static flags and default locale are reset around each test because that
 * state outlives any one activity. Several labels only settle after a frame is drawn, which is why
 * tests call frame between steps.
 */
package com.fendaren.gpsarea_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	static final double LAT = 48.0;
	static final double LON = 11.0;
	// Metres a degree of latitude at the earth radius osMath uses.
	static final double M_PER_DEG = 6371000.0 * Math.PI / 180.0;

	Application app = RuntimeEnvironment.getApplication();
	LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		// Both are static, so a value set in one test would otherwise carry into the next.
		MainActivity.TRACKING_MODE = false;
		MainActivity.APP_FREE_FLAG = true;
	}

	@After
	public void tearDown() {
		// The language test changes the JVM default locale, which SetDefaultLanguage reads.
		Locale.setDefault(Locale.US);
	}

	void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	void restart() {
		// The old activity is destroyed first, so the new one shows only what was saved, such as
		// the UserDefaults preferences.
		controller.pause().stop().destroy();
		start();
	}

	static GeoPoint point(double north, double east) {
		// One degree of latitude is 6371000 · π / 180 ≈ 111195 m, and east offsets also divide by
		// cos 48° ≈ 0.669. So point(0, 100) lies 100 / 74404 ≈ 0.001344 degrees east, at longitude
		// E6 11001344. Rounding to microdegrees makes fix and point give identical coordinates.
		return new GeoPoint((int) Math.round((LAT + north / M_PER_DEG) * 1E6), (int) Math.round((LON + east
			/ (M_PER_DEG * Math.cos(Math.toRadians(LAT)))) * 1E6));
	}

	static Location fix(double north, double east) {
		GeoPoint p = point(north, east);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The coordinates come from the rounded GeoPoint, so gps.latitude compares exactly with
		// point(...).getLatitudeE6() / 1E6.
		location.setLatitude(p.getLatitudeE6() / 1E6);
		location.setLongitude(p.getLongitudeE6() / 1E6);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	void sendFix(double north, double east) {
		// Updates come at most every MIN_GPS_TIME.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		shadowOf(locationManager).simulateLocation(fix(north, east));
		// Delivers the simulated fix to the registered listeners on the main looper.
		ShadowLooper.idleMainLooper();
	}

	static View find(View view, String text) {
		// Depth-first search returning the first match, or null. Buttons are TextViews too, so
		// they are found by their label.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	void click(View view) {
		// performClick returns true only when a click listener ran, so this also checks that the
		// view is wired.
		assertTrue(view.performClick());
		ShadowLooper.idleMainLooper();
	}

	void click(String word) {
		click(find(activity.getWindow().getDecorView(), word));
	}

	void add(double north, double east) {
		// Corners are placed by centring the map on the point and pressing Add.
		activity.mapView.getController().animateTo(point(north, east));
		click("Add");
	}

	void addSquare() {
		add(0, 0);
		add(0, 100);
		add(100, 100);
		add(100, 0);
		// The fifth corner lies half a metre from the first and closes the 100 m square; the count
		// drops to 4 after the next frame.
		add(0.5, 0.5);
	}

	Bitmap frame() {
		View map = activity.mapView;
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing also updates labels such as count and area, which tests read afterwards.
		map.draw(new Canvas(bitmap));
		return bitmap;
	}

	static AlertDialog dialog() {
		// This is null when no dialog has been shown in the test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	// Fills the text field of the latest input dialog.
	static void type(String text) {
		((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(text);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	static double number(TextView label) {
		// Takes the number before the first space, so "100.12 m" gives 100.12. Labels without a
		// space, such as "90°", do not parse.
		return Double.parseDouble(label.getText().toString().split(" ")[0]);
	}

	Intent nextStarted() {
		// Each call takes one intent off the queue of started activities.
		return shadowOf(app).getNextStartedActivity();
	}

	void assertBuyPrompt() {
		assertTrue(message().contains("Please buy Paid Version"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the store page of the paid package.
		assertEquals(Uri.parse("market://details?id=com.fendaren.gpsarea"), nextStarted().getData());
	}

	@Test
	public void start_showsEmptyFormTurnsOnGpsAndWiFiAndCallsBackgroundUrl() throws Exception {
		// Listens on localhost port 8080 for the background request. The handler records each URI
		// and answers 204 with no body, which is the -1 length.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		final ArrayBlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		// GPS and WiFi are both off before start, so start-up must act on each.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		try {
			start();
			// The request comes from a background thread, so this waits up to 10 s. A timeout
			// yields null and fails here.
			assertTrue(requests.poll(10, TimeUnit.SECONDS).contains("YOUR_APP_CODE"));
		} finally {
			// The server is stopped even on failure so the port is freed.
			server.stop(0);
		}
		assertEquals("-", activity.lblLength.getText().toString());
		assertEquals("-", activity.lblArea.getText().toString());
		assertEquals("#0", activity.lblCount.getText().toString());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		assertTrue(wifi.isWifiEnabled());
		// The default Locale.US maps to index 0, which is stored at first start.
		assertEquals(0, app.getSharedPreferences("UserDefaults", 0).getInt("selectedLanguageIndex", -1));
	}

	@Test
	public void firstFix_centresMapDrawsPinAndStopsUpdates_gpsButtonRestartsThem() {
		start();
		// The first fix centres the map and draws the pin. The two colours are probes at 10 px and
		// 2 px above the pin's point.
		sendFix(10, 20);
		assertEquals(point(10, 20).getLatitudeE6(), activity.mapView.getMapCenter().getLatitudeE6());
		assertEquals(point(10, 20).getLongitudeE6(), activity.mapView.getMapCenter().getLongitudeE6());
		Point pin = activity.mapView.getProjection().toPixels(point(10, 20), null);
		Bitmap bitmap = frame();
		assertEquals(0xFFE53935, bitmap.getPixel(pin.x, pin.y - 10));
		assertEquals(0xFF00C853, bitmap.getPixel(pin.x, pin.y - 2));

		// Updates stopped after the first fix, so this one leaves gps.latitude unchanged.
		sendFix(50, 50);
		assertEquals(point(10, 20).getLatitudeE6() / 1E6, activity.gps.latitude, 1E-9);

		activity.mapView.getController().animateTo(point(-300, -300));
		// GPS recentres on the last fix and restarts updates, so the next fix is taken.
		click("GPS");
		assertEquals(point(10, 20).getLatitudeE6(), activity.mapView.getMapCenter().getLatitudeE6());
		sendFix(50, 50);
		assertEquals(point(50, 50).getLatitudeE6() / 1E6, activity.gps.latitude, 1E-9);
	}

	@Test
	public void addPoint_measuresSquareClosesRingAndStartsNewShape() {
		start();
		add(0, 0);
		add(0, 100);
		// Two corners give one edge of about 100 m but no angle yet.
		assertEquals(100, number(activity.lblLength), 0.5);
		assertEquals("-", activity.lblAngle.getText().toString());
		add(100, 100);
		assertEquals("90°", activity.lblAngle.getText().toString());
		add(100, 0);
		add(0.5, 0.5);
		// The closing corner still counts until a frame is drawn. Only then does the ring close to
		// 4 corners, with a perimeter of 400 m, an area of about 10000 m² and a volume equal to
		// the area, meaning depth 1.
		assertEquals("#5", activity.lblCount.getText().toString());
		assertEquals("-", activity.lblArea.getText().toString());
		Bitmap bitmap = frame();
		assertEquals("#4", activity.lblCount.getText().toString());
		assertEquals(400, number(activity.lblLength), 1);
		assertTrue(activity.lblArea.getText().toString().endsWith(" m²"));
		assertEquals(10000, number(activity.lblArea), 50);
		assertEquals(10000, number(activity.lblVolume), 100);
		Point corner = activity.mapView.getProjection().toPixels(point(0, 0), null);
		assertEquals(0xFF1565C0, bitmap.getPixel(corner.x, corner.y));

		// The free build stops a sixth corner before the ring is cleared.
		MainActivity.APP_FREE_FLAG = false;
		// With the ring closed and the paid flag set, adding starts a new shape of one corner.
		add(300, 300);
		frame();
		assertEquals("#1", activity.lblCount.getText().toString());
		assertEquals("-", activity.lblArea.getText().toString());
	}

	@Test
	public void drawingModes_highlightButtonClearCornersAndLimitThem() {
		start();
		add(0, 0);
		// Length mode clears the existing corners and highlights its own button.
		click(activity.btnLength);
		assertEquals(R.drawable.menu_active, shadowOf(activity.btnLength.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.empty, shadowOf(activity.btnArea.getBackground()).getCreatedFromResId());
		assertEquals("#0", activity.lblCount.getText().toString());
		add(0, 0);
		add(0, 100);
		add(0, 200);
		// Length mode keeps at most two corners, so the third starts over with one.
		assertEquals("#1", activity.lblCount.getText().toString());

		click(activity.btnAngle);
		assertEquals(R.drawable.menu_active, shadowOf(activity.btnAngle.getBackground()).getCreatedFromResId());
		add(0, 0);
		add(0, 100);
		add(100, 100);
		// Angle mode holds three corners, and a fourth starts over.
		assertEquals("#3", activity.lblCount.getText().toString());
		add(200, 200);
		assertEquals("#1", activity.lblCount.getText().toString());

		click(activity.btnArea);
		assertEquals(R.drawable.menu_active, shadowOf(activity.btnArea.getBackground()).getCreatedFromResId());
		// Switching back to area clears the corners.
		assertEquals("#0", activity.lblCount.getText().toString());
	}

	@Test
	public void backAndClear_removeCornersAndReopenTheRing() {
		start();
		addSquare();
		frame();
		// Back removes the closing corner and reopens the ring, leaving 4 corners and no area.
		click("Back");
		frame();
		assertEquals("#4", activity.lblCount.getText().toString());
		assertEquals("-", activity.lblArea.getText().toString());

		add(0, 0);
		frame();
		click("Clear");
		assertEquals("Do you want to delete ?", message());
		// The negative button keeps the corners; the positive one clears them.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("#4", activity.lblCount.getText().toString());
		click("Clear");
		press(DialogInterface.BUTTON_POSITIVE);
		frame();
		assertEquals("#0", activity.lblCount.getText().toString());
		assertEquals("-", activity.lblLength.getText().toString());
	}

	@Test
	public void dialogs_listEdgesAnglesAndAreaUnits() {
		start();
		addSquare();
		click(activity.lblLength);
		// Until a frame closes the ring, the edge list has no compass directions.
		assertFalse(message().contains("("));
		frame();
		click(activity.lblLength);
		String[] edges = message().split("\n");
		assertEquals(4, edges.length);
		// Each edge of the closed ring shows its length, its compass name and its bearing.
		assertTrue(edges[0], edges[0].matches("Edge 1 : 100\\.\\d\\d m \\(S, 180°\\)"));
		assertTrue(edges[1], edges[1].endsWith("(E, 90°)"));
		assertTrue(edges[2], edges[2].endsWith("(N, 0°)"));
		assertTrue(edges[3], edges[3].endsWith("(W, 270°)"));

		click(activity.lblAngle);
		assertEquals("Corner 2 : 90°\nCorner 3 : 90°\nCorner 4 : 90°\n", message());

		click(activity.lblArea);
		String[] areas = message().split("\n");
		// One line per area unit, in UnitType order without the angle: index 4 is hectares and
		// index 10 acres, and 10000 / 4046.8564224 ≈ 2.47 ac. Both sides of 10000 are accepted
		// because the measured area is not exact.
		assertEquals(12, areas.length);
		assertTrue(areas[0], areas[0].matches("100\\d\\d\\.\\d m²|99\\d\\d\\.\\d+ m²"));
		assertTrue(areas[4], areas[4].matches("1\\.00\\d+ ha|0\\.99\\d+ ha"));
		assertTrue(areas[10], areas[10].matches("2\\.47\\d+ ac"));
	}

	@Test
	public void depth_setsVolumeAndIgnoresText() {
		start();
		addSquare();
		frame();
		click(activity.lblVolume);
		type("2");
		press(DialogInterface.BUTTON_POSITIVE);
		// Volume is area times depth.
		assertEquals(2.0, activity.depth, 0);
		assertEquals(2 * activity.area, number(activity.lblVolume), 10);

		click(activity.lblVolume);
		type("abc");
		press(DialogInterface.BUTTON_POSITIVE);
		// Text that is not a number leaves the depth unchanged.
		assertEquals(2.0, activity.depth, 0);
	}

	@Test
	public void location_showsCentreAndGeocoderAddress() {
		start();
		activity.mapView.getController().animateTo(point(0, 0));
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Marienplatz 1");
		address.setAddressLine(1, "Munich");
		// The Geocoder is a private field of osLocationManager, so it is read by reflection and
		// its shadow is given a prepared result.
		Geocoder geocoder = ReflectionHelpers.getField(activity.gps, "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));
		click(activity.lblLocation);
		// The title is the map centre with six decimals, and the message is the address lines
		// joined by newlines.
		assertEquals("48.000000°, 11.000000°", shadowOf(dialog()).getTitle().toString());
		assertEquals("Marienplatz 1\nMunich", message());
	}

	@Test
	public void mapType_switchesSatelliteBackground() {
		start();
		assertTrue(activity.mapView.isSatellite());
		int satellite = frame().getPixel(2, 2);
		click("Map");
		assertFalse(activity.mapView.isSatellite());
		// Pixel (2,2) differs between map types, which shows the background was redrawn.
		assertNotEquals(satellite, frame().getPixel(2, 2));
		click("Map");
		assertTrue(activity.mapView.isSatellite());
	}

	@Test
	public void languages_firstStartTakesDeviceLanguageAndChoiceIsKept() {
		Locale.setDefault(Locale.GERMANY);
		start();
		// A German default locale picks index 1 at first start and stores it.
		assertEquals(1, app.getSharedPreferences("UserDefaults", 0).getInt("selectedLanguageIndex", -1));
		click("Settings");
		// Settings item 0 opens the language list, whose title is already German; item 0 in that
		// list is English.
		choose(0);
		assertEquals("Sprachen", shadowOf(dialog()).getTitle().toString());
		choose(0);
		click("Clear");
		assertEquals("Warning", shadowOf(dialog()).getTitle().toString());

		click("Settings");
		choose(0);
		choose(1);
		click("Clear");
		assertEquals("Warnung", shadowOf(dialog()).getTitle().toString());
		assertEquals("Ja", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		Locale.setDefault(Locale.US);
		MainActivity.language.selectedLanguageIndex = 0;
		restart();
		// At later starts the stored choice wins over the device language.
		assertEquals(1, MainActivity.language.selectedLanguageIndex);
	}

	@Test
	public void units_imperialConvertsLabelsAndIsKept() {
		start();
		addSquare();
		frame();
		click("Settings");
		choose(1);
		// Settings item 1, then item 1, selects imperial. That gives 400 m / 0.3048 ≈ 1312 ft and
		// 10000 m² / 4046.86 ≈ 2.47 ac.
		choose(1);
		assertEquals(400 / 0.3048, number(activity.lblLength), 3);
		assertTrue(activity.lblLength.getText().toString().endsWith(" ft"));
		assertTrue(activity.lblArea.getText().toString().endsWith(" ac"));
		assertEquals(10000 / 4046.8564224, number(activity.lblArea), 0.02);
		assertTrue(activity.lblVolume.getText().toString().endsWith(" ft³"));

		restart();
		// The unit choice persists across the restart.
		addSquare();
		frame();
		assertTrue(activity.lblLength.getText().toString().endsWith(" ft"));
	}

	@Test
	public void tracking_addsFixesFiveMetresApartAndStopClosesTheRing() {
		start();
		sendFix(0, 0);
		click("Settings");
		choose(2);
		// Settings item 2, then item 0, toggles tracking, and the current fix becomes the first
		// corner.
		choose(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTracking).getVisibility());
		assertEquals("#1", activity.lblCount.getText().toString());
		sendFix(0, 10);
		// This fix is 2 m from the last kept one, under the 5 m step, so it is dropped. The fix at
		// (10, 10) is kept and the map follows it.
		sendFix(0, 12);
		sendFix(10, 10);
		assertEquals(point(10, 10).getLatitudeE6(), activity.mapView.getMapCenter().getLatitudeE6());

		click("Settings");
		choose(2);
		choose(0);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgTracking).getVisibility());
		frame();
		// Stopping closes the ring (0,0), (0,10), (10,10), a right triangle of 10 · 10 / 2 = 50
		// m².
		assertEquals("#3", activity.lblCount.getText().toString());
		assertEquals(50, number(activity.lblArea), 1);

		controller.pause().stop().destroy();
		// Destroying the activity unregisters every location listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void map_dragMovesCentreAndTapOnCornerShowsIt() {
		start();
		add(0, 0);
		GeoPoint before = activity.mapView.getMapCenter();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Dragging 60 px right and 30 px down moves the centre west and north. No dialog opens,
		// since a drag is not a tap.
		touch(MotionEvent.ACTION_MOVE, 140, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 130);
		touch(MotionEvent.ACTION_UP, 160, 130);
		assertTrue(activity.mapView.getMapCenter().getLongitudeE6() < before.getLongitudeE6());
		assertTrue(activity.mapView.getMapCenter().getLatitudeE6() > before.getLatitudeE6());
		assertNull(dialog());
		click("Add");
		assertEquals("#2", activity.lblCount.getText().toString());

		Point corner = activity.mapView.getProjection().toPixels(point(0, 0), null);
		// A tap a few pixels off a corner still hits it, and the dialog numbers corners from 0.
		touch(MotionEvent.ACTION_DOWN, corner.x + 3, corner.y + 2);
		touch(MotionEvent.ACTION_UP, corner.x + 3, corner.y + 2);
		assertEquals("Corner 0 : ", shadowOf(dialog()).getTitle().toString());
		assertEquals("Latitude : 48.000000°\nLongitude : 11.000000°", message());
	}

	void touch(int action, int x, int y) {
		// Down time, event time and meta state are all 0; only the action and the position matter.
		activity.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void freeBuild_capsCornersAndPromptsToBuyForSaveOpenAndMail() {
		start();
		// Five corners 50 m apart reach the free cap without a prompt.
		for (int i = 0; i < 5; i++)
			add(0, i * 50);
		assertNull(dialog());
		// The sixth corner is refused, the count stays at 5, and the buy prompt appears.
		add(0, 300);
		assertEquals("#5", activity.lblCount.getText().toString());
		assertBuyPrompt();
		click("Save");
		assertBuyPrompt();
		click("Open");
		assertBuyPrompt();
		click("Mail");
		assertBuyPrompt();
	}

	@Test
	public void paidBuild_savesOpensDeletesAndMailsKml() throws Exception {
		MainActivity.APP_FREE_FLAG = false;
		start();
		addSquare();
		frame();
		click("Save");
		type("field.kml");
		press(DialogInterface.BUTTON_POSITIVE);
		File file = new File(Environment.getExternalStorageDirectory(), "GPSArea/field.kml");
		String kml = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// Corners are written as longitude, latitude, altitude with six decimals; 11.001344 is the
		// longitude of point(0, 100).
		assertTrue(kml, kml.contains("<coordinates>11.000000,48.000000,0\n11.001344,"));

		click("Clear");
		press(DialogInterface.BUTTON_POSITIVE);
		// The map is moved far away and zoomed out, so loading must recentre and zoom.
		activity.mapView.getController().animateTo(point(5000, 5000));
		activity.mapView.getController().setZoom(5);
		click("Open");
		assertEquals("field.kml", shadowOf(dialog()).getItems()[0].toString());
		choose(0);
		press(DialogInterface.BUTTON_POSITIVE);
		frame();
		assertEquals("#4", activity.lblCount.getText().toString());
		assertEquals(10000, number(activity.lblArea), 50);
		// Loading centres on the square's middle, point(50, 50), within 2 microdegrees. The
		// square's height of 100 m ≈ 899 microdegrees must then fit a latitude span above 900 and
		// below four times that.
		assertEquals(point(50, 50).getLatitudeE6(), activity.mapView.getMapCenter().getLatitudeE6(), 2);
		assertTrue(activity.mapView.getLatitudeSpan() > 900 && activity.mapView.getLatitudeSpan() < 4 * 900);

		click("Open");
		choose(0);
		// The negative button of the open dialog asks to delete the chosen file.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Do you want to delete ?", shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());

		click("Mail");
		type("mail.kml");
		press(DialogInterface.BUTTON_POSITIVE);
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The mailed file holds the same KML as the saved one.
		assertEquals(kml, new String(java.nio.file.Files.readAllBytes(attached.toPath()), "UTF-8"));
	}
}
