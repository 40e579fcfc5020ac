/*
 * Checks for a network connection, then in a background task downloads each listed data file into
 * the app's cache directory when the server's ETag for it differs from the one stored in
 * resources. It then replaces the stops and routes tables from those files, writes the update time
 * into the info table, vacuums the database and deletes the cached files. Progress text reaches
 * the dialog's message view through publishProgress. The activity finishes itself after a
 * successful update and after a failed download.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

public class DataUpdateActivity extends Activity {

	public DatabaseHelper dbHelper;

	public TextView messageView;
	/**
	 * Order matters: doInBackground pairs each name by index with the ETag array in resources, and
	 * the same names are the cached files deleted after the import.
	 */
	public final String[] fileNames= {
		"routes.txt",
		"stops.txt"
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView, which comes later in this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, so the null check must come
		// first.
		final boolean connected = activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();

		// Without a connection the activity shows a toast and finishes before any layout or task
		// is created.
		if (!(connected)) {
			Toast.makeText(this,
					R.string.update_needs_internet, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		this.setContentView(R.layout.dialog_data_update);
		this.messageView = (TextView) this.findViewById(R.id.dialog_message);
		this.messageView.setText(R.string.update_downloading);

		new UpdateTask().execute(fileNames);
	}

	public final class UpdateTask extends AsyncTask<String, String, String> {

		@Override
		public final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public final String doInBackground(String... filenames) {
			URL url = null;
			boolean loadnew = false;
			URLConnection connection = null;
			// Each file URL is this string with the file name appended directly, so it must end
			// with its own path separator.
			String urladdress = getResources().getString(R.string.update_url);

			final String[] ETags = getResources().getStringArray(R.array.update_file_etags);

			for (int i = 0; i < filenames.length; i++) {
				try {
					String newurl = urladdress + filenames[i];
					url = new URL(newurl);
					connection = url.openConnection();
					connection.connect();

					// A missing ETag header gives null, which never equals the stored string, so
					// that file is downloaded; the flag is cleared again inside the download, so
					// each file is judged on its own ETag.
					if (!ETags[i].equals(connection.getHeaderField("ETag")))
						loadnew = true;
					if (loadnew) {
						// Written to the same cache path that the import below reads from. Both
						// streams are closed on leaving the block, also when a read or write throws.
						try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
								OutputStream output = new FileOutputStream(getCacheDir()
								+ "/" + filenames[i])) {
							loadnew = false;
							// Copies in 1 KB chunks; read returns -1 at end of stream, and only
							// count bytes are written, so a short final read adds no stale bytes.
							byte data[] = new byte[1024];
							int count;
							while ((count = input.read(data)) != -1) {
								output.write(data, 0, count);
							}
							output.flush();
						}
					}
				} catch (Exception e) {
					// String.valueOf keeps a null exception message from breaking the log call.
					Log.e("TransportActivity", String.valueOf(e.getMessage()));
					// Toasts must be shown from the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DataUpdateActivity.this,
									R.string.update_download_error, Toast.LENGTH_SHORT)
									.show();
						}
					});
					// A failed download ends the update: nothing is imported, and cancelling
					// skips the success toast.
					finish();
					cancel(false);
					// Returning here also stops the loop, so later files are not fetched.
					return null;
				}
			}
			
			// Shown through onProgressUpdate, which runs on the UI thread.
			this.publishProgress(getResources().getString(R.string.update_database));
			dbHelper = new DatabaseHelper(DataUpdateActivity.this);
			dbHelper.open();
			// Stops are imported before routes; each import empties and refills its own table
			// inside one transaction.
			AddStopsToDB(getCacheDir() + "/stops.txt");
			AddRoutesToDB(getCacheDir() + "/routes.txt");
			Time currentTime = new Time(Time.getCurrentTimezone());
			currentTime.setToNow();
			String timeString = currentTime.format("%Y-%m-%d %H:%M");
			ContentValues info = new ContentValues();
			info.put("data_update", timeString);
			// Only the row with _id 1 is changed; if that row does not exist, nothing is written.
			dbHelper.database.update("tbl_info", info, "_id=1", null);
			// VACUUM reclaims the pages freed by emptying both tables; it cannot run inside a
			// transaction, so it comes after both imports have ended theirs.
			dbHelper.database.execSQL("VACUUM");
			dbHelper.close();
			// Iterates the activity's fileNames field, not the filenames parameter.
			for (String file : fileNames)
				(new File(getCacheDir() + "/" + file)).delete();
			// finish is called from the background thread; onPostExecute still runs afterwards on
			// the UI thread and shows the success toast.
			finish();
			return null;
		}

		@Override
		public final void onPostExecute(String result) {
			Toast.makeText(DataUpdateActivity.this, R.string.update_success,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public final void onProgressUpdate(String... values) {
			// Each publishProgress call passes one string, so only the first value is shown.
			messageView.setText(values[0]);
		}

		/**
		 * Reads a semicolon-separated file whose first line names the columns, maps each
		 * upper-cased name to its index so that later lines are read by name in any column order,
		 * and turns each later line longer than one character into a row of tbl_stops after
		 * deleting all old rows.
		 */
		public void AddStopsToDB(String file) {

			File stopsFile = new File(file);

			// Stops dataprovider fields:
			String sid = "";
			// Declared outside the loop, so a line too short to reach a column keeps the previous
			// line's value for it.
			String name = "";
			String street = "";
			String city = "";
			Float lat;
			Float lng;

			// Stuff for database handling
			int linenum = 0;

			try (BufferedReader filein = new BufferedReader(new FileReader(
						stopsFile))) {
				// read one line from the file
				String line;
				String[] parts;

				// Mapping table for csv columns to database fields
				HashMap<String, Integer> csv_map = new HashMap<String, Integer>();

				String tableName = "tbl_stops";
				dbHelper.database.beginTransaction();
				dbHelper.database.delete(tableName, null, null);
				while ((line = filein.readLine()) != null) {
					linenum++;
					if (linenum == 1) {
						// Create a mapping of csv columns to database fields
						parts = line.toUpperCase(Locale.US).split(";");
						for (int index = 0; index < parts.length; index++) {
							csv_map.put(parts[index], index);
						}
						// Forces ID to column 0, whatever name the header gives the first column.
						csv_map.put("ID", 0); // The ID is always the first column
					} else if (line.length() > 1) {
						// Stops dataprovider fields:
						Float lat_raw;
						Float lng_raw;
						String stops = "";

						parts = line.split(";");
						// Every lookup needs the header to name its column: get returns null for a
						// missing name, and unboxing it throws.
						sid = parts[csv_map.get("ID")];
						// The length check skips columns missing at the end of a short line; a
						// cell of "0" stands for an empty value.
						if (parts.length > csv_map.get("CITY")) {
							String cityRaw = parts[csv_map.get("CITY")];
							if (cityRaw != "")
								city = (cityRaw.equals("0")) ? "" : cityRaw
										.trim();
						}
						if (parts.length > csv_map.get("AREA")) {
							String area = parts[csv_map.get("AREA")];
							if (area != "")
								area = (area.equals("0")) ? "" : area
										.trim();
						}
						if (parts.length > csv_map.get("STREET")) {
							String streetRaw = parts[csv_map.get("STREET")];
							if (streetRaw != "")
								street = (streetRaw.equals("0")) ? "" : streetRaw
										.trim();
						}
						if (parts.length > csv_map.get("NAME")) {
							String nameRaw = parts[csv_map.get("NAME")];
							if (nameRaw != "")
								name = (nameRaw.equals("0")) ? "" : nameRaw
										.trim();
						}
						lng_raw = Float.parseFloat(parts[csv_map.get("LNG")]);
						lat_raw = Float.parseFloat(parts[csv_map.get("LAT")]);
						// Coordinates are integers scaled by 100000, so 5489712 becomes 54.89712.
						lng = lng_raw / 100000F;
						lat = lat_raw / 100000F;
						// A line that ends before the STOPS column stores an empty string.
						stops = (parts.length > csv_map.get("STOPS")) ? parts[csv_map
								.get("STOPS")] : "";
						ContentValues values = new ContentValues(7);
						values.put("sid", sid);
						values.put("lat", lat);
						values.put("lng", lng);
						values.put("stops", stops);
						values.put("name", name);
						values.put("street", street);
						values.put("city", city);
						// insert returns -1 instead of throwing when a row fails, so the loop goes
						// on to the next line.
						dbHelper.database.insert(tableName, null, values);
					}
				}
				// Reached only after every line has been read.
				dbHelper.database.setTransactionSuccessful();
				dbHelper.database.endTransaction();

			} catch (IOException e) {
				Log.e("DataBaseHelper", "Error reading stops.txt - " + e);
			}

		}

		/**
		 * Replaces tbl_routes from a semicolon-separated file whose header maps column names to
		 * indexes. Each route line is followed by one line of times, read directly inside the
		 * loop, so the two come in pairs; SpecialDates lines consume no times line. Authority,
		 * route number, transport and weekdays carry over from earlier lines when their cell is
		 * empty.
		 */
		public void AddRoutesToDB(String file) {
			// A transport's position in this list is stored as its number: bus is 1, tram is 5,
			// and a name not in the list becomes -1.
			ArrayList<String> transportTypes = new ArrayList<String>(
					Arrays.asList("trol", "bus", "commercialbus", "nightbus",
							"minibus", "tram", "regionalbus", "train", "plane",
							"festal"));

			// Routes dataprovider fields:
			String routenum = "";
			String transport = "";
			String routetag = "";
			String routetype = "";
			String routename = "";
			String weekdays = "";
			String prev_routename = "";
			String lowfloor = "0";
			String[] routestops = { "" };
			String[] excodes = { "" };
			String times = "";
			String weekdays_temp = "";
			String stops_temp = "";

			File routesFile = new File(file);

			// Stuff for database handling
			int linenum = 0;
			String tableName = "tbl_routes";

			try (BufferedReader filein = new BufferedReader(new FileReader(
						routesFile))) {
				// read one line from the file by line
				String line;
				String[] parts;
				// Kept across lines, so an empty authority cell repeats the last one.
				String authority = "";

				// Mapping table for csv columns to database fields
				HashMap<String, Integer> csv_map = new HashMap<String, Integer>();

				dbHelper.database.beginTransaction();
				dbHelper.database.delete(tableName, null, null);

				while ((line = filein.readLine()) != null) {
					linenum++;
					if (linenum == 1) {
						// Create a mapping of csv columns to database fields
						parts = line.toUpperCase(Locale.US).split(";");
						for (int index = 0; index < parts.length; index++) {
							csv_map.put(parts[index], index);
						}
						// Forces the route number to column 0, whatever the header names it.
						csv_map.put("ROUTENUM", 0); // The route number is always
													// the first column
					} else if (line.length() > 1) {
						// Limit -1 keeps trailing empty fields, so a line ending in semicolons
						// still reaches every column and its empty cells carry over values.
						parts = line.split(";", -1);
						if (parts.length > csv_map.get("AUTHORITY")) {
							String authorityRaw = parts[csv_map.get("AUTHORITY")];
							if (authorityRaw.length() > 0)
								authority = (authorityRaw.equals("0")) ? "" : authorityRaw
										.trim();
						}
						// Lines under the SpecialDates authority are not stored.
						if (!(authority.equals("SpecialDates"))) {
							if (parts.length > csv_map.get("ROUTENUM")) {
								String routenumRaw = parts[csv_map.get("ROUTENUM")];
								if (routenumRaw.length() > 0)
									routenum = (routenumRaw.equals("0")) ? ""
											: routenumRaw.trim();
							}
							// An empty route name repeats the previous one
							if (parts.length > csv_map.get("ROUTENAME")
									&& parts[csv_map.get("ROUTENAME")].length() > 0)
								routename = parts[csv_map.get("ROUTENAME")];
							else
								routename = prev_routename;
							if (parts.length > csv_map.get("CITY")) {
								if (parts[csv_map.get("CITY")].length() > 0) {
									// City is not stored
								}
							}
							if (parts.length > csv_map.get("TRANSPORT")) {
								if (parts[csv_map.get("TRANSPORT")].length() > 0) {
									transport = parts[csv_map.get("TRANSPORT")];
									transport = (transport.equals("0")) ? ""
											: transport.trim();
								}
							}
							if (parts.length > csv_map.get("OPERATOR")) {
								if (parts[csv_map.get("OPERATOR")].length() > 0) {
									// Operator is not stored
								}
							}
							if (parts.length > csv_map.get("VALIDITYPERIODS")) {
								if (parts[csv_map.get("VALIDITYPERIODS")]
										.length() > 0) {
									// Validity periods are not stored
								}
							}
							if (parts.length > csv_map.get("SPECIALDATES")) {
								if (parts[csv_map.get("SPECIALDATES")].length() > 0) {
									// Special dates are not stored
								}
							}
							if (parts.length > csv_map.get("WEEKDAYS")) {
								if (parts[csv_map.get("WEEKDAYS")].length() > 0) {
									weekdays = parts[csv_map.get("WEEKDAYS")];
									weekdays = (weekdays.equals("0")) ? ""
											: weekdays.trim();
								}
							}
							weekdays_temp = weekdays;
							// Unlike the other columns, ROUTESTOPS and the lookups below have no
							// length check, so every route line must reach those columns.
							stops_temp = parts[csv_map.get("ROUTESTOPS")];

							// Stops prefixed with e or x get an extra code
							routestops = stops_temp.split(",");
							excodes = new String[routestops.length];
							for (int i = 0, l = routestops.length; i < l; i++) {
								String stop = routestops[i];
								// The empty check keeps substring from throwing on an empty stop.
								if (!stop.equals("")) {
									// Only the first letter is removed: e123 becomes 123 with code
									// 1, x123 becomes 123 with code 2, and other stops keep a null
									// code.
									if (stop.substring(0, 1).equals("e")) {
										excodes[i] = "1";
										routestops[i] = stop.substring(1);

									} else if (stop.substring(0, 1).equals("x")) {
										excodes[i] = "2";
										routestops[i] = stop.substring(1);
									}
								}
							}

							// The line after a route holds its times
							times = filein.readLine();

							String routetag_temp = parts[csv_map
									.get("ROUTETAG")];
							// A cell of 0 stays 0, - becomes 1, empty stays empty and any other
							// value, such as A, becomes 3.
							if (routetag_temp.equals("0"))
								routetag = "0";
							else if (routetag_temp.equals("-"))
								routetag = "1";
							else if (routetag_temp.equals(""))
								routetag = "";
							else
								routetag = "3";
							routetype = parts[csv_map.get("ROUTETYPE")];

							int id_transport = transportTypes
									.indexOf(transport);
							// The stops are wrapped in semicolons at both ends, so 12 and e34
							// become ;12;34;.
							String routeStopsJoined = ";"
									+ TextUtils.join(";", routestops) + ";";
							// A z in the weekday code marks low-floor service and is removed, so
							// 12345z is stored as 12345 with lowfloor 1.
							if (weekdays_temp.contains("z")) {
								weekdays_temp = weekdays_temp.replace("z", "");
								lowfloor = "1";
							} else
								lowfloor = "0";
							// Write route line to database
							ContentValues values = new ContentValues();
							values.put("routenum", routenum);
							values.put("transport", id_transport);
							values.put("routetag", routetag);
							values.put("routetype", routetype);
							values.put("routename", routename);
							values.put("weekdays", weekdays_temp);
							values.put("lowfloor", lowfloor);
							values.put("routestops", routeStopsJoined);
							values.put("times", times);
							dbHelper.database.insert(tableName, null, values);

							// Updated only for stored lines, so an empty name repeats the last
							// stored route's name.
							prev_routename = routename;
						}
					}
				}
				dbHelper.database.setTransactionSuccessful();
				dbHelper.database.endTransaction();

			} catch (IOException e) {
				Log.e("DataBaseHelper", "Error reading routes.txt - " + e);
			}
		}
	}
}
