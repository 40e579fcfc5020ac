/*
 * Shows the next departures from one stop in the direction of a given next stop. onCreate opens
 * the database, reads stopId and nextStopId, sets the titles, map and favourite buttons, and
 * starts TimetableLoadTask. The task finds routes whose stop list has stopId immediately followed
 * by nextStopId, builds each route's timetable at that stop, keeps today's departures at or after
 * the current minute, sorts them and writes the first 25 into a MatrixCursor. TimetableAdapter
 * shows each row with a route number coloured by transport type and any bracketed validity note.
 * The database is closed in onDestroy or, while the task is loading, in onCancelled.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;
import app.common.TimeComparator;
import app.common.TimetableBuilder;
import app.common.TimetableBuilder.TimeEntry;

import lt.meldevan.busaikaunas.R;

/**
 * Departure list by stop
 */

public class StopTimetableActivity extends ListActivity {
	
	/**
	 * Together with nextStopId it sets the direction; both come from the "stopId" and "nextStopId"
	 * extras.
	 */
	public String stopId;
	public String nextStopId;
	
	public DatabaseHelper database;
	public Cursor timetableCursor;
	
	public AsyncTask<Void, Void, Void> loadTask;

	/** The action bar */
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);
	
	/** {@inheritDoc} */

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);

		setContentView(R.layout.actionbar_listview);
		getListView().setFastScrollEnabled(true);

		database = new DatabaseHelper(this);
		database.open();

		Bundle extras = getIntent().getExtras();

		stopId = extras.getString("stopId");
		nextStopId = extras.getString("nextStopId");

		actionBar.addTitle(database.getStopName(stopId), true);
		actionBar.addSubtitle(getString(R.string.stop_to)
				+ " " + database.getStopName(nextStopId));
		 
		actionBar.addIconButton(R.drawable.ic_title_maps,R.string.home_map,new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("stopID", stopId);
				Intent intent = new Intent(StopTimetableActivity.this, CityMapActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// The favourite is stored under the key "stopId;nextStopId".
		actionBar.addFavoriteButton(database, 2, stopId + ";" + nextStopId);
		
		loadTask = new TimetableLoadTask().execute((Void[])null);
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A task still loading closes the database itself, in onCancelled.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		else
			database.close();
	}

	/**
	 * DB queries
	 */

	public final class TimetableLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public final void onPreExecute() {
			
		}

		@Override
		public final Void doInBackground(Void... params) {
			// First, get all departure times of routes
			Cursor times = database.database.query("tbl_routes", new String[] { "_id",
						"routenum", "transport", "routestops", "times" },
						"routestops LIKE ?",
						new String[] { "%;" + stopId + ";" + nextStopId + "%;" }, null, null, null);

			// find out current time and day
			Time now = new Time();
			now.setToNow();
			// Minutes since midnight: 14:05 gives 845.
			int timeCmpr = now.hour * 60 + now.minute;
			int currentDay = now.weekDay;
			// Time.weekDay counts Sunday as 0. It is remapped to 7 so days run 1 (Monday) to 7,
			// matching the digits searched in weekDays.
			if (currentDay == 0)
				currentDay = 7;

			// setup arrays to sort times and schedule times
			String[] columns = new String[] { "_id", "transport", "routenum",
					"destination", "time" };
			MatrixCursor MC = new MatrixCursor(columns);
			List<TimeEntry> departures = new ArrayList<TimeEntry>();
			List<String[]> routeInfos = new ArrayList<String[]>();
			TimeEntry foundTime = null;
			int masterId = 0;

			// run through queried routes
			while (times.moveToNext()) {
				String routeStops = times.getString(times.getColumnIndex("routestops"));
				// Drops the leading separator before splitting, as the route stop list does.
				String[] stops = routeStops.substring(1, routeStops.length()).split(";");
				int stopNum = 0;

				// go through route's stops
				for (; stopNum < stops.length; stopNum++) {
					if (stops[stopNum].contentEquals(stopId))
						break;
				}

				if (stopNum < stops.length) {
					// compile the timetable (create schedule)
					TimetableBuilder tb = new TimetableBuilder(times.getString(times
							.getColumnIndex("times")), stopNum, database.context);
					// times is read as one block of weekDays.size() entries per stop offset; with
					// 10 departures and offset 3, departure i is at index 30 + i.
					int arrayBase = tb.schedule.weekDays.size() * tb.stopOffset;

					// find positions of departure times for today
					int minPos = -1;
					int maxPos = -1;
					// Each weekDays entry is checked for the digit of today; "12345" matches day
					// 3, and minPos and maxPos bound the first and last match.
					for (int i = 0, n = tb.schedule.weekDays.size(); i < n; i++) {
						if (String.valueOf(tb.schedule.weekDays.get(i))
								.indexOf("" + currentDay) >= 0) {
							if (minPos < 0)
								minPos = i;
							maxPos = i;
						}
					}

					// generate departure times, choose only future ones
					if (minPos >= 0 && maxPos >= 0) {
						for (int i = minPos; i <= maxPos; i++) {
							int timeNow = tb.schedule.times.get(arrayBase + i);
							// Keeps only departures at or after the current minute, so at 14:05 a
							// time of 845 is kept and 844 is not.
							if (timeNow >= timeCmpr) {
								foundTime = new TimetableBuilder.TimeEntry();
								foundTime.minutes = timeNow;
								foundTime.routeIndex = masterId;
								// routeIndex links this departure to its route info in routeInfos
								// via masterId.
								departures.add(foundTime);
							}
						}
					}

					// add other route info
					String[] routeInfo = {
							times.getString(times.getColumnIndex("transport")),
							times.getString(times.getColumnIndex("routenum")),
							database.getStopName(stops[stops.length - 1]) };

					// masterId counts only routes that contain the stop, so it always equals the
					// next routeInfos index.
					routeInfos.add(masterId, routeInfo);
					masterId++;
				}
			}
			times.close();

			// Sorted with TimeComparator before the first rows are taken.
			Collections.sort(departures, new TimeComparator());
			// i <= 24 caps the list at 25 rows.
			for (int i = 0, n = departures.size(); i < n && i <= 24; i++) {
				int routeIndex = departures.get(i).routeIndex;

				int mins = departures.get(i).minutes;
				// Hours wrap at 24, so 1505 minutes becomes 25 % 24 = 1 and shows as "01:05".
				int hours = mins / 60 % 24;
				mins = mins % 60;
				String hoursPad = "";
				String minsPad = "";
				// Pads to two digits, so 8 hours 5 minutes becomes "08:05".
				if (hours < 10)
					hoursPad = "0";
				if (mins < 10)
					minsPad = "0";

				// _id is the row's rank after sorting; routeIndex picks transport, route number
				// and destination from routeInfos.
				MC.newRow().add(i).add(routeInfos.get(routeIndex)[0]).add(
						routeInfos.get(routeIndex)[1]).add(routeInfos.get(routeIndex)[2]).add(
						hoursPad + hours + ":" + minsPad + mins);
			}

			timetableCursor = MC;

			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			startManagingCursor(timetableCursor);

			TimetableAdapter departuresAdapter = new TimetableAdapter(
					StopTimetableActivity.this, timetableCursor);
			setListAdapter(departuresAdapter);

			findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView text = (TextView)findViewById(R.id.emptyText);
			// The empty text is reworded here to the no-departures message.
			text.setText(R.string.no_departures_today);
			text.setPadding(8, 8, 8, 8);
			text.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onCancelled() {
			// Runs once doInBackground has returned, so its queries are done with the database.
			database.close();
		}
	}

	/**
	 * Cursor adapter to display departures.
	 */
	
	public static final class TimetableAdapter extends CursorAdapter {
		
		public final int[] transportColors;
		public final String validText;
		
		public TimetableAdapter(StopTimetableActivity context, Cursor cursor) {
			super(context, cursor);
			// Indexed by each row's transport value, so that value must be within the array.
			this.transportColors = context.getResources().getIntArray(R.array.transport_colors);
			this.validText = context.getResources().getString(R.string.valid);
		}
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = LayoutInflater.from(context).inflate(R.layout.stoptimetable_row,parent, false);
			bindView(view,context,cursor);
			return view;
		}
		
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			TextView routeNumView = (TextView)view.findViewById(R.id.routenum);
			TextView destinationView = (TextView)view.findViewById(R.id.destination);
			TextView timeView = (TextView)view.findViewById(R.id.time);
			
			String routenum = cursor.getString(cursor.getColumnIndexOrThrow("routenum")); 
			String destination = cursor.getString(cursor.getColumnIndexOrThrow("destination"));
			String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
			int transport = cursor.getInt(cursor.getColumnIndexOrThrow("transport"));
			
			// Splits on brackets: "7(weekends)" gives ["7","weekends"], shown as route "7" with a
			// red note of validText followed by "weekends".
			String[] routeNumParts = routenum.split("[\\(\\)]");
			
			routeNumView.setText(routeNumParts[0]);
			if (routeNumParts.length > 1) {
				destinationView.setText(Html.fromHtml(destination + "<br /><font color='#ff0000'>* " + validText + " " + routeNumParts[1]+"</font>"));
			} else {
				destinationView.setText(destination);
			}
			timeView.setText(time);
			
			// Colours the route number by transport type, using the same index as in the array
			// loaded in the constructor.
			routeNumView.setTextColor(transportColors[transport]);
		}
	}
}
