/*
 * Takes a stop name from the caller and lists every direction one can travel from the stops with
 * that name; a click opens the stop timetable for the chosen direction. onCreate queries tbl_stops
 * by name and splits each row's "stops" column into next-stop ids. It builds directionsCursor with
 * one row per pair of stop and next stop, and onListItemClick reads the pair back by position. The
 * database stays open until onDestroy.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

/**
 * Directions from the stops that carry one name: one row for each next stop listed in a stop's
 * "stops" column.
 */

public class StopsDirectionActivity extends ListActivity {

	public DatabaseHelper database;
	public MatrixCursor directionsCursor;

	/** The action bar */
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);

	/** {@inheritDoc} */

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);

		setContentView(R.layout.actionbar_listview);

		database = new DatabaseHelper(this);
		database.open();

		// The name is both the bar title and the query filter, so all stops that share the name
		// add rows.
		String stopName = getIntent().getExtras().getString("stopName");
		actionBar.addTitle(stopName, true);

		directionsCursor = new MatrixCursor(new String[] { "_id", "sid", "nextsid", "name" });
		Cursor stops = database.database.query("tbl_stops", new String[] { "sid", "stops" }, "name=?",
				new String[] { stopName }, null, null, "_id ASC");
		while (stops.moveToNext()) {
			// An empty "stops" value splits into no ids and adds no rows; a value of "107,108"
			// adds two rows.
			for (String nextStopId : TextUtils.split(stops.getString(1), ",")) {
				// The label is the stop_to word followed by the next stop's name. Each row's _id
				// is the count before the add, which keeps it equal to its list position.
				directionsCursor.newRow().add(directionsCursor.getCount()).add(stops.getString(0)).add(nextStopId)
						.add(getString(R.string.stop_to) + " " + database.getStopName(nextStopId));
			}
		}
		stops.close();
		startManagingCursor(directionsCursor);

		// The sid is shown beside the label, so two stops with the same name and the same next
		// stop can still be told apart.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.routestop_row, directionsCursor,
				new String[] { "name", "sid" }, new int[] { R.id.stopname, R.id.stop_id }));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		database.close();
	}

	/** {@inheritDoc} */

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		directionsCursor.moveToPosition(position);
		Bundle bundle = new Bundle();
		// These are the same two extras a stop-pair favourite carries, so both lead to the same
		// timetable.
		bundle.putString("stopId", directionsCursor.getString(1));
		bundle.putString("nextStopId", directionsCursor.getString(2));
		Intent intent = new Intent(this, StopTimetableActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
