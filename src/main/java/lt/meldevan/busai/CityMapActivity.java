/*
 * Shows a city map read from a mapsforge map file, which is copied out of the app's assets into
 * internal storage when it is missing or when the stored map version differs from the bundled one.
 * onCreate does the copy, builds a tile renderer layer over the file, centres the view on the
 * file's bounding box and limits panning to it. On the first window focus, intent extras choose
 * what goes on top: a "stopID" extra adds one focus marker and fills the info panel, and a
 * "routeID" extra loads the route's stops as tappable StopOverlay markers and fits the view to
 * their extent. StopOverlay taps swap marker bitmaps and share selectedStopOverlay, stopInfoLayout
 * and the static marker bitmaps with the activity.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;
import app.listeners.StopIconClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lt.meldevan.busaikaunas.R;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.GroupLayer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

public class CityMapActivity extends Activity
{
	public final ActionBarHelper activityHelper = ActionBarHelper.of(this);

	public DatabaseHelper dbHelper;
	/**
	 * Static and reassigned in every onCreate; the same name is used for the asset and for its
	 * copy in the files directory.
	 */
	public static String mapFileName;

	public MapView mapView;

	/**
	 * Compared with the "mapVersion" preference; a mismatch forces the asset to be copied again.
	 */
	public int mapVersion;
	/**
	 * Stays map_error unless an IOException during the copy switches it to the free-space message.
	 */
	public int errorMessageRes = R.string.map_error;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		HomeActivity.prepareActivity(this);

		mapFileName = this.getResources().getString(R.string.city_filename) + ".map";
		mapVersion = getResources().getInteger(R.integer.map_version);

		File mapsFolder = getApplicationContext().getFilesDir();
		File mapFile = new File(mapsFolder, mapFileName);

		// A missing preference reads as 0, so on a first run the file is copied unless the
		// resource version is also 0.
		if (!mapFile.exists() || PreferenceManager.getDefaultSharedPreferences(this).getInt("mapVersion", 0) != mapVersion)
		{
			boolean mapCopied = false;
			try
			{
				// If the folder neither exists nor can be created, mapCopied stays false and the
				// dialog shows the default error.
				if (mapsFolder.exists() || mapsFolder.mkdirs())
				{
					AssetManager assetManager = getAssets();
					// Both streams are closed on leaving the block, also when a read or write
					// throws.
					try (OutputStream out = new FileOutputStream(mapFile);
							InputStream in = assetManager.open(mapFileName))
					{
						// Only the first read bytes of each chunk are written, because the last
						// chunk is usually shorter than 1024.
						byte[] buffer = new byte[1024];
						int read;

						while ((read = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, read);
						}

						out.flush();
					}
					mapCopied = true;
					// The version is stored only after a complete copy, so an interrupted copy is
					// retried on the next launch.
					PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("mapVersion", mapVersion).apply();
				}
			} catch (IOException e)
			{
				// Every IOException, from opening, reading or writing, is reported as lack of
				// space; other exceptions keep map_error.
				errorMessageRes = R.string.not_enough_free_space;
			} catch (Exception e)
			{
			}

			if (!mapCopied)
			{
				new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessageRes)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								CityMapActivity.this.finish();
							}
						}).show();

				// Returning before setContentView leaves mapView null and no map layers built.
				return;
			}
		}

		// This must be assigned before the renderer layer is built, because that constructor
		// receives AndroidGraphicFactory.INSTANCE.
		AndroidGraphicFactory.createInstance(getApplication());

		setContentView(R.layout.actionbar_mapview);

		mapView = (MapView) findViewById(R.id.mapView);
		activityHelper.addTitle(getString(R.string.city_name), true);

		try
		{
			mapView.setClickable(true);
			mapView.getMapScaleBar().setVisible(true);
			mapView.setBuiltInZoomControls(true);

			// create a tile cache of suitable size
			TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(),
					1f, mapView.getModel().frameBufferModel.getOverdrawFactor());

			// tile renderer layer using internal render theme
			MapFile mapDataStore = new MapFile(
					new File(getApplicationContext().getFilesDir(), mapFileName));
			TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
					mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
			tileRendererLayer.setXmlRenderTheme(MapsforgeThemes.OSMARENDER);

			mapView.getLayerManager().getLayers().add(tileRendererLayer);

			// Midpoint of the file's bounds; for latitudes 54.8 to 55.0 the centre latitude is
			// 54.8 + 0.2 / 2 = 54.9.
			mapView.setCenter(new LatLong(
					mapDataStore.boundingBox().minLatitude
							+ (mapDataStore.boundingBox().maxLatitude - mapDataStore.boundingBox().minLatitude) / 2.0,
					mapDataStore.boundingBox().minLongitude
							+ (mapDataStore.boundingBox().maxLongitude - mapDataStore.boundingBox().minLongitude) / 2.0));

			// Starts at zoom 12 and cannot be zoomed out below 11.
			mapView.setZoomLevel((byte) 12);
			mapView.setZoomLevelMin((byte) 11);

			MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;
			// The limit is set under the position's lock, and observers are notified afterwards so
			// they see the new limit.
			synchronized (mapViewPosition)
			{
				mapViewPosition.setMapLimit(mapDataStore.boundingBox());
			}
			mapViewPosition.notifyObservers();

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			// Overrides the visibility set above; the scale bar stays hidden unless the preference
			// is true.
			mapView.getMapScaleBar().setVisible(sharedPreferences.getBoolean("map_display_scalebar",
					false));
		} catch (Exception e)
		{
			// A failure here is only printed; the screen stays open with whatever layers were
			// added before it.
			e.printStackTrace();
		}
	}

	@Override
	public final void onDestroy()
	{
		// Without a map file the error dialog closed the screen before any map was set up.
		if (mapView != null)
		{
			mapView.destroyAll();
			AndroidGraphicFactory.clearResourceMemoryCache();
		}
		super.onDestroy();
	}

	/**
	 * Null until the first focus, which also makes it the flag that stops the markers from being
	 * added twice.
	 */
	public RelativeLayout stopInfoLayout;
	/**
	 * Static so every StopOverlay can reach them; they are assigned only in the route branch.
	 */
	public static Bitmap stopMarker;
	public static Bitmap stopFocusMarker;
	/**
	 * The route marker currently showing the focus bitmap, or null when none is selected.
	 */
	public StopOverlay selectedStopOverlay = null;

	@Override
	public final void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// The markers are added on the first focus only, which sets stopInfoLayout.
		if (hasFocus && stopInfoLayout == null)
		{
			stopInfoLayout = (RelativeLayout) findViewById(R.id.stopInfoView);

			if (getIntent().hasExtra("stopID"))
			{
				String stopID = getIntent().getExtras().getString("stopID");
				String[] stopIDarg = {stopID};

				dbHelper = new DatabaseHelper(getApplicationContext());
				dbHelper.open();

				// Looks the stop up by its sid and reads the first matching row.
				Cursor stopsData = dbHelper.database.query("tbl_stops",
						new String[]{"_id", "lat", "lng", "name", "street", "city"},
						"sid=?", stopIDarg, null, null, null);
				stopsData.moveToFirst();

				LatLong stopLatLng = new LatLong(stopsData.getDouble(stopsData.getColumnIndexOrThrow("lat")),
						stopsData.getDouble(stopsData.getColumnIndexOrThrow("lng")));

				String stopName = stopsData.getString(stopsData.getColumnIndexOrThrow("name"));

				// Shown as "street, city" in the info panel.
				String stopDetails = stopsData.getString(stopsData.getColumnIndexOrThrow("street"))
						+ ", "
						+ stopsData.getString(stopsData.getColumnIndexOrThrow("city"));

				stopsData.close();
				dbHelper.close();

				Bitmap focusMarker = AndroidGraphicFactory.convertToBitmap(getDrawable(R.drawable.marker_stop_focus));
				// A vertical offset of minus half the height lifts the bitmap so its bottom edge
				// sits on the stop; a 40-pixel-high bitmap is drawn 20 pixels up.
				Marker stopFocusOverlay = new Marker(stopLatLng, focusMarker, 0, -focusMarker.getHeight() / 2);
				mapView.getLayerManager().getLayers().add(stopFocusOverlay);

				mapView.setCenter(stopLatLng);
				// Closer than the start zoom of 12, so the single stop is shown in detail.
				mapView.setZoomLevel((byte) 15);

				findViewById(R.id.stopIcon).setOnClickListener(new StopIconClickListener(this, stopLatLng));

				stopInfoLayout.setVisibility(View.VISIBLE);

				TextView stopNameTV = (TextView) findViewById(R.id.stopName);
				TextView stopDetailsTV = (TextView) findViewById(R.id.stopDetails);

				stopNameTV.setText(stopName);
				stopDetailsTV.setText(stopDetails);
			}

			// Independent of the stop branch, so an intent carrying both extras gets both
			// overlays.
			if (getIntent().hasExtra("routeID"))
			{
				int routeID = getIntent().getExtras().getInt("routeID");

				dbHelper = new DatabaseHelper(getApplicationContext());
				dbHelper.open();

				Cursor routesData = dbHelper.database.query("tbl_routes", new String[]{"routestops"},
						"_id=?", new String[]{routeID + ""}, null, null, null);
				routesData.moveToFirst();
				String routeStops = routesData.getString(routesData.getColumnIndex("routestops"));
				// pašalinamas pirmas simbolis
				routeStops = routeStops.substring(1, routeStops.length());
				routesData.close();
				// atskirtukai ";" keičiami į ',' kabutes SQLite WHERE IN teiginiui
				routeStops = routeStops.replace(";", "','");

				// A stored list ";12;34" becomes "12;34" and then "12','34", so the clause reads
				// IN('12','34'); rows come ordered north to south.
				Cursor stopsData = dbHelper.database.rawQuery("SELECT _id, lat, lng, name, street, city FROM tbl_stops WHERE sid IN('" + routeStops + "') ORDER BY lat DESC", null);

				GroupLayer stopOverlays = new GroupLayer();

				// Each bitmap is converted once and shared by all markers of the route.
				stopMarker = AndroidGraphicFactory.convertToBitmap(getDrawable(R.drawable.marker_stop));
				stopFocusMarker = AndroidGraphicFactory.convertToBitmap(getDrawable(R.drawable.marker_stop_focus));

				// Running bounds of the route, narrowed by each stop in the loop below.
				Double minLat = Double.MAX_VALUE;
				Double maxLat = Double.MIN_VALUE;
				Double minLng = Double.MAX_VALUE;
				Double maxLng = Double.MIN_VALUE;

				stopsData.moveToFirst();
				// The do-while handles the row moveToFirst landed on before moving to the next
				// one.
				do
				{
					LatLong stopLatLng = new LatLong(stopsData.getDouble(stopsData.getColumnIndexOrThrow("lat")),
							stopsData.getDouble(stopsData.getColumnIndexOrThrow("lng")));

					String stopName = stopsData.getString(stopsData.getColumnIndexOrThrow("name"));

					String stopDetails = stopsData.getString(stopsData.getColumnIndexOrThrow("street"))
							+ ", "
							+ stopsData.getString(stopsData.getColumnIndexOrThrow("city"));

					maxLat = Math.max(stopLatLng.latitude, maxLat);
					minLat = Math.min(stopLatLng.latitude, minLat);

					maxLng = Math.max(stopLatLng.longitude, maxLng);
					minLng = Math.min(stopLatLng.longitude, minLng);

					// StopOverlay fixes the horizontal offset at 0 and, as above, lifts the bitmap
					// by half its height.
					StopOverlay stopMarkerOverlay = new StopOverlay(stopLatLng, stopMarker, -stopMarker.getHeight() / 2, stopName, stopDetails);

					stopOverlays.layers.add(stopMarkerOverlay); // pridedamas stotelės žymeklis
				} while (stopsData.moveToNext());
				stopsData.close();
				dbHelper.close();

				mapView.getLayerManager().getLayers().add(stopOverlays);

				double minLatitude = minLat;
				double minLongitude = minLng;
				double maxLatitude = maxLat;
				double maxLongitude = maxLng;

				// Each call throws if a coordinate lies outside the valid latitude or longitude
				// range.
				LatLongUtils.validateLatitude(minLatitude);
				LatLongUtils.validateLongitude(minLongitude);
				LatLongUtils.validateLatitude(maxLatitude);
				LatLongUtils.validateLongitude(maxLongitude);

				if (minLatitude > maxLatitude)
				{
					throw new IllegalArgumentException("invalid latitude range: " + minLatitude
							+ ' ' + maxLatitude);
				} else if (minLongitude > maxLongitude)
				{
					throw new IllegalArgumentException("invalid longitude range: " + minLongitude
							+ ' ' + maxLongitude);
				}

				Dimension dimension = mapView.getModel().mapViewDimension.getDimension();
				// Map size at zoom 0 equals one tile, for example 256 pixels, so the spans below
				// are measured at zoom 0.
				long mapSize = MercatorProjection.getMapSize((byte) 0, mapView.getModel().displayModel.getTileSize());
				// Each zoom level doubles pixel distances, so log2(span / view size) counts the
				// halvings needed; a 2-pixel span on a 1000-pixel-wide view gives about -8.97.
				double zoomLevelLongitude = Math.log(Math.abs(MercatorProjection.longitudeToPixelX(maxLongitude, mapSize) - MercatorProjection.longitudeToPixelX(minLongitude, mapSize)) / dimension.width) / Math.log(2);
				double zoomLevelLatitude = -Math.log(Math.abs(MercatorProjection.latitudeToPixelY(maxLatitude, mapSize) - MercatorProjection.latitudeToPixelY(minLatitude, mapSize)) / dimension.height) / Math.log(2);
				// The smaller of the two levels, floored, fits both spans; with the value above
				// negated to 8.97 and a larger latitude level, zoom 8 gives a 512-pixel span
				// within 1000.
				double fittingZoom = Math.floor(Math.min(-zoomLevelLongitude, zoomLevelLatitude));

				byte zoomLevel;

				// Clamps to the byte range 0 to 127 before the cast.
				if (fittingZoom < 0)
				{
					zoomLevel = 0;
				} else if (fittingZoom > 127)
				{
					zoomLevel = 127;
				} else
				{
					zoomLevel = (byte) fittingZoom;
				}

				LatLong center = new LatLong(minLatitude + (maxLatitude - minLatitude) / 2,
						minLongitude + (maxLongitude - minLongitude) / 2);

				MapViewPosition mapViewPosition = mapView.getModel().mapViewPosition;

				if (zoomLevel < 0)
				{
					throw new IllegalArgumentException("zoomLevel must not be negative: "
							+ zoomLevel);
				}

				// Same pattern as in onCreate: set under the lock, then notify observers outside
				// it.
				synchronized (mapViewPosition)
				{
					mapViewPosition.setMapPosition(new MapPosition(center, zoomLevel));
				}

				mapViewPosition.notifyObservers();
			}
		}
	}

	/**
	 * Route stop marker that keeps its name and details for the info panel and swaps to the focus
	 * bitmap when tapped.
	 */
	public final class StopOverlay extends Marker
	{
		public final String stopName;
		public final String stopDetails;

		public StopOverlay(LatLong latLong, Bitmap bitmap, int verticalOffset, String stopName, String stopDetails)
		{
			super(latLong, bitmap, 0, verticalOffset);

			this.stopName = stopName;
			this.stopDetails = stopDetails;
		}

		@Override
		public final boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY)
		{
			// Screen pixel position of this marker's point, used as the centre of the hit box.
			Point point = CityMapActivity.this.mapView.getMapViewProjection().toPixels(getLatLong());
			// CALCULATE THE BITMAP BOUNDARIES
			boolean touched = isOnMarker(tapXY, point);

			if (!touched)
			{
				// A tap off this marker clears any current selection, restoring its normal bitmap
				// and hiding the panel.
				if (selectedStopOverlay != null)
				{
					// The shared bitmap's count is raised before each setBitmap that installs it,
					// so the marker that takes it holds its own reference.
					stopMarker.incrementRefCount();
					selectedStopOverlay.setBitmap(stopMarker);
					mapView.getLayerManager().redrawLayers();

					stopInfoLayout.setVisibility(View.GONE);

					selectedStopOverlay = null;
				}

				// False reports the tap as not handled by this marker.
				return false;
			}
			else
			{
				if (selectedStopOverlay != null)
				{
					stopMarker.incrementRefCount();
					selectedStopOverlay.setBitmap(stopMarker);
				}

				// stopMarker is raised too, because this marker gives up the normal bitmap it held
				// when setBitmap installs the focus one.
				stopMarker.incrementRefCount();
				stopFocusMarker.incrementRefCount();
				this.setBitmap(stopFocusMarker);
				mapView.getLayerManager().redrawLayers();

				// Recorded so the next tap, on this or another marker, can restore this marker's
				// normal bitmap.
				selectedStopOverlay = this;

				stopInfoLayout.setVisibility(View.VISIBLE);

				// The panel is filled from this marker's own fields, not from the database.
				TextView stopNameTV = (TextView) findViewById(R.id.stopName);
				TextView stopDetailsTV = (TextView) findViewById(R.id.stopDetails);

				stopNameTV.setText(stopName);
				stopDetailsTV.setText(stopDetails);

				return true;
			}
		}

		// checks whether the tap lies inside the marker bitmap, at least 20 scaled pixels wide and high
		private synchronized boolean isOnMarker(Point tapXY, Point center)
		{
			double tapX = tapXY.x;
			double tapY = tapXY.y;

			// The hit box is never smaller than 20 × the scale factor. With a scale factor of 2 and a 24-pixel bitmap,
			// the box is 40 wide.
			double bitmapWidth = Math.max(displayModel.getScaleFactor() * 20, getBitmap().getWidth());
			double bitmapHeight = Math.max(displayModel.getScaleFactor() * 20, getBitmap().getHeight());

			// The box is shifted by the overlay's horizontal and vertical offsets, so it follows the drawn bitmap.
			double left = center.x - bitmapWidth / 2 + getHorizontalOffset();
			double top = center.y - bitmapHeight / 2 + getVerticalOffset();
			double right = center.x + bitmapWidth / 2 + getHorizontalOffset();
			double bottom = center.y + bitmapHeight / 2 + getVerticalOffset();

			if (left > right)
			{
				throw new IllegalArgumentException("left: " + left + ", right: " + right);
			} else if (top > bottom)
			{
				throw new IllegalArgumentException("top: " + top + ", bottom: " + bottom);
			} else
			{
				// Edges count as hits; a tap exactly on the left or bottom edge returns true.
				return tapX >= left && tapX <= right && tapY >= top && tapY <= bottom;
			}
		}
	}
}
