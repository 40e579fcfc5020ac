package lt.meldevan.busai;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;
import app.common.TimetableBuilder;

import lt.meldevan.busaikaunas.R;

/**
 * The fastest journey between two stop names on one day: the earliest arrival when leaving at or
 * after the given time, or, in reverse, the latest departure that still arrives by it. Changes
 * between routes are made at a shared stop.
 */
public class FastestRouteResultsActivity extends Activity {

	public final ActionBarHelper actionBar = ActionBarHelper.of(this);
	public DatabaseHelper dbHelper;

	/** One trip of a route that runs on the searched day: its stops and its times at them. */
	public static final class Trip {
		public String routeNum;
		public int transport;
		public String[] stops;
		public int[] times;
	}

	/** A ride on one trip from its stop "from" to its later stop "to". */
	public static final class Ride {
		public final Trip trip;
		public final int from;
		public final int to;

		public Ride(Trip trip, int from, int to) {
			this.trip = trip;
			this.from = from;
			this.to = to;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);
		setContentView(R.layout.actionbar_listview);

		Bundle extras = getIntent().getExtras();

		String start_stops = extras.getString("start_stops");
		String finish_stops = extras.getString("finish_stops");
		// The reverse extra is the spinner's selected text, so its entries must be integer strings
		// or parseInt throws.
		int reverse = Integer.parseInt(extras.getString("reverse"));
		String date = extras.getString("date");
		int weekday = extras.getInt("weekday");
		int start_time = extras.getInt("start_time");

		actionBar.addTitle(getString(R.string.home_fastest_route), true);
		actionBar.addSubtitle(date);

		dbHelper = new DatabaseHelper(this);
		dbHelper.open();
		// Calendar counts Sunday as 1, while day codes run from 1 (Monday) to 7 (Sunday).
		ArrayList<Ride> rides = findJourney(start_stops, finish_stops, reverse == 1, weekday == 1 ? 7 : weekday - 1,
				start_time);

		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "transport", "routenum", "destination", "time" });
		for (Ride ride : rides) {
			cursor.newRow().add(cursor.getCount()).add(ride.trip.transport).add(ride.trip.routeNum.split("[\\(\\)]")[0])
					.add(dbHelper.getStopName(ride.trip.stops[ride.from]) + " – " + dbHelper.getStopName(ride.trip.stops[ride.to]))
					.add(formatTime(ride.trip.times[ride.from]) + " – " + formatTime(ride.trip.times[ride.to]));
		}
		startManagingCursor(cursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.stoptimetable_row, cursor,
				new String[] { "routenum", "destination", "time" }, new int[] { R.id.routenum, R.id.destination, R.id.time });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// The route number takes its transport's colour; the adapter still sets the text.
				if (view.getId() == R.id.routenum)
					((TextView) view).setTextColor(dbHelper.transportColors[cursor.getInt(1)]);
				return false;
			}
		});
		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

		findViewById(R.id.progressBar).setVisibility(View.GONE);
		TextView text = (TextView) findViewById(R.id.emptyText);
		text.setText(R.string.fastest_route_not_found);
		text.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	public static String formatTime(int minutes) {
		return FastestRouteActivity.formatTwoDigits(minutes / 60 % 24) + ":"
				+ FastestRouteActivity.formatTwoDigits(minutes % 60);
	}

	/**
	 * Labels each stop with its earliest arrival (or, in reverse, its latest departure) and the ride
	 * that gives it, until no ride improves a label; then follows the rides back from the best
	 * finish stop (or forward from the best start stop). Empty when no journey exists.
	 */
	public final ArrayList<Ride> findJourney(String startName, String finishName, boolean reverse, int day, int time) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		Cursor routes = dbHelper.database.query("tbl_routes", new String[] { "routenum", "transport", "routestops",
				"times" }, null, null, null, null, null);
		// One builder parses every route's times; building its hour rows once is enough.
		TimetableBuilder parser = null;
		while (routes.moveToNext()) {
			String[] stops = routes.getString(2).substring(1).split(";");
			if (parser == null)
				parser = new TimetableBuilder(routes.getString(3), 0, this);
			TimetableBuilder.Schedule schedule = parser.parseSchedule(routes.getString(3));
			int count = schedule.weekDays.size();
			for (int j = 0; j < count; j++) {
				if (String.valueOf(schedule.weekDays.get(j)).indexOf("" + day) < 0)
					continue;
				Trip trip = new Trip();
				trip.routeNum = routes.getString(0);
				trip.transport = routes.getInt(1);
				trip.stops = stops;
				trip.times = new int[stops.length];
				// The times of stop k of every trip form the k-th block of the schedule.
				for (int k = 0; k < stops.length; k++)
					trip.times[k] = schedule.times.get(k * count + j);
				trips.add(trip);
			}
		}
		routes.close();

		HashMap<String, Integer> best = new HashMap<String, Integer>();
		HashMap<String, Ride> via = new HashMap<String, Ride>();
		for (String sid : stopIds(reverse ? finishName : startName))
			best.put(sid, time);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Trip trip : trips) {
				for (int k = 0; k < trip.stops.length; k++) {
					// forward: board at k when there in time; reverse: get off at k in time to go on
					Integer at = best.get(trip.stops[k]);
					if (at == null || (reverse ? trip.times[k] > at : trip.times[k] < at))
						continue;
					for (int m = reverse ? 0 : k + 1; m < (reverse ? k : trip.stops.length); m++) {
						Integer known = best.get(trip.stops[m]);
						if (known == null || (reverse ? trip.times[m] > known : trip.times[m] < known)) {
							best.put(trip.stops[m], trip.times[m]);
							via.put(trip.stops[m], reverse ? new Ride(trip, m, k) : new Ride(trip, k, m));
							changed = true;
						}
					}
				}
			}
		}

		String end = null;
		for (String sid : stopIds(reverse ? startName : finishName)) {
			Integer at = best.get(sid);
			if (at != null && via.containsKey(sid)
					&& (end == null || (reverse ? at > best.get(end) : at < best.get(end))))
				end = sid;
		}
		ArrayList<Ride> rides = new ArrayList<Ride>();
		for (Ride ride = via.get(end); ride != null; ride = via.get(reverse ? ride.trip.stops[ride.to]
				: ride.trip.stops[ride.from])) {
			rides.add(reverse ? rides.size() : 0, ride);
		}
		return rides;
	}

	public final ArrayList<String> stopIds(String name) {
		ArrayList<String> sids = new ArrayList<String>();
		Cursor cursor = dbHelper.database.query("tbl_stops", new String[] { "sid" }, "name=?", new String[] { name },
				null, null, null);
		while (cursor.moveToNext())
			sids.add(cursor.getString(0));
		cursor.close();
		return sids;
	}
}
