/*
 * Shows the stops of one route in order and opens a stop's timetable on tap. onCreate opens the
 * database, reads the route from the intent extras, builds the action bar and starts
 * StopsLoadTask. The task reads the route's semicolon-separated stop list on a worker thread,
 * looks up each stop's name and fills a MatrixCursor whose _id is the stop's position along the
 * route. The activity and the task share the open DatabaseHelper, which is closed either by
 * onDestroy or by the task's onCancelled, never both.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

/**
 * Route detailed information - stop list
 */

public class RouteStopsActivity extends ListActivity {

	/**
	 * Indexes the transport_list_single string array for the title, so it must be a valid index
	 * into it; also forwarded to the timetable.
	 */
	public int transportType;
	public int routeId;
	public String routeNum;
	public String routeType;
	
	public DatabaseHelper database;
	/**
	 * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute;
	 * null until the task has run.
	 */
	public Cursor stopsCursor;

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

		// The keys are case-sensitive: this activity expects "routeID", not "routeId".
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");
		routeId = extras.getInt("routeID");
		routeType = extras.getString("routeType");

		Resources res = getResources();
		String[] transport_list = res.getStringArray(R.array.transport_list_single);

		actionBar.addTitle(routeNum + " " + transport_list[transportType],true);
		actionBar.addSubtitle(database.getRouteName(routeId));
		actionBar.addIconButton(R.drawable.ic_title_maps,R.string.home_map,new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putInt("routeID", routeId);
				Intent intent = new Intent(getApplicationContext(), CityMapActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// The database must already be open here, because doInBackground queries it straight away.
		loadTask = new StopsLoadTask().execute((Void[])null);
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not get onPostExecute, so the adapter is never attached to a
		// destroyed activity. A task still loading closes the database itself, in onCancelled.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		else
			database.close();
	}

	/** {@inheritDoc} */

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Reads the stop's sid, which the adapter bound into this row's stop_id view.
		String stopId = (String) ((TextView) v.findViewById(R.id.stop_id)).getText();

		Bundle bundle = new Bundle();
		bundle.putInt("transportType", transportType);
		bundle.putString("routeNum", routeNum);
		bundle.putInt("routeID", routeId);
		// id is the MatrixCursor _id, which is the stop's 0-based position on the route, so
		// tapping the third stop passes stopOffset 2.
		bundle.putInt("stopOffset", (int) id);
		bundle.putString("stopID", stopId);
		bundle.putString("routeType", routeType);

		Intent intent = new Intent(this, TimetableActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * DB queries (heavy)
	 */

	public final class StopsLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public final void onPreExecute() {
			
		}

		@Override
		public final Void doInBackground(Void... params) {
			Cursor routeCursor = database.database.rawQuery(
					"SELECT _id, routestops FROM tbl_routes WHERE _id=" + routeId, null);
			routeCursor.moveToFirst();
			String routeStops = routeCursor.getString(routeCursor.getColumnIndex("routestops"));
			// skip the leading separator
			routeStops = routeStops.substring(1, routeStops.length());
			routeCursor.close();

			String[] stops = routeStops.split(";");
			String[] columns = new String[] { "_id", "sid", "name" };
			// CursorAdapter needs an _id column, so row positions are stored there.
			MatrixCursor MC = new MatrixCursor(columns);

			for (int i = 0, n = stops.length; i < n; i++) {
				// One query per stop, with sid passed as a bound argument; the name is read from
				// the first matching row.
				Cursor stopCursor = database.database.rawQuery(
						"SELECT _id, sid, name FROM tbl_stops WHERE sid=?", new String[] { stops[i] });
				stopCursor.moveToFirst();
				String stopName = stopCursor.getString(stopCursor.getColumnIndex("name"));
				stopCursor.close();
				// Rows keep the route's stop order, and _id counts up from 0.
				MC.newRow().add(i).add(stops[i]).add(stopName);
			}

			stopsCursor = MC;

			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			// Hands the cursor to the activity so its lifecycle closes and requeries it.
			startManagingCursor(stopsCursor);

			String[] from = new String[] { "name", "sid" };
			int[] to = new int[] { R.id.stopname, R.id.stop_id };
			SimpleCursorAdapter stopsAdapter = new SimpleCursorAdapter(
					RouteStopsActivity.this, R.layout.routestop_row, stopsCursor, from, to);
			setListAdapter(stopsAdapter);

			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}

		@Override
		public final void onCancelled() {
			// Runs once doInBackground has returned, so its queries are done with the database.
			database.close();
		}
	}
}
