/*
 * Robolectric tests of CityMapActivity. The map is opened with no extras, with a stopID and with a
 * routeID, and a last test covers the error when the map file cannot be copied. open() sets the
 * activity up and then gives its window focus. lastLayer reads the layer added most recently. Each
 * test starts with the installed database removed.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.common.DatabaseTestSupport;
import lt.meldevan.busaikaunas.R;

@RunWith(RobolectricTestRunner.class)
public class CityMapTest {

	@Before
	public void freshInstall() {
		DatabaseTestSupport.removeInstalledDatabase();
	}

	private static CityMapActivity open(Intent intent) {
		ActivityController<CityMapActivity> controller = Robolectric.buildActivity(CityMapActivity.class, intent).setup();
		Screens.waitFor(() -> true);
		// setup() leaves the window without focus, so focus is given here as a real screen would
		// receive it.
		controller.windowFocusChanged(true);
		Screens.waitFor(() -> true);
		return controller.get();
	}

	private static Layer lastLayer(CityMapActivity activity) {
		// The layer manager keeps layers in the order they were added, so the last index holds the
		// overlay the activity added last.
		return activity.mapView.getLayerManager().getLayers().get(activity.mapView.getLayerManager().getLayers().size() - 1);
	}

	@Test
	public void mapOpensCentredOnTheMapFile() {
		CityMapActivity activity = open(new Intent());
		MapViewPosition position = activity.mapView.getModel().mapViewPosition;
		// The map limit must be this box, and the centre its midpoint: 54.905, 23.91.
		BoundingBox box = new BoundingBox(54.85, 23.80, 54.96, 24.02);
		assertEquals(box, position.getMapLimit());
		assertEquals(box.getCenterPoint().latitude, position.getCenter().latitude, 1e-6);
		assertEquals(box.getCenterPoint().longitude, position.getCenter().longitude, 1e-6);
		// With no stop or route the zoom is 12. Opening the map also stores mapVersion 1 in the
		// default preferences.
		assertEquals(12, position.getZoomLevel());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("mapVersion", 0));
	}

	@Test
	public void stopIsMarkedAndCentred() {
		CityMapActivity activity = open(new Intent().putExtra("stopID", "105"));
		MapViewPosition position = activity.mapView.getModel().mapViewPosition;
		LatLong stop = new LatLong(54.8950, 23.9230);
		assertEquals(stop, ((Marker) lastLayer(activity)).getLatLong());
		assertEquals(stop, position.getCenter());
		// A single stop is shown closer, at zoom 15, with the info panel filled from the database.
		assertEquals(15, position.getZoomLevel());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopInfoView).getVisibility());
		assertEquals("Vytauto pr.", Screens.text(activity.getWindow().getDecorView(), R.id.stopName));
		assertEquals("Vytauto pr., Kaunas", Screens.text(activity.getWindow().getDecorView(), R.id.stopDetails));
		// focus coming back, as after a dialog, adds no second marker
		int layers = activity.mapView.getLayerManager().getLayers().size();
		activity.onWindowFocusChanged(true);
		assertEquals(layers, activity.mapView.getLayerManager().getLayers().size());

		// The map is moved away and the stop icon is clicked; StopIconClickListener must bring the
		// centre back to the stop.
		activity.mapView.setCenter(new LatLong(54.9, 23.9));
		activity.findViewById(R.id.stopIcon).performClick();
		assertEquals(stop, position.getCenter());
	}

	@Test
	public void routeStopsAreMarkedAndTappable() {
		CityMapActivity activity = open(new Intent().putExtra("routeID", 5));
		// The route's stops arrive as one GroupLayer of three markers.
		GroupLayer stops = (GroupLayer) lastLayer(activity);
		assertEquals(3, stops.layers.size());
		MapViewPosition position = activity.mapView.getModel().mapViewPosition;
		// Šančiai, Vytauto pr. and Rotušės aikštė: the centre of their box, at the zoom that fits it
		assertEquals(54.8925, position.getCenter().latitude, 1e-6);
		assertEquals(23.9205, position.getCenter().longitude, 1e-6);
		// The fitting zoom is only bounded here, not fixed.
		assertTrue(position.getZoomLevel() > 10 && position.getZoomLevel() < 16);

		// The view is drawn once onto a bitmap of its own size before its projection turns the
		// marker's position into pixels.
		activity.mapView.draw(new Canvas(Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(),
				Bitmap.Config.ARGB_8888)));
		CityMapActivity.StopOverlay marker = (CityMapActivity.StopOverlay) stops.layers.get(0);
		Point onMarker = activity.mapView.getMapViewProjection().toPixels(marker.getLatLong());
		// A tap on the marker's own pixel is consumed. The marker switches to stopFocusMarker and
		// the panel shows its stopName.
		assertTrue(marker.onTap(marker.getLatLong(), onMarker, onMarker));
		assertEquals(CityMapActivity.stopFocusMarker, marker.getBitmap());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.stopInfoView).getVisibility());
		assertEquals(marker.stopName, Screens.text(activity.getWindow().getDecorView(), R.id.stopName));

		// 200 pixels off on both axes misses the marker: onTap returns false, restores stopMarker
		// and hides the panel.
		Point elsewhere = new Point(onMarker.x + 200, onMarker.y + 200);
		assertTrue(!marker.onTap(null, elsewhere, elsewhere));
		assertEquals(CityMapActivity.stopMarker, marker.getBitmap());
		assertEquals(View.GONE, activity.findViewById(R.id.stopInfoView).getVisibility());
	}

	@Test
	public void mapErrorClosesTheScreenOnOk() {
		// a folder in the map file's place makes the copy fail
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "kaunas.map").mkdirs();
		// The copy has failed, so setup() leaves an AlertDialog with the error message, and its
		// positive button must finish the activity.
		ActivityController<CityMapActivity> controller = Robolectric.buildActivity(CityMapActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Nepakanka laisvos vietos žemėlapiui", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> controller.get().isFinishing());
		// The finished activity is destroyed so its teardown runs inside the test.
		controller.destroy();
	}
}
