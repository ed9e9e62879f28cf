/*
 * Measures length, area, volume and angles of shapes traced on a map, with corners added by hand
 * at the map center or from GPS fixes in tracking mode. The corners live in one list inside
 * CustomItemizedOverlay: AddOverlay appends to it, draw renders it and decides whether the shape
 * is closed, and UpdateForm recomputes the measurements and labels from it. A shape counts as
 * closed when its last entry lies at zero distance from its first, which happens through snapping
 * in AddOverlay or when tracking stops. GetKMLFormat and Open turn the same list into KML text and
 * back, and the button handlers connect these calls to dialogs.
 */
package com.fendaren.gpsarea_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.fendaren.utility.osFileManager;
import com.fendaren.utility.osGUI;
import com.fendaren.utility.osIO;
import com.fendaren.utility.osLanguage;
import com.fendaren.utility.osLocationManager;
import com.fendaren.utility.osMath;
import com.fendaren.utility.osUnitConverter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends MapActivity {

	/**
	 * Receives fixes from gps. Only onLocationChanged acts; the three provider callbacks are left
	 * empty.
	 */
	public class GPSLocationListener implements LocationListener {
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Only the first fix recenters the map, because homeFlag is set right after. Later
			// fixes leave the user's panning alone.
			if (!homeFlag)
				mapView.getController().animateTo(
					new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
			mapView.invalidate();
			homeFlag = true;
			// Outside tracking one fix is enough, so updates stop. In tracking each fix becomes a
			// candidate corner, and AddPointForTracking reads gps.latitude and gps.longitude
			// rather than the Location passed here.
			if (!TRACKING_MODE)
				gps.Stop();
			else
				AddPointForTracking();
		}
	}

	/**
	 * Sets how many entries AddOverlay keeps before starting over: two for a length, three for an
	 * angle, and no mode limit for an area.
	 */
	public enum DrawingMode {
		MODE_LENGTH, MODE_AREA, MODE_ANGLE
	}

	/**
	 * Static, so every instance shares it. The value 2 makes OpenUserDefaults pick language index
	 * 29 when no language was saved.
	 */
	static int APP_LANGUAGE_ID = 1;
	/**
	 * Static flag read by the listener, AddPointForTracking, btnAddPoint_Click and the length and
	 * angle mode buttons. Only the Tracking entry of the settings dialog changes it.
	 */
	static boolean TRACKING_MODE = false;

	/**
	 * Static and final, so every instance shares the language choice, and it persists across
	 * activity recreation within the process.
	 */
	final static osLanguage language = new osLanguage();

	static int selectedUnit = 0;
	double length = 0.0;
	double area = 0.0;
	double volume = 0.0;
	double angle = 0.0;

	/**
	 * Stays false until the first fix arrives. After that, onLocationChanged no longer moves the
	 * map.
	 */
	boolean homeFlag = false;
	osUnitConverter.Type unitConverterType = osUnitConverter.Type.METRIC;
	osUnitConverter unitConverter = new osUnitConverter();

	TextView lblLength;
	TextView lblArea;
	TextView lblVolume;
	TextView lblAngle;
	TextView lblLocation;
	TextView lblCount;

	ImageButton btnLength;
	ImageButton btnArea;
	ImageButton btnAngle;

	CustomItemizedOverlay itemizedOverlay;
	MapView mapView;

	osLocationManager gps = null;
	GPSLocationListener listener = new GPSLocationListener();
	/**
	 * Set only inside CustomItemizedOverlay.draw, which clears it and sets it again on each pass.
	 * Between draws it reflects the list as last drawn; UpdateForm, AddOverlay and btnEdges_Click
	 * only read it.
	 */
	boolean polygonFinishedFlag = false;

	/**
	 * Gates Open, Save, Mail and the corner limit. While it is true, those actions show the
	 * purchase dialog instead.
	 */
	static boolean APP_FREE_FLAG = true;
	String appCode = "YOUR_APP_CODE";

	/**
	 * AddOverlay and AddPointForTracking refuse a new entry once the list already holds more than
	 * this many. That allows at most five entries, for example four corners plus the closing copy
	 * of the first.
	 */
	int APP_FREE_SIZE = 4;
	String APP_FOLDER_NAME = "GPSArea";
	String APP_FILE_NAME = "gpsarea.kml";
	String APP_FILE_EXT = ".kml";

	/**
	 * Passed unchanged to the gps start calls. MIN_GPS_DISTANCE also sets the spacing check in
	 * AddPointForTracking.
	 */
	int MIN_GPS_TIME = 1000;
	int MIN_GPS_DISTANCE = 5;

	/**
	 * Multiplier applied to the area in UpdateForm. The default of 1 makes the volume equal the
	 * area until btnVolume_Click changes it.
	 */
	double depth = 1;

	DrawingMode drawingMode = DrawingMode.MODE_AREA;

	/**
	 * Stores the language index and the unit type's ordinal in the private UserDefaults
	 * preferences. OpenUserDefaults reads back the same two keys.
	 */
	public void SaveUserDefaults() {
		SharedPreferences settings = getSharedPreferences("UserDefaults", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();

		prefEditor.putInt("selectedLanguageIndex", language.selectedLanguageIndex);
		prefEditor.putInt("selectedUnitIndex", unitConverterType.ordinal());

		prefEditor.commit();
	}

	public void OpenUserDefaults() {
		SharedPreferences settings = getSharedPreferences("UserDefaults", MODE_PRIVATE);
		language.selectedLanguageIndex = settings.getInt("selectedLanguageIndex", -1);
		// Any stored value other than 1 selects METRIC, including the -1 returned when nothing was
		// saved.
		int selectedUnitIndex = settings.getInt("selectedUnitIndex", -1);
		if (selectedUnitIndex == 1)
			unitConverterType = osUnitConverter.Type.IMPERIAL;
		else
			unitConverterType = osUnitConverter.Type.METRIC;

		// Default Language
		if (language.selectedLanguageIndex == -1) {
			// A value of -1 means the key was never written. A language is chosen here and saved
			// at once, so the next start takes the stored value instead.
			language.selectedLanguageIndex = 0;
			if (APP_LANGUAGE_ID == 2) {
				language.selectedLanguageIndex = 29;
			} else
				language.SetDefaultLanguage();
			SaveUserDefaults();
		}
	}

	/**
	 * Builds a KML document with a single Placemark whose Polygon outer ring lists every entry of
	 * the corner list in order, including the closing copy of the first corner when the shape is
	 * closed. Any serializer exception is printed and an empty string is returned instead.
	 */
	public String GetKMLFormat() {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "kml");
			xmlSerializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");
			xmlSerializer.startTag("", "Placemark");
			xmlSerializer.startTag("", "name");
			xmlSerializer.text("GPSArea");
			xmlSerializer.endTag("", "name");
			xmlSerializer.startTag("", "Polygon");
			xmlSerializer.startTag("", "extrude");
			xmlSerializer.text("1");
			xmlSerializer.endTag("", "extrude");
			xmlSerializer.startTag("", "altitudeMode");
			xmlSerializer.text("relativeToGround");
			xmlSerializer.endTag("", "altitudeMode");
			xmlSerializer.startTag("", "outerBoundaryIs");
			xmlSerializer.startTag("", "LinearRing");
			xmlSerializer.startTag("", "coordinates");
			// KML coordinates are "longitude,latitude,altitude", so the longitude is written first.
			for (int i = 0; i < itemizedOverlay.mapOverlays.size(); i++) {
				String valLon = String.format("%f", itemizedOverlay.mapOverlays.get(i).getPoint()
					.getLongitudeE6() / 1E6);
				String valLat = String.format("%f", itemizedOverlay.mapOverlays.get(i).getPoint()
					.getLatitudeE6() / 1E6);
				// %f follows the default locale, which may print a comma as the decimal separator.
				// Replacing it keeps each tuple as three comma-separated numbers, such as
				// 12.345678,41.000000,0, which Open can split again.
				xmlSerializer.text(String.format("%s,%s,0\n", valLon.trim().replace(',', '.'), valLat.trim().replace(
					',', '.')));
			}
			xmlSerializer.endTag("", "coordinates");
			xmlSerializer.endTag("", "LinearRing");
			xmlSerializer.endTag("", "outerBoundaryIs");
			xmlSerializer.endTag("", "Polygon");
			xmlSerializer.endTag("", "Placemark");
			xmlSerializer.endTag("", "kml");
			xmlSerializer.endDocument();
			return writer.toString();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Passes the KML text from GetKMLFormat to osFileManager, in APP_FOLDER_NAME, under the name
	 * chosen in btnSave_Click.
	 */
	public void Save(String fileName) {
		osFileManager.WriteTextFile(this, APP_FOLDER_NAME, fileName, GetKMLFormat());
	}

	/**
	 * Replaces the current corners with the Polygon rings read from a saved KML file. A read or
	 * parse failure ends the load with a warning, and any corners already added stay in place.
	 */
	public void Open(String fileName) {
		try {
			// Clearing first makes a load replace the shape rather than append to it.
			itemizedOverlay.mapOverlays.clear();
			String xml = osFileManager.ReadTextFile(this, APP_FOLDER_NAME, fileName);
			Document doc = XMLFile.XMLfromString(xml);
			// Each Polygon element is handled in turn. With several, their corners accumulate in
			// the one list, and the view ends up fitted to the last one.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("Polygon");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);

				int point = 0;
				int px = 0;
				int py = 0;
				int minLatPoint = Integer.MAX_VALUE;
				int minLonPoint = Integer.MAX_VALUE;
				int maxLatPoint = Integer.MIN_VALUE;
				int maxLonPoint = Integer.MIN_VALUE;
				// Splitting on commas and newlines flattens the lon,lat,alt tuples into one token
				// stream, and point counts 0, 1, 2 through each tuple. Java's split drops trailing
				// empty tokens, so the final newline adds nothing.
				String[] coords = XMLFile.getValue(e, "coordinates").split(",|\n");
				for (int a = 0; a < coords.length; a++) {
					// KML puts longitude first, so token 0 goes to px and token 1 to py. Both are
					// scaled to microdegrees for GeoPoint.
					if (point == 1) {
						py = (int) (Double.parseDouble(coords[a].trim()) * 1E6);
					} else if (point == 0) {
						px = (int) (Double.parseDouble(coords[a].trim()) * 1E6);

					} else if (point == 2) {
						// The altitude token is skipped, not parsed. Setting point to -1 lets the
						// increment below restart it at 0. For the tuple 10.5,45.2,0 this adds a
						// corner at latitude 45200000 and longitude 10500000.
						point = -1;

						if (minLatPoint > py)
							minLatPoint = py;
						if (maxLatPoint < py)
							maxLatPoint = py;
						if (minLonPoint > px)
							minLonPoint = px;
						if (maxLonPoint < px)
							maxLonPoint = px;

						// checkOtherPointsFlag is false, so loaded corners are never snapped or
						// cleared. A saved closing tuple comes back as a separate entry equal to
						// the first, which draw still treats as closed.
						itemizedOverlay.AddOverlay(new OverlayItem(new GeoPoint(py, px), String.format("%s %d : ",
							language.GetWord("Corner"), itemizedOverlay.mapOverlays.size()), String.format(
							"%s : %.6f°\n%s : %.6f°", language.GetWord("Latitude"), py / 1E6, language
								.GetWord("Longitude"), px / 1E6)), false);
					}

					point++;
				}

				GeoPoint centerPoint = itemizedOverlay.GetCenter();
				// The spans are widened by 15 percent so the corners sit inside the view; for
				// example, a 2000 microdegree latitude spread asks for 2300.
				mapView.getController().zoomToSpan(Math.abs((int) ((maxLatPoint - minLatPoint) * 1.15)),
					Math.abs((int) ((maxLonPoint - minLonPoint) * 1.15)));
				mapView.getController().animateTo(centerPoint);

				mapView.invalidate();
				UpdateForm();
			}

		} catch (Exception e) {
			// The partial list is still drawn and measured before the warning shows the file name
			// and the exception message.
			mapView.invalidate();
			UpdateForm();
			new AlertDialog.Builder(this).setTitle(language.GetWord("Warning")).setMessage(
				String.format("%s\n\n%s", fileName, e.getMessage())).show();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		osIO.TurnOnGPS(this);
		osIO.TurnOnWiFi(this);
		osIO.CallBGURL(this, appCode);

		// The length label is the view with id lblCircumference. UpdateForm writes the summed edge
		// length there.
		lblLength = this.findViewById(R.id.lblCircumference);
		lblArea = this.findViewById(R.id.lblArea);
		lblVolume = this.findViewById(R.id.lblVolume);
		lblAngle = this.findViewById(R.id.lblAngle);
		lblLocation = this.findViewById(R.id.lblLocation);
		lblCount = this.findViewById(R.id.lblCount);

		btnLength = this.findViewById(R.id.btnLengthMode);
		btnAngle = this.findViewById(R.id.btnAngleMode);
		btnArea = this.findViewById(R.id.btnAreaMode);

		mapView = findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapView.setSatellite(true);
		// Starts at zoom 18 in satellite mode. The first fix only pans the map and keeps this
		// zoom.
		mapView.getController().setZoom(18);
		List<Overlay> mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.empty);
		// The overlay must exist and be in the map's overlay list before ClearOverlays runs,
		// because ClearOverlays calls UpdateForm, which needs the labels found above.
		itemizedOverlay = new CustomItemizedOverlay(drawable, this);
		mapOverlays.add(itemizedOverlay);
		itemizedOverlay.ClearOverlays();

		// Updates begin with the listener defined above. OpenUserDefaults runs last, after the
		// first UpdateForm, so the first labels use the field defaults.
		gps = new osLocationManager(this, new Criteria());
		gps.StartWithListener(listener, MIN_GPS_TIME, MIN_GPS_DISTANCE);
		OpenUserDefaults();
	}

	/** Stops the GPS updates, which would otherwise outlive the activity. */
	@Override
	protected void onDestroy() {
		gps.Stop();
		super.onDestroy();
	}

	/**
	 * Appends the current gps position as a corner while tracking, unless the free limit is
	 * reached or the fix is within the spacing threshold of the last corner. The very first corner
	 * is added without a distance check. Entries go through AddOverlay without snapping, and the
	 * map is recentered on each accepted fix.
	 */
	public void AddPointForTracking() {
		// Shows the purchase dialog instead. This check matches the one in AddOverlay, so a fix
		// past the limit adds nothing.
		if (APP_FREE_FLAG && itemizedOverlay.mapOverlays.size() > APP_FREE_SIZE) {
			String msg = language.GetWord("Maximum corner count for Free Version : 4") + "\n\n"
				+ language.GetWord("Please buy Paid Version") + " !!!";
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(language.GetWord("Warning"));
			alertDialog.setMessage(msg);
			alertDialog.setButton(language.GetWord("Buy"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					osGUI.OpenMarketPage(MainActivity.this, "com.fendaren.gpsarea");
					dialog.dismiss();
				}
			});
			alertDialog.setButton2(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			// Check point distance
			if (itemizedOverlay.mapOverlays.size() > 0) {
				int lastIndex = itemizedOverlay.mapOverlays.size() - 1;

				// Measures from the last stored corner to the new fix, not between consecutive
				// fixes. Small moves therefore add up until they cross the threshold.
				double pointDistance = osMath.Distance_BetweenTwoGeoPoints(itemizedOverlay.mapOverlays.get(
					lastIndex).getPoint().getLatitudeE6() / 1E6,
					itemizedOverlay.mapOverlays.get(lastIndex).getPoint().getLongitudeE6() / 1E6, gps.latitude,
					gps.longitude);
				// Skips fixes too close to the last corner. With MIN_GPS_DISTANCE 5 the threshold
				// is 0.005 in the units of Distance_BetweenTwoGeoPoints, measured to the new fix.
				if (pointDistance >= MIN_GPS_DISTANCE / 1000.0) {
					mapView.getController().animateTo(
						new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)));
					mapView.invalidate();

					itemizedOverlay.AddOverlay(
						new OverlayItem(new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)), String
							.format("%s %d : ", language.GetWord("Corner"), itemizedOverlay.mapOverlays.size()),
							String.format("%s : %.6f°\n%s : %.6f°", language.GetWord("Latitude"), gps.latitude,
								language.GetWord("Longitude"), gps.longitude)), false);
				}
			} else {
				mapView.getController().animateTo(
					new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)));
				mapView.invalidate();

				itemizedOverlay.AddOverlay(
					new OverlayItem(new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)), String
						.format("%s %d : ", language.GetWord("Corner"), itemizedOverlay.mapOverlays.size()), String
						.format("%s : %.6f°\n%s : %.6f°", language.GetWord("Latitude"), gps.latitude, language
							.GetWord("Longitude"), gps.longitude)), false);
			}
		}
	}

	/**
	 * Recomputes length, angle, area and volume from the corner list and writes them to the
	 * labels, showing - for any value that is zero. Length sums every consecutive segment, the
	 * angle is taken at the second entry, and area and volume are computed only when draw last
	 * found the shape closed. It reads polygonFinishedFlag without changing it, so its result
	 * depends on the most recent draw pass.
	 */
	public void UpdateForm() {

		// Corners become flat x,y offsets from the first corner, which sits at the origin, so a
		// planar polygon area can be computed.
		ArrayList<PointF> polygonPoints = new ArrayList<PointF>();
		length = 0.0;
		area = 0.0;
		volume = 0.0;
		angle = 0.0;

		polygonPoints.add(new PointF(0.0f, 0.0f));

		// Runs size minus one times. With zero or one entry nothing is added and length stays 0.
		for (int i = 0; i < itemizedOverlay.mapOverlays.size() - 1; i++) {
			double l = osMath.Distance_BetweenTwoGeoPoints(itemizedOverlay.mapOverlays.get(i).getPoint()
				.getLatitudeE6() / 1E6, itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6() / 1E6,
				itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLatitudeE6() / 1E6,
				itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLongitudeE6() / 1E6) * 1000.0;
			// ratioLat and ratioLon are the distances covered by one degree of latitude and one
			// degree of longitude at corner i. They scale degree differences into distances local
			// to that corner.
			double ratioLat = osMath.Distance_BetweenTwoGeoPoints(itemizedOverlay.mapOverlays.get(i)
				.getPoint().getLatitudeE6() / 1E6, itemizedOverlay.mapOverlays.get(i).getPoint()
				.getLongitudeE6() / 1E6,
				itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6() / 1E6 + 1.0,
				itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6() / 1E6);
			double ratioLon = osMath.Distance_BetweenTwoGeoPoints(itemizedOverlay.mapOverlays.get(i)
				.getPoint().getLatitudeE6() / 1E6, itemizedOverlay.mapOverlays.get(i).getPoint()
				.getLongitudeE6() / 1E6,
				itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6() / 1E6, itemizedOverlay.mapOverlays
					.get(i).getPoint().getLongitudeE6()
					/ 1E6 + 1.0);
			// Point i+1 equals point i plus the coordinate steps: the longitude difference times
			// ratioLon times 1000 on x, and the latitude difference times ratioLat times 1000 on
			// y. Because the ratios are taken at each corner in turn, the local scale follows the
			// shape.
			polygonPoints.add(new PointF((float) (polygonPoints.get(i).x + (itemizedOverlay.mapOverlays.get(i + 1)
				.getPoint().getLongitudeE6() - itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6()) / 1E6
				* ratioLon * 1000.0), (float) (polygonPoints.get(i).y + (itemizedOverlay.mapOverlays.get(i + 1)
				.getPoint().getLatitudeE6() - itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6()) / 1E6
				* ratioLat * 1000.0)));

			// Segment lengths use the same factor of 1000 as the offsets, so length and area share
			// one distance scale.
			length += l;
		}

		// Needs at least three entries; otherwise angle stays 0 and its label shows -.
		if (itemizedOverlay.mapOverlays.size() > 2) {
			// Angle at the second corner
			double refLat = itemizedOverlay.mapOverlays.get(1).getPoint().getLatitudeE6() / 1E6;
			double refLon = itemizedOverlay.mapOverlays.get(1).getPoint().getLongitudeE6() / 1E6;
			double ALat = itemizedOverlay.mapOverlays.get(0).getPoint().getLatitudeE6() / 1E6;
			double ALon = itemizedOverlay.mapOverlays.get(0).getPoint().getLongitudeE6() / 1E6;
			double BLat = itemizedOverlay.mapOverlays.get(2).getPoint().getLatitudeE6() / 1E6;
			double BLon = itemizedOverlay.mapOverlays.get(2).getPoint().getLongitudeE6() / 1E6;

			// GetGeoTriangleParams returns its results through these holders. Only the angle is
			// used here.
			AtomicReference<Double> tarAngle = new AtomicReference<Double>(0.0);
			AtomicReference<Double> tarDist = new AtomicReference<Double>(0.0);
			osMath.GetGeoTriangleParams(ALat, ALon, refLat, refLon, BLat, BLon, tarAngle, tarDist);

			angle = tarAngle.get();
		}

		// Area is computed only for a closed shape. An open shape keeps area and volume at 0, so
		// their labels read -.
		if (polygonFinishedFlag) {
			area = osMath.Area_IrregularPolygone(polygonPoints);
			volume = area * depth;
		}

		// Each value gets its unit text from unitConverter, using the metric or imperial choice
		// from the settings.
		if (length != 0)
			lblLength.setText(unitConverter.GetAutoLengthUnit(unitConverterType, "%g", length));
		else
			lblLength.setText("-");
		if (angle != 0)
			lblAngle.setText(unitConverter.GetConvertedUnit(osUnitConverter.UnitType.ANGLE_DEGREE, "%.0f", angle));
		else
			lblAngle.setText("-");
		if (area != 0)
			lblArea.setText(unitConverter.GetAutoAreaUnit(unitConverterType, "%g", area));
		else
			lblArea.setText("-");
		if (volume != 0)
			lblVolume.setText(unitConverter.GetAutoVolumeUnit(unitConverterType, "%g", volume));
		else
			lblVolume.setText("-");

		// A closed shape ends with a copy of its first corner, so the count leaves that entry out:
		// three corners plus the closing copy show #3.
		if (polygonFinishedFlag) {
			lblCount.setText(String.format("#%d", itemizedOverlay.mapOverlays.size() - 1));
		} else {
			lblCount.setText(String.format("#%d", itemizedOverlay.mapOverlays.size()));
		}
	}

	/**
	 * Holds the corner list that the whole activity reads and writes, passes its entries to
	 * ItemizedOverlay through createItem and size, and draws the shape itself. Every change to the
	 * list is followed by populate so the base class rebuilds its items from the new size.
	 */
	public class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private Context context;
		/**
		 * Private to this inner class, yet the enclosing activity reads and changes it directly.
		 * The same OverlayItem object appears twice when snapping closes the shape.
		 */
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();

		public CustomItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom center on the point. Calling populate
			// with an empty list sets up the base class before any entry exists.
			super(boundCenterBottom(defaultMarker));
			populate();
		}

		public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
			this(defaultMarker);
			this.context = context;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

		// Draws the polygon, its corners and the current GPS position.
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// All custom drawing is inside one try block, so a failure anywhere skips the rest of
			// it. super.draw below still runs either way.
			try {

				// Draw anti-aliased
				Paint paintAntiAlias = new Paint();
				paintAntiAlias.setAntiAlias(true);
				paintAntiAlias.setFilterBitmap(true);
				paintAntiAlias.setDither(true);

				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);

				mPaint.setDither(true);
				mPaint.setColor(Color.YELLOW);
				mPaint.setAlpha(128);

				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setStrokeWidth(6.0f);

				// Inner pin
				Paint mPaintPin = new Paint();
				mPaintPin.setAntiAlias(true);
				mPaintPin.setDither(true);
				mPaintPin.setColor(Color.RED);
				mPaintPin.setAlpha(255);
				mPaintPin.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaintPin.setStrokeJoin(Paint.Join.ROUND);
				mPaintPin.setStrokeCap(Paint.Cap.ROUND);
				mPaintPin.setStrokeWidth(3.0f);

				// Current point
				Paint mPaintCurrent = new Paint();
				mPaintCurrent.setAntiAlias(true);
				mPaintCurrent.setDither(true);
				mPaintCurrent.setColor(Color.GREEN);
				mPaintCurrent.setAlpha(255);

				mPaintCurrent.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaintCurrent.setStrokeJoin(Paint.Join.ROUND);
				mPaintCurrent.setStrokeCap(Paint.Cap.ROUND);
				mPaintCurrent.setStrokeWidth(3.0f);

				// Outer pin
				Paint mPaintPinOuter = new Paint();
				mPaintPinOuter.setAntiAlias(true);
				mPaintPinOuter.setDither(true);
				mPaintPinOuter.setColor(Color.GRAY);
				mPaintPinOuter.setAlpha(255);
				mPaintPinOuter.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaintPinOuter.setStrokeJoin(Paint.Join.ROUND);
				mPaintPinOuter.setStrokeCap(Paint.Cap.ROUND);
				mPaintPinOuter.setStrokeWidth(2.0f);

				Paint mPaintOuter = new Paint();
				mPaintOuter.setAntiAlias(true);
				mPaintOuter.setDither(true);
				mPaintOuter.setColor(Color.RED);
				mPaintOuter.setAlpha(68);
				mPaintOuter.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaintOuter.setStrokeJoin(Paint.Join.ROUND);
				mPaintOuter.setStrokeCap(Paint.Cap.ROUND);
				mPaintOuter.setStrokeWidth(3.0f);

				// Update location label
				lblLocation.setText(String.format("%.6f°, %.6f°", mapView.getMapCenter().getLatitudeE6() / 1E6,
					mapView.getMapCenter().getLongitudeE6() / 1E6));
				// The closed state is worked out again on every draw: it is cleared here and set
				// again only if the first and last entries are at zero distance.
				boolean wasFinishedFlag = polygonFinishedFlag;
				polygonFinishedFlag = false;

				if (mapOverlays.size() > 1) {
					double distance = osMath.Distance_BetweenTwoGeoPoints(mapOverlays.get(0).getPoint()
						.getLatitudeE6() / 1E6,
						mapOverlays.get(0).getPoint().getLongitudeE6() / 1E6, mapOverlays
							.get(mapOverlays.size() - 1).getPoint().getLatitudeE6() / 1E6,
						mapOverlays.get(mapOverlays.size() - 1).getPoint().getLongitudeE6() / 1E6);

					// Zero distance occurs when the last entry is the first corner itself, as
					// added by snapping, or an exact copy of it, as from Open or the end of
					// tracking.
					if (distance == 0) {
						polygonFinishedFlag = true;
						UpdateForm();
					}
				}
				// An edit that reopened the polygon left the labels of the closed one.
				if (wasFinishedFlag && !polygonFinishedFlag)
					UpdateForm();

				// Converts lat/lng-Point to cords on screen
				Projection projection = mapView.getProjection();

				// path holds the filled shape, and pathOuter holds the separate edge lines drawn
				// over it in translucent red.
				Path path = new Path();
				Path pathOuter = new Path();
				// For a closed shape, path gets one moveTo at the first corner followed only by
				// lineTo calls, forming a single contour that the FILL_AND_STROKE paint fills. An
				// open shape moves to the start of every segment, so no area is enclosed for the
				// fill.
				for (int i = 0; i < mapOverlays.size() - 1; i++) {
					GeoPoint gP1 = mapOverlays.get(i).getPoint();
					GeoPoint gP2 = mapOverlays.get(i + 1).getPoint();
					Point p1 = new Point();
					Point p2 = new Point();
					projection.toPixels(gP1, p1);
					projection.toPixels(gP2, p2);
					// Stroke path
					if (!polygonFinishedFlag || i == 0)
						path.moveTo(p1.x, p1.y);
					path.lineTo(p2.x, p2.y);
					// Outer path
					pathOuter.moveTo(p1.x, p1.y);
					pathOuter.lineTo(p2.x, p2.y);
				}

				// Draw stroked path
				canvas.drawPath(path, mPaint);
				// Draw outer path
				canvas.drawPath(pathOuter, mPaintOuter);

				// Draw corner points
				for (int i = 0; i < mapOverlays.size(); i++) {
					GeoPoint gP1 = mapOverlays.get(i).getPoint();
					Point p1 = new Point();
					projection.toPixels(gP1, p1);
					// The corner bitmap is centered on each entry, so a closing entry is drawn
					// over the first corner.
					Bitmap bitmapC = BitmapFactory.decodeResource(getResources(), R.drawable.corner);
					canvas.drawBitmap(bitmapC, p1.x - (bitmapC.getWidth() / 2), p1.y - (bitmapC.getHeight() / 2),
						paintAntiAlias);
				}

				// Draw current GPS point

				Point currPnt = new Point();
				projection.toPixels(new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)), currPnt);

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
				// The pin is shifted up by its full height so its tip marks the last gps position.
				// That position comes from the gps fields rather than from any overlay item.
				canvas.drawBitmap(bitmap, currPnt.x - (bitmap.getWidth() / 2), currPnt.y - bitmap.getHeight(),
					paintAntiAlias);
			} catch (Exception e) {

			}
			// The base class draws the item markers, which use the empty drawable passed in
			// onCreate.
			super.draw(canvas, mapView, shadow);
		}

		/**
		 * Shows the tapped entry's title and snippet, which hold the corner number and coordinates
		 * set when the entry was added. It returns true so the tap counts as handled, even if
		 * building the dialog throws.
		 */
		protected boolean onTap(int index) {
			try {
				OverlayItem item = mapOverlays.get(index);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(item.getTitle());
				dialog.setMessage(item.getSnippet());
				dialog.show();
			} catch (Exception e) {
			}

			return true;
		}

		/**
		 * Adds one entry, applying in order: the free-version limit, clearing a closed shape when
		 * a fresh manual point arrives, the mode limits, and snapping to the first corner.
		 * checkOtherPointsFlag is true only from btnAddPoint_Click outside tracking; false skips
		 * both the clearing and the snapping. The map is invalidated afterwards so draw recomputes
		 * the closed state.
		 */
		public void AddOverlay(OverlayItem overlay, boolean checkOtherPointsFlag) {

			if (APP_FREE_FLAG && mapOverlays.size() > APP_FREE_SIZE) {
				String msg = language.GetWord("Maximum corner count for Free Version : 4") + "\n\n"
					+ language.GetWord("Please buy Paid Version") + " !!!";
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setTitle(language.GetWord("Warning"));
				alertDialog.setMessage(msg);
				alertDialog.setButton(language.GetWord("Buy"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						osGUI.OpenMarketPage(MainActivity.this, "com.fendaren.gpsarea");
						dialog.dismiss();
					}
				});
				alertDialog.setButton2(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			} else {
				// Delete old polygon
				if (checkOtherPointsFlag && polygonFinishedFlag) {
					mapOverlays.clear();
					populate();
				}

				// In length mode a third point starts a new two-point line. In angle mode a fourth
				// point starts a new three-point angle.
				if (drawingMode == DrawingMode.MODE_LENGTH && mapOverlays.size() > 1) {
					mapOverlays.clear();
					populate();
				}

				if (drawingMode == DrawingMode.MODE_ANGLE && mapOverlays.size() > 2) {
					mapOverlays.clear();
					populate();
				}

				// Snap to first point
				if (checkOtherPointsFlag && mapOverlays.size() > 0) {
					double distance = osMath.Distance_BetweenTwoGeoPoints(mapOverlays.get(0).getPoint()
						.getLatitudeE6() / 1E6,
						mapOverlays.get(0).getPoint().getLongitudeE6() / 1E6, overlay.getPoint()
							.getLatitudeE6() / 1E6, overlay.getPoint().getLongitudeE6() / 1E6);

					// smaller map span as threshold
					double delta = mapView.getLatitudeSpan();
					if (mapView.getLatitudeSpan() > mapView.getLongitudeSpan())
						delta = mapView.getLongitudeSpan();
					if (distance < ((delta / 1E6) * 111.0) / 20.0) {
						mapOverlays.add(mapOverlays.get(0));
						populate();
					} else {
						mapOverlays.add(overlay);
						populate();
					}
				} else {
					mapOverlays.add(overlay);
					populate();
				}

				mapView.invalidate();
			}
		}

		/**
		 * Returns the midpoint of the corners' bounding box in microdegrees, using integer
		 * division; Open and btnEdges_Click use it. With no entries, the extremes keep their
		 * starting values, and MAX_VALUE plus MIN_VALUE is -1, which halves to 0, giving
		 * GeoPoint(0, 0).
		 */
		public GeoPoint GetCenter() {
			int minLatPoint = Integer.MAX_VALUE;
			int minLonPoint = Integer.MAX_VALUE;
			int maxLatPoint = Integer.MIN_VALUE;
			int maxLonPoint = Integer.MIN_VALUE;
			// Search max and min values
			for (int i = 0; i < itemizedOverlay.mapOverlays.size(); i++) {
				int objLatPoint = itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6();
				int objLonPoint = itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6();

				if (minLatPoint > objLatPoint)
					minLatPoint = objLatPoint;
				if (maxLatPoint < objLatPoint)
					maxLatPoint = objLatPoint;
				if (minLonPoint > objLonPoint)
					minLonPoint = objLonPoint;
				if (maxLonPoint < objLonPoint)
					maxLonPoint = objLonPoint;
			}

			return new GeoPoint((minLatPoint + maxLatPoint) / 2, (minLonPoint + maxLonPoint) / 2);
		}

		/**
		 * Empties the list and resets the base class's focus index so no stale index refers to a
		 * removed item. It then redraws and recomputes the labels.
		 */
		public void ClearOverlays() {
			mapOverlays.clear();
			populate();
			setLastFocusedIndex(-1);
			mapView.invalidate();
			UpdateForm();
		}

		/**
		 * Removes the last entry. If that entry was the closing copy, the next draw finds the
		 * shape open and refreshes the labels. On an empty list it still redraws and recomputes.
		 */
		public void Back() {
			if (!mapOverlays.isEmpty()) {
				mapOverlays.remove(mapOverlays.size() - 1);
				populate();
				setLastFocusedIndex(-1);
			}

			mapView.invalidate();
			UpdateForm();
		}
	}

	/**
	 * Adds the map center as the next corner. Its title is numbered by the list size before
	 * adding, so the first corner is Corner 0. In tracking mode, snapping and clearing are turned
	 * off.
	 */
	public void btnAddPoint_Click(View view) {
		boolean checkOtherPointsFlag = true;
		if (TRACKING_MODE)
			checkOtherPointsFlag = false;
		itemizedOverlay.AddOverlay(
			new OverlayItem(mapView.getMapCenter(), String.format("%s %d : ", language.GetWord("Corner"),
				itemizedOverlay.mapOverlays.size()), String.format("%s : %.6f°\n%s : %.6f°", language
				.GetWord("Latitude"), mapView.getMapCenter().getLatitudeE6() / 1E6, language
				.GetWord("Longitude"), mapView.getMapCenter().getLongitudeE6() / 1E6)), checkOtherPointsFlag);
		// Runs before the next draw, so it sees the closed state from the previous pass. The draw
		// triggered by AddOverlay refreshes the labels once the closed state has changed.
		UpdateForm();
	}

	/**
	 * Restarts location updates and centers on the last stored gps position. The new fix arrives
	 * later through the listener, which recenters only while homeFlag is still false.
	 */
	public void btnGPS_Click(View view) {
		gps.Start(MIN_GPS_TIME, MIN_GPS_DISTANCE);
		mapView.getController().animateTo(new GeoPoint((int) (gps.latitude * 1E6), (int) (gps.longitude * 1E6)));
	}

	/**
	 * Ignored during tracking. Otherwise it highlights this mode, clears all corners, and then
	 * switches drawingMode.
	 */
	public void btnLengthMode_Click(View view) {
		if (!TRACKING_MODE) {
			btnLength.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_active));
			btnAngle.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
			btnArea.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
			itemizedOverlay.ClearOverlays();
			drawingMode = DrawingMode.MODE_LENGTH;
		}
	}

	/**
	 * Allowed during tracking as well. Starting tracking calls it with a null view to clear the
	 * list and force area mode.
	 */
	public void btnAreaMode_Click(View view) {

		btnLength.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
		btnAngle.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
		btnArea.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_active));
		itemizedOverlay.ClearOverlays();
		drawingMode = DrawingMode.MODE_AREA;
	}

	/**
	 * Ignored during tracking. Otherwise it highlights angle mode and clears the corners, so
	 * AddOverlay keeps at most three.
	 */
	public void btnAngleMode_Click(View view) {
		if (!TRACKING_MODE) {

			btnLength.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
			btnAngle.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.menu_active));
			btnArea.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.empty));
			itemizedOverlay.ClearOverlays();
			drawingMode = DrawingMode.MODE_ANGLE;
		}
	}

	public void btnBack_Click(View view) {
		itemizedOverlay.Back();
	}

	/**
	 * Clears the corners only after the user confirms.
	 */
	public void btnClear_Click(View view) {
		AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
		deleteBuilder.setTitle(language.GetWord("Warning"));
		deleteBuilder.setIcon(R.drawable.open);
		deleteBuilder.setMessage(language.GetWord("Do you want to delete ?"));
		deleteBuilder.setCancelable(true);
		deleteBuilder.setPositiveButton(language.GetWord("Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				itemizedOverlay.ClearOverlays();
				dialog.dismiss();
			}
		});
		deleteBuilder.setNegativeButton(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		deleteBuilder.show();
	}

	/**
	 * In the free version only the purchase dialog appears. Otherwise it lists the files ending in
	 * APP_FILE_EXT; picking one opens a second dialog that either loads it with Open or deletes it
	 * after a third confirmation dialog.
	 */
	public void btnOpen_Click(View view) {
		if (APP_FREE_FLAG) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(language.GetWord("Warning"));
			alertDialog.setMessage(language.GetWord("Please buy Paid Version") + " !!!");
			alertDialog.setButton(language.GetWord("Buy"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					osGUI.OpenMarketPage(MainActivity.this, "com.fendaren.gpsarea");
					dialog.dismiss();
				}
			});
			alertDialog.setButton2(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
			final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
			// files is final so the nested listeners can index it with the picked position.
			final ArrayList<String> files = osFileManager.GetFilesInDirectory(this, APP_FOLDER_NAME, "*" + APP_FILE_EXT);

			ArrayAdapter<String> aaFiles = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.select_dialog_item, files);

			builder.setTitle(language.GetWord("Browse"));
			builder.setIcon(R.drawable.open);

			// Preselects the first file. Picking any row opens the choice dialog and closes this
			// list.
			builder.setSingleChoiceItems(aaFiles, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					popupBuilder.setTitle(language.GetWord("Choice"));
					popupBuilder.setIcon(R.drawable.open);
					popupBuilder.setMessage(files.get(item));
					popupBuilder.setCancelable(true);
					popupBuilder.setPositiveButton(language.GetWord("Open"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Open(files.get(item));
							dialog.dismiss();
						}
					});
					popupBuilder.setNegativeButton(language.GetWord("Delete"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteBuilder.setTitle(language.GetWord("Do you want to delete ?"));
							deleteBuilder.setMessage(files.get(item));
							deleteBuilder.setIcon(R.drawable.open);
							deleteBuilder.setCancelable(true);
							deleteBuilder.setPositiveButton(language.GetWord("Yes"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										osFileManager.DeleteTextFile(MainActivity.this, APP_FOLDER_NAME, files.get(item));
										dialog.dismiss();
									}
								});
							deleteBuilder.setNegativeButton(language.GetWord("Cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
							deleteBuilder.show();
							dialog.dismiss();
						}
					});
					popupBuilder.show();
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * In the free version only the purchase dialog appears. Otherwise it proposes a name built
	 * from the current hour, minute, day, month and year plus the KML extension, and Save writes
	 * the shape under the edited name.
	 */
	public void btnSave_Click(View view) {
		if (APP_FREE_FLAG) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(language.GetWord("Warning"));
			alertDialog.setMessage(language.GetWord("Please buy Paid Version") + " !!!");
			alertDialog.setButton(language.GetWord("Buy"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					osGUI.OpenMarketPage(MainActivity.this, "com.fendaren.gpsarea");
					dialog.dismiss();
				}
			});
			alertDialog.setButton2(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			LinearLayout layDialog = new LinearLayout(this);
			layDialog.setOrientation(LinearLayout.VERTICAL);
			layDialog.setGravity(Gravity.CENTER);
			layDialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

			final EditText txtValue = new EditText(this);
			txtValue.setGravity(Gravity.CENTER);
			txtValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			// Calendar months start at 0, hence the +1.
			txtValue.setText(String.format("GPSArea_%02d:%02d_%02d-%02d-%04d%s", cal.get(GregorianCalendar.HOUR_OF_DAY),
				cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.DAY_OF_MONTH), cal
					.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.YEAR), APP_FILE_EXT));
			layDialog.addView(txtValue);

			AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
			popupBuilder.setTitle(language.GetWord("File Name"));
			popupBuilder.setIcon(R.drawable.save);
			popupBuilder.setCancelable(true);
			popupBuilder.setView(layDialog);

			popupBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Save(txtValue.getText().toString());
					dialog.dismiss();
				}
			});

			popupBuilder.show();
		}
	}

	/**
	 * Follows the same flow as saving, except the proposed name uses - between hour and minute.
	 * The edited name and the KML text are passed to osFileManager.SendEMailWithTextFile.
	 */
	public void btnMail_Click(View view) {
		if (APP_FREE_FLAG) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(language.GetWord("Warning"));
			alertDialog.setMessage(language.GetWord("Please buy Paid Version") + " !!!");
			alertDialog.setButton(language.GetWord("Buy"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					osGUI.OpenMarketPage(MainActivity.this, "com.fendaren.gpsarea");
					dialog.dismiss();
				}
			});
			alertDialog.setButton2(language.GetWord("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			LinearLayout layDialog = new LinearLayout(this);
			layDialog.setOrientation(LinearLayout.VERTICAL);
			layDialog.setGravity(Gravity.CENTER);
			layDialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

			final EditText txtValue = new EditText(this);
			txtValue.setGravity(Gravity.CENTER);
			txtValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			txtValue.setText(String.format("GPSArea_%02d-%02d_%02d-%02d-%04d%s", cal.get(GregorianCalendar.HOUR_OF_DAY),
				cal.get(GregorianCalendar.MINUTE), cal.get(GregorianCalendar.DAY_OF_MONTH), cal
					.get(GregorianCalendar.MONTH) + 1, cal.get(GregorianCalendar.YEAR), APP_FILE_EXT));
			layDialog.addView(txtValue);

			AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
			popupBuilder.setTitle(language.GetWord("File Name"));
			popupBuilder.setIcon(R.drawable.mail);
			popupBuilder.setCancelable(true);
			popupBuilder.setView(layDialog);

			popupBuilder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					osFileManager.SendEMailWithTextFile(MainActivity.this, txtValue.getText().toString(), GetKMLFormat(),
						"GPS Area", "KLM file attached", "");
					dialog.dismiss();
				}
			});

			popupBuilder.show();
		}
	}

	/**
	 * Switches between satellite and map imagery.
	 */
	public void btnMapView_Click(View view) {
		if (mapView.isSatellite())
			mapView.setSatellite(false);
		else
			mapView.setSatellite(true);
	}

	/**
	 * Shows a three-entry settings menu: language, units, and tracking start or stop depending on
	 * TRACKING_MODE. Each choice is applied or saved at once, and the labels are refreshed.
	 */
	public void btnSettings_Click(View view) {
		String listSettings[] = { language.GetWord("Languages"), language.GetWord("Units"), language.GetWord("Tracking") };
		String listUnit[] = { "Metric", "Imperial" };
		String listTrackingStart[] = { language.GetWord("Start"), language.GetWord("Cancel") };
		String listTrackingStop[] = { language.GetWord("Stop"), language.GetWord("Cancel") };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog.Builder builderLanguage = new AlertDialog.Builder(this);
		final AlertDialog.Builder builderUnits = new AlertDialog.Builder(this);

		ArrayAdapter<String> aaSettings = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
			listSettings);
		ArrayAdapter<String> aaLanguage = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
			osLanguage.LanguageNames);
		ArrayAdapter<String> aaUnits = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, listUnit);

		builder.setTitle(language.GetWord("Settings"));

		builder.setSingleChoiceItems(aaSettings, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					builderLanguage.setTitle(language.GetWord("Languages"));

					// The picked row index becomes selectedLanguageIndex, so it indexes the same
					// LanguageNames array the list shows.
					builderLanguage.setSingleChoiceItems(aaLanguage, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int languageIndex) {
							// Save settings
							language.selectedLanguageIndex = languageIndex;
							SaveUserDefaults();
							UpdateForm();
							dialog.dismiss();
						}
					}).show();
				}

				if (item == 1) {
					builderUnits.setTitle(language.GetWord("Units"));
					builderUnits.setSingleChoiceItems(aaUnits, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int unit) {
							// Save settings
							if (unit == 0)
								unitConverterType = osUnitConverter.Type.METRIC;
							else
								unitConverterType = osUnitConverter.Type.IMPERIAL;

							SaveUserDefaults();
							UpdateForm();
							dialog.dismiss();
						}
					}).show();
				}

				if (item == 2) {
					
					// The tracking dialog reuses builderUnits; its title and item list are
					// replaced here.
					builderUnits.setTitle(language.GetWord("Tracking"));
					if (!TRACKING_MODE) {
						builderUnits.setSingleChoiceItems(listTrackingStart, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int start) {
								if (start == 0) {
									// Starting tracking clears the shape through area mode before
									// the first fix is added, so a track always starts from an
									// empty list.
									TRACKING_MODE = true;
									btnAreaMode_Click(null);
									ImageView imgTracking = findViewById(R.id.imgTracking);
									imgTracking.setVisibility(View.VISIBLE);
									// The first fix stopped the updates, so they start again.
									gps.Start(MIN_GPS_TIME, MIN_GPS_DISTANCE);
									AddPointForTracking();
									UpdateForm();
								}

								dialog.dismiss();
							}
						}).show();
					} else {
						builderUnits.setSingleChoiceItems(listTrackingStop, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int stop) {
								if (stop == 0) {
									TRACKING_MODE = false;
									ImageView imgTracking = findViewById(R.id.imgTracking);
									imgTracking.setVisibility(View.INVISIBLE);
									// Stopping closes the track by adding an entry at the first
									// corner's position without snapping. draw then finds zero
									// distance and the area gets computed. An empty track adds
									// nothing.
									if (itemizedOverlay.mapOverlays.size() > 0)
										itemizedOverlay.AddOverlay(new OverlayItem(itemizedOverlay.mapOverlays.get(0)
											.getPoint(), String.format("%s %d : ", language.GetWord("Corner"),
											itemizedOverlay.mapOverlays.size()), String.format(
											"%s : %.6f°\n%s : %.6f°", language.GetWord("Latitude"), mapView
												.getMapCenter().getLatitudeE6()
												/ 1E6, language.GetWord("Longitude"), mapView.getMapCenter()
												.getLongitudeE6()
												/ 1E6)), false);
									UpdateForm();

								}

								dialog.dismiss();
							}
						}).show();
					}

				}

				dialog.dismiss();
			}
		}).show();

	}

	/**
	 * Lists each edge's length. Once the shape is closed, it also shows a compass direction and
	 * angle, measured from the bounding-box center to the edge's midpoint.
	 */
	public void btnEdges_Click(View view) {
		if (!itemizedOverlay.mapOverlays.isEmpty()) {
			String msg = "";
			GeoPoint p = itemizedOverlay.GetCenter();
			for (int i = 0; i < itemizedOverlay.mapOverlays.size() - 1; i++) {
				double l = osMath.Distance_BetweenTwoGeoPoints(itemizedOverlay.mapOverlays.get(i).getPoint()
					.getLatitudeE6() / 1E6, itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6()
					/ 1E6, itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLatitudeE6() / 1E6,
					itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLongitudeE6() / 1E6) * 1000.0;

				double refLat = p.getLatitudeE6() / 1E6;
				double refLon = p.getLongitudeE6() / 1E6;
				// The midpoint is the plain average of the two corners' coordinates in degrees.
				double ALat = (itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6() / 1E6 + itemizedOverlay.mapOverlays
					.get(i + 1).getPoint().getLatitudeE6()
					/ 1E6) / 2.0;
				double ALon = (itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6() / 1E6 + itemizedOverlay.mapOverlays
					.get(i + 1).getPoint().getLongitudeE6()
					/ 1E6) / 2.0;
				double angle = osMath.Angle_BetweenTwoGeoPoints(refLat, refLon, ALat, ALon);

				if (polygonFinishedFlag)
					msg += String.format("%s %d : %s (%s, %s)\n", language.GetWord("Edge"), i + 1, unitConverter
						.GetAutoLengthUnit(unitConverterType, "%.2f", l), osMath.GetWayNameFromNorthAccurate(angle),
						unitConverter.GetConvertedUnit(osUnitConverter.UnitType.ANGLE_DEGREE, "%.0f", angle));
				else
					msg += String.format("%s %d : %s\n", language.GetWord("Edge"), i + 1, unitConverter
						.GetAutoLengthUnit(unitConverterType, "%.2f", l));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(language.GetWord("Edge"));
			builder.setIcon(R.drawable.circumference);
			builder.setMessage(msg);
			builder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Lists the angle at every entry that has a neighbor on both sides, indices 1 to size minus 2,
	 * numbered from 2. With fewer than three entries the dialog is empty.
	 */
	public void btnAngle_Click(View view) {
		if (!itemizedOverlay.mapOverlays.isEmpty()) {
			String msg = "";
			for (int i = 1; i < itemizedOverlay.mapOverlays.size() - 1; i++) {
				double refLat = itemizedOverlay.mapOverlays.get(i).getPoint().getLatitudeE6() / 1E6;
				double refLon = itemizedOverlay.mapOverlays.get(i).getPoint().getLongitudeE6() / 1E6;
				double ALat = itemizedOverlay.mapOverlays.get(i - 1).getPoint().getLatitudeE6() / 1E6;
				double ALon = itemizedOverlay.mapOverlays.get(i - 1).getPoint().getLongitudeE6() / 1E6;
				double BLat = itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLatitudeE6() / 1E6;
				double BLon = itemizedOverlay.mapOverlays.get(i + 1).getPoint().getLongitudeE6() / 1E6;

				AtomicReference<Double> tarAngle = new AtomicReference<Double>(0.0);
				AtomicReference<Double> tarDist = new AtomicReference<Double>(0.0);
				osMath.GetGeoTriangleParams(ALat, ALon, refLat, refLon, BLat, BLon, tarAngle, tarDist);
				
				msg += String.format("%s %d : %s\n", language.GetWord("Corner"), i + 1,
					unitConverter.GetConvertedUnit(osUnitConverter.UnitType.ANGLE_DEGREE, "%.0f", tarAngle.get()));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(language.GetWord("Angle"));
			builder.setIcon(R.drawable.angle);
			builder.setMessage(msg);
			builder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Shows the current area in twelve units at once. area stays 0 unless the last UpdateForm saw
	 * a closed shape.
	 */
	public void btnArea_Click(View view) {
		if (!itemizedOverlay.mapOverlays.isEmpty()) {
			String msg = String.format(
				"%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s",
				unitConverter.GetConvertedUnit(osUnitConverter.UnitType.AREA_SQUARE_METERS, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_CENTIARE, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_ARES, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_DECARES, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_HECTARES, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_SQUARE_KILOMETERS, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_SQUARE_FEET_US_UK, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_SQUARE_INCHES, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_SQUARE_YARDS, "%g", area), unitConverter
					.GetConvertedUnit(osUnitConverter.UnitType.AREA_ROODS, "%g", area), unitConverter.GetConvertedUnit(
					osUnitConverter.UnitType.AREA_ACRES, "%g", area), unitConverter.GetConvertedUnit(
					osUnitConverter.UnitType.AREA_SQUARE_MILES, "%g", area));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(language.GetWord("Area"));
			builder.setIcon(R.drawable.area);
			builder.setMessage(msg);
			builder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Edits depth and accepts a comma as the decimal separator. Input that fails to parse leaves
	 * depth unchanged; a valid value updates the volume label through UpdateForm.
	 */
	public void btnVolume_Click(View view) {
		LinearLayout layDialog = new LinearLayout(this);
		layDialog.setOrientation(LinearLayout.VERTICAL);
		layDialog.setGravity(Gravity.CENTER);
		layDialog.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

		final EditText txtValue = new EditText(this);
		txtValue.setGravity(Gravity.CENTER);
		txtValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		txtValue.setText(String.format("%.2f", depth));

		txtValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		layDialog.addView(txtValue);

		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
		popupBuilder.setTitle(language.GetWord("Depth"));
		popupBuilder.setIcon(R.drawable.volume);
		popupBuilder.setCancelable(true);
		popupBuilder.setView(layDialog);

		popupBuilder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Parse string to double
					depth = Double.parseDouble(txtValue.getText().toString().trim().replace(",", "."));
					UpdateForm();
				} catch (Exception e) {

				}
				dialog.dismiss();
			}
		});

		popupBuilder.show();
	}

	/**
	 * Titles a dialog with the map center coordinates and shows whatever gps.GetAddress returns
	 * for them.
	 */
	public void btnLocation_Click(View view) {
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(this);
		popupBuilder.setTitle(String.format("%.6f°, %.6f°", mapView.getMapCenter().getLatitudeE6() / 1E6,
			mapView.getMapCenter().getLongitudeE6() / 1E6));

		popupBuilder.setCancelable(true);

		popupBuilder.setMessage(gps.GetAddress(mapView.getMapCenter().getLatitudeE6() / 1E6,
			mapView.getMapCenter().getLongitudeE6() / 1E6));

		popupBuilder.setPositiveButton(language.GetWord("OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		popupBuilder.show();
	}

	/**
	 * Required by MapActivity; returning false reports that no route is shown on the map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
