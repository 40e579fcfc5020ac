/*
 * Lists the rows of tbl_favorites and opens the screen each one stands for. loadFavorites reads
 * every stored category and ";"-separated uri, builds a display name from it and fills
 * favoritesCursor, which backs the list. onListItemClick reads the same row back by position and
 * turns the uri parts into extras. The static favoritesChanged flag is shared with the screens
 * that add or remove favourites, and onResume reloads only when it is set. The database is opened
 * in onCreate before the first load and closed in onDestroy.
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
 * The stored favourites: routes (category 0), timetables at a stop (1) and departures from a stop
 * towards the next one (2). A click opens the favourite's screen with the extras its uri holds.
 */

public class FavoritesActivity extends ListActivity {

	/** Set by FavoriteToggleListener whenever a favourite is added or removed. */
	public static boolean favoritesChanged = false;

	public DatabaseHelper database;
	/**
	 * One row per favourite, in the order the query returned them; onListItemClick relies on that
	 * order to find the clicked row.
	 */
	public MatrixCursor favoritesCursor;

	/** The action bar */
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);

	/** {@inheritDoc} */

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);

		setContentView(R.layout.actionbar_listview);
		actionBar.addTitle(getString(R.string.home_favorites), true);

		database = new DatabaseHelper(this);
		database.open();
		loadFavorites();
	}

	/** {@inheritDoc} */

	@Override
	public final void onResume() {
		super.onResume();
		// The flag is cleared before the reload, so one change causes one reload however often the
		// screen resumes.
		if (favoritesChanged) {
			favoritesChanged = false;
			loadFavorites();
		}
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		database.close();
	}

	public final void loadFavorites() {
		String[] transportList = getResources().getStringArray(R.array.transport_list_single);
		// The cursor adapter needs the "_id" column; "cat" and "uri" are kept so a click can
		// rebuild the extras without another query.
		favoritesCursor = new MatrixCursor(new String[] { "_id", "cat", "uri", "name" });
		Cursor favorites = database.database.query("tbl_favorites", new String[] { "cat", "uri" }, null, null,
				null, null, "_id ASC");
		while (favorites.moveToNext()) {
			int category = favorites.getInt(0);
			String uri = favorites.getString(1);
			String[] parts = TextUtils.split(uri, ";");
			String name;
			// A route favourite has the uri "transportType;routeNum", so "1;23" becomes "23 "
			// followed by transport_list_single[1]. A timetable favourite adds ", " and the name
			// of stop parts[5]. A stop-pair favourite reads as the name of parts[0], the stop_to
			// word, then the name of parts[1].
			if (category == 0)
				name = parts[1] + " " + transportList[Integer.parseInt(parts[0])];
			else if (category == 1)
				name = parts[1] + " " + transportList[Integer.parseInt(parts[0])] + ", " + database.getStopName(parts[5]);
			else
				name = database.getStopName(parts[0]) + " " + getString(R.string.stop_to) + " "
						+ database.getStopName(parts[1]);
			// _id is the row count before the add, so ids run 0, 1, 2 and match list positions.
			favoritesCursor.newRow().add(favoritesCursor.getCount()).add(category).add(uri).add(name);
		}
		favorites.close();
		// The activity takes over this cursor, so it is not closed here; the query cursor above
		// had to be closed by hand.
		startManagingCursor(favoritesCursor);

		setListAdapter(new SimpleCursorAdapter(this, R.layout.stops_row, favoritesCursor,
				new String[] { "name" }, new int[] { R.id.text1 }));
		// The layout shows a progress bar until the list has been filled.
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	/** {@inheritDoc} */

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		favoritesCursor.moveToPosition(position);
		int category = favoritesCursor.getInt(1);
		String[] parts = TextUtils.split(favoritesCursor.getString(2), ";");
		Bundle bundle = new Bundle();
		Intent intent;
		// The parts follow the stored layout. For category 1 that is
		// transportType;routeNum;routeType;routeID;stopOffset;stopID, so "0;1;a-b;1;1;103" opens
		// the timetable at stop 103 with stopOffset 1.
		if (category == 0) {
			bundle.putInt("transportType", Integer.parseInt(parts[0]));
			bundle.putString("routeNum", parts[1]);
			intent = new Intent(this, RouteTypeActivity.class);
		} else if (category == 1) {
			bundle.putInt("transportType", Integer.parseInt(parts[0]));
			bundle.putString("routeNum", parts[1]);
			bundle.putString("routeType", parts[2]);
			bundle.putInt("routeID", Integer.parseInt(parts[3]));
			bundle.putInt("stopOffset", Integer.parseInt(parts[4]));
			bundle.putString("stopID", parts[5]);
			intent = new Intent(this, TimetableActivity.class);
		} else {
			bundle.putString("stopId", parts[0]);
			bundle.putString("nextStopId", parts[1]);
			intent = new Intent(this, StopTimetableActivity.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
