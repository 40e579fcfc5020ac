/*
 * Collects a journey search: two stop names from autocomplete lists backed by the stops table, a
 * date and a time from picker dialogs, and a search type from a spinner, then starts the results
 * activity with them as extras. Date and time are kept in int fields that onCreate sets to now and
 * the picker listeners change, and each change rewrites the button text. The database opened in
 * onCreate stays open for the adapter's queries until onDestroy.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

public class FastestRouteActivity extends Activity {

	public AutoCompleteTextView startStop;
	public AutoCompleteTextView finishStop;
	public Button dateButton;
	public Button timeButton;

	public int hour;
	public int minute;
	public int year;
	public int month;
	public int day;
	public DatabaseHelper dbHelper;

	public final TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hoursOfDay, int minutes) {
			hour = hoursOfDay;
			minute = minutes;
			updateTimeText();
		}
	};
	
	public final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int pickedYear, int monthOfYear, int dayOfMonth) {
			year = pickedYear;
			month = monthOfYear;
			day = dayOfMonth;
			updateDateText();
		}
	};

    public final ActionBarHelper toolbarHelper = ActionBarHelper.of(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		HomeActivity.prepareActivity(this);

		this.setContentView(R.layout.fastest_route);
        String page_title = getString(R.string.home_fastest_route);
        toolbarHelper.addTitle(page_title, true);

		dateButton = (Button) findViewById(R.id.btn_date);
		timeButton = (Button) findViewById(R.id.btn_time);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ids 0 and 1 select the case in onCreateDialog.
				showDialog(0);
			}
		});

		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});

		Calendar cal = Calendar.getInstance();
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		year = cal.get(Calendar.YEAR);
		// Calendar months count from 0, as DatePickerDialog and GregorianCalendar also do; only
		// the shown text adds 1.
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);

		updateDateText();
		updateTimeText();

		dbHelper = new DatabaseHelper(this);
		dbHelper.open();
		startStop = (AutoCompleteTextView) findViewById(R.id.start_stop);
		finishStop = (AutoCompleteTextView) findViewById(R.id.finish_stop);

		// Both fields share this adapter, so filtering in one changes the cursor behind the other.
		Cursor cursor = dbHelper.searchStops("");
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.text1 };

		SimpleCursorAdapter arrayAdapter;
		arrayAdapter = new SimpleCursorAdapter(this, R.layout.stops_row, cursor,
				from, to);
		startStop.setAdapter(arrayAdapter);
		finishStop.setAdapter(arrayAdapter);

		arrayAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

			@Override
			public CharSequence convertToString(Cursor c) {
				// Puts the stop name into the text field when a suggestion is chosen.
				return c.getString(c.getColumnIndexOrThrow("name"));
			}
		});

		arrayAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed on as null rather than an empty string.
				if (constraint != null) {
					return dbHelper.searchStops(constraint.toString());
				}
				return dbHelper.searchStops(null);
			}
		});

		Button searchButton = (Button) findViewById(R.id.execute_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GregorianCalendar calendar = new GregorianCalendar(year, month,
						day);
				// DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7.
				int weekday = calendar.get(Calendar.DAY_OF_WEEK);
				Intent i = new Intent(FastestRouteActivity.this,
						FastestRouteResultsActivity.class);
				Bundle bundle = new Bundle();
				// Stops are passed as typed names, not ids.
				bundle.putString("start_stops", startStop.getText().toString());
				bundle.putString("finish_stops",
						finishStop.getText().toString());
				Spinner reverse_spinner = (Spinner) findViewById(R.id.fastest_route_search_type);
				// Sent as the item's text; the results screen parses it as an integer.
				bundle.putString("reverse", reverse_spinner.getSelectedItem()
						.toString());

				bundle.putString("date", dateButton.getText().toString());
				bundle.putInt("weekday", weekday);
				// Minutes since midnight, so 7:45 becomes 465.
				bundle.putInt("start_time", (hour * 60 + minute));
				i.putExtras(bundle);
				startActivity(i);
			}
		});

	}

	@Override
	public final Dialog onCreateDialog(int id) {

		switch (id) {
		case 0:
			// date picker with the selected date
			return new DatePickerDialog(this, dateListener, year, month, day);
		case 1:
			// time picker with the selected time
			return new TimePickerDialog(this, timeListener, hour, minute, false);

		}
		return null;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	public final void updateDateText() {
		// Month 0 and day 5 are shown as -01-05 after the year.
		dateButton.setText(new StringBuilder().append(year).append("-")
				.append(formatTwoDigits(month + 1)).append("-")
				.append(formatTwoDigits(day)));
	}

	public final void updateTimeText() {
		timeButton.setText(new StringBuilder().append(formatTwoDigits(hour))
				.append(":")
				.append(formatTwoDigits(minute)));
	}

	// Adds a leading zero if necessary
	public static String formatTwoDigits(final int number) {
		// 7 becomes 07, while 12 stays as it is.
		if (number >= 10) {
			return String.valueOf(number);
		} else {
			return "0" + String.valueOf(number);
		}
	}
}
