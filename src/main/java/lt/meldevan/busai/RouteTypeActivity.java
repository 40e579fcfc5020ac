/*
 * Lists the variants of one route number for one transport type and opens a variant's stop list on
 * tap. onCreate opens the database, reads transportType and routeNum, adds a favourite button and
 * starts RouteTypeLoadTask. The task queries tbl_routes in _id order, skipping rows whose routetag
 * is 0. RouteTypeAdapter draws each row with a heading above the first row of each run of equal
 * routetag values, remembering per row whether a heading was needed. The database is closed in
 * onDestroy or, while the task is still loading, in its onCancelled.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

/**
 * Route list by transport type and route number
 */

public class RouteTypeActivity extends ListActivity {

	public int transportType;
	public String routeNum;
	
	public DatabaseHelper database;
	public Cursor routesCursor;

	public AsyncTask<Void, Void, Void> loadTask;
	 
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

		Bundle extras = getIntent().getExtras();
		transportType = extras.getInt("transportType");
		routeNum = extras.getString("routeNum");

		Resources res = getResources();
		String[] transport_list = res.getStringArray(R.array.transport_list_single);

		actionBar.addTitle(routeNum + " " + transport_list[transportType],true);
		// The favourite is stored under the key "transportType;routeNum", for example "0;7" for
		// transport 0 and route 7.
		actionBar.addFavoriteButton(database, 0, transportType + ";" + routeNum);

		loadTask = new RouteTypeLoadTask().execute((Void[])null);
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not get onPostExecute, so its cursor is never read from the
		// closed database. A task still loading closes the database itself, in onCancelled.
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		else
			database.close();
	}

	/** {@inheritDoc} */

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		TextView tx = (TextView) v.findViewById(R.id.routetype);

		Bundle bundle = new Bundle();
		bundle.putInt("transportType", transportType);
		bundle.putString("routeNum", routeNum);
		// id is the tbl_routes _id of the row, because CursorAdapter takes ids from the _id
		// column.
		bundle.putInt("routeID", (int) id);
		// The routetype text shown in the row is passed on as-is.
		bundle.putString("routeType", (String) tx.getText());

		Intent intent = new Intent(this, RouteStopsActivity.class);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * DB queries
	 */

	public final class RouteTypeLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public final void onPreExecute() {
			
		}

		@Override
		public final Void doInBackground(Void... params) {
			String[] ttags = new String[2];
			// Selection arguments are strings, so the int is turned into text.
			ttags[0] = "" + transportType;
			ttags[1] = routeNum;
			// Only rows with a nonzero routetag are listed, and ascending _id order sets which
			// rows sit next to each other and so where headings appear.
			routesCursor = database.database.query("tbl_routes", new String[] { "_id",
					"routetype", "routename", "routetag" }, "transport=? AND routenum=? AND routetag<>0",
					ttags, null, null, "_id ASC");
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			startManagingCursor(routesCursor);

			RouteTypeAdapter routesAdapter = new RouteTypeAdapter(
					RouteTypeActivity.this, routesCursor);
			// The constructor does not size rowStates, so it is sized here to the row count, all
			// zeros, before setListAdapter lets bindView index it.
			routesAdapter.rowStates = routesCursor == null ? null : new int[routesCursor.getCount()];
			setListAdapter(routesAdapter);

			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		}

		@Override
		public final void onCancelled() {
			// Runs once doInBackground has returned, so its query is done with the database.
			database.close();
		}
	}

	/*
	 * Adapted to display
	 * routes route tags
	 */
	
	public static final class RouteTypeAdapter extends CursorAdapter {		

		/** Per row: 0 = not checked yet, 1 = separator shown, 2 = separator hidden */
		public int[] rowStates;
		
		public RouteTypeAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = LayoutInflater.from(context).inflate(R.layout.routetype_row,parent, false);
			final RouteTypeViewHolder holder = new RouteTypeViewHolder();
			holder.separator = (TextView)view.findViewById(R.id.separator);
			holder.routeName = (TextView)view.findViewById(R.id.routename);
			holder.routeTypeView = (TextView)view.findViewById(R.id.routetype);
			view.setTag(holder);
			return view;
		}
		
		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			final RouteTypeViewHolder holder = (RouteTypeViewHolder) view.getTag();
			final int position = cursor.getPosition();
			// Rows come and go as the list scrolls, so the cached state saves moving the cursor
			// again on every rebind.
			final int inhibitMode = rowStates[position];
			
			// Get data 
			cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow("routename"),holder.nameBuffer);
			// Kept in the holder so the heading choice below can use it.
			holder.routeTag = cursor.getInt(cursor.getColumnIndex("routetag"));
			
			// Display separator (if necessary)
			boolean needsSeparator;
			if (inhibitMode == 1) {
				needsSeparator = true;
			} else if (inhibitMode == 2) {
				needsSeparator = false;
			} else {
				// First bind of this row: compares it with the previous row and stores 1 or 2 so
				// later binds reuse the answer.
				needsSeparator = checkNeedsSeparator(cursor,position,holder.routeTag);
				rowStates[position] = needsSeparator ? 1 : 2;
			}
			if (needsSeparator) {
				// Tag 1 gets the secondary heading and any other tag the main one; for tags 2,2,1
				// row 0 shows main, row 1 none and row 2 secondary.
				if (holder.routeTag == 1) 
					holder.separator.setText(R.string.routes_secondary);					
				else
					holder.separator.setText(R.string.routes_main);				
				holder.separator.setVisibility(View.VISIBLE);
			} else {
				holder.separator.setVisibility(View.GONE);
			}

			// Only sizeCopied characters are valid; the rest of the buffer may hold text from an
			// earlier row.
			holder.routeName.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);
			holder.routeTypeView.setText(cursor.getString(cursor.getColumnIndex("routetype")));
		}
		
		private boolean checkNeedsSeparator(Cursor cursor,int position,int routeTag) {
			// The first row has no previous row and always starts a group.
			if (position == 0) return true;			
			// Steps back one row to read its tag, then returns, because bindView keeps reading
			// routetype from the cursor after this call.
			cursor.moveToPosition(position-1);			
			int previousRouteTag = cursor.getInt(cursor.getColumnIndex("routetag"));
			cursor.moveToPosition(position);
			return (previousRouteTag != routeTag);
		}
		
		@Override
		public final void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// A new cursor can have different rows, so all cached states are reset to 0.
			rowStates = (cursor == null) ? null : new int[cursor.getCount()];
		}
		
		public static final class RouteTypeViewHolder {
			
			public TextView routeName;
			public TextView routeTypeView;
			public TextView separator;			
			/**
			 * Reused across binds so the route name is copied without making a new String each
			 * time.
			 */
			public final CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
			public int routeTag;
		}
	}
}
