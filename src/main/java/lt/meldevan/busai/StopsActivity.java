/*
 * Shows a searchable list of all stops and opens a stop's directions screen on tap. onCreate adds
 * a hidden text field to the action bar, with a search button that swaps it with the title block,
 * then opens the database and starts StopsLoadTask. The task loads the first stop cursor;
 * onPostExecute builds the adapter, installs StopsFilterQueryProvider and only then attaches the
 * text watcher, so typing filters a list that exists. onPause stops managing the first cursor, and
 * onDestroy detaches the watcher, closes the adapter's cursor and closes the database or cancels a
 * task still loading.
 */
package lt.meldevan.busai;

import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;
import app.common.FocusKeyboardListener;

import lt.meldevan.busaikaunas.R;

/**
 * Stop list
 */

public class StopsActivity extends ListActivity {

	public DatabaseHelper database;
	
	/**
	 * Holds only the first cursor; filtering makes the adapter swap in new cursors, which this
	 * field does not follow.
	 */
	public Cursor cursor;
	public SimpleCursorAdapter adapter;

	public AsyncTask<Void, Void, Void> loadTask;
	
	/** The action bar */
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);

	public EditText searchField = null;	
	public RelativeLayout searchBlock = null;	
	/**
	 * Tracks whether the search field or the title block is showing, and so what the search button
	 * does next.
	 */
	public boolean searchVisible = false;	
	/**
	 * Made once so that the same instance can be removed in onDestroy.
	 */
	public final SearchTextWatcher searchWatcher = new SearchTextWatcher();
	
	/** {@inheritDoc} */

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);

		setContentView(R.layout.actionbar_listview);
		getListView().setFastScrollEnabled(true);

		actionBar.addTitle(getString(R.string.home_stops), true);

		// Hidden search field placed in the action bar
		ViewGroup group = actionBar.findActionBar();
		EditText text;
		if (group == null) {
			text = null;
		} else {
			// Width 0 with weight 1 makes the field take the action bar's remaining width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			text = new EditText(actionBar.activity);
			text.setHint(R.string.stop_search);
			text.setInputType(InputType.TYPE_CLASS_TEXT);
			text.setMaxLines(1);
			text.setVisibility(View.GONE);
			text.setImeOptions(EditorInfo.IME_ACTION_DONE);
			text.setLayoutParams(params);
			text.setOnFocusChangeListener(new FocusKeyboardListener(actionBar, text));
			group.addView(text);
		}
		searchField = text;
		searchBlock = (RelativeLayout)findViewById(R.id.actionbar_textblock);
		actionBar.addIconButton(R.drawable.ic_title_search,R.string.home_stops,new View.OnClickListener() {
			public void onClick(View v) {
				if (!searchVisible) {
					searchBlock.setVisibility(View.GONE);
					searchField.setVisibility(View.VISIBLE);
					searchField.requestFocus();					
					searchVisible = true;
				} else {
					// Clearing the text fires the watcher, which filters with an empty string so
					// the first list comes back.
					searchField.setText("");
					searchField.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);					
				    // The field is hidden, so the soft keyboard is closed as well.
				    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					searchBlock.setVisibility(View.VISIBLE);	
					searchVisible = false;
				}
			}
		});
		
		database = new DatabaseHelper(this);
		database.open();

		loadTask = new StopsLoadTask().execute((Void[])null);
	}

	/** {@inheritDoc} */

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (searchField != null)
			searchField.removeTextChangedListener(searchWatcher);
		// The cursor is no longer managed after onPause, so the adapter's cursor is closed here.
		if (adapter != null)
			adapter.changeCursor(null);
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

		TextView tx = (TextView) v.findViewById(R.id.text1);
		// The stop is passed on by its displayed name, not by an id.
		String stopName = tx.getText().toString();

		Bundle bundle = new Bundle();
		bundle.putString("stopName", stopName);
		Intent intent = new Intent(StopsActivity.this, StopsDirectionActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/** {@inheritDoc} */
	
	@Override
	public final void onPause() {
		super.onPause();
		// From here on the activity no longer closes this cursor; onDestroy closes the adapter's
		// cursor instead.
		stopManagingCursor(cursor);
	}

	/**
	 * DB queries
	 */

	public final class StopsLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The task, and with it this reference to the activity, is handed to
		 * StopsFilterQueryProvider.
		 */
		public final StopsActivity activity = StopsActivity.this;

		@Override
		public final void onPreExecute() {
			
		}

		@Override
		public final Void doInBackground(Void... params) {
			// Runs the search with an empty string to get the first list.
			cursor = database.searchStops("");
			return null;
		}

		@Override
		public final void onPostExecute(Void result) {
			startManagingCursor(cursor);

			String[] from = new String[] { "name" };
			int[] to = new int[] { R.id.text1 };
			adapter = new SimpleCursorAdapter(StopsActivity.this,
					R.layout.stops_row, cursor, from, to);
			setListAdapter(adapter);
			
			// The watcher is added only after adapter is set, because onTextChanged calls
			// adapter.getFilter() and would fail on a null adapter.
			adapter.setFilterQueryProvider(new StopsFilterQueryProvider(this));
			if (searchField != null)
				searchField.addTextChangedListener(searchWatcher);
	 
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			TextView text = (TextView)findViewById(R.id.emptyText);
			text.setText(R.string.stop_not_found);
			text.setPadding(8, 8, 8, 8);
			text.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onCancelled() {
			// Runs once doInBackground has returned, so its query is done with the database.
			database.close();
		}
	}
	
	public final class SearchTextWatcher implements TextWatcher {

		@Override
		public final void afterTextChanged(Editable s) {
			/** nothing */
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			/** nothing */
		}
		
		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filter runs the query on a worker thread and then gives the adapter the new cursor.
			adapter.getFilter().filter(s.toString());
		}
	}
}
