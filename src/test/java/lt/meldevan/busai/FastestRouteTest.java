/*
 * Tests the journey planner in two steps. First the form in FastestRouteActivity must suggest
 * stops while they are typed. It must also pack the chosen stops, direction, date and time into
 * the intent that starts FastestRouteResultsActivity. Second, search() starts the results screen
 * from a hand-built intent and reads the rows back.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.common.DatabaseTestSupport;
import lt.meldevan.busaikaunas.R;

@RunWith(RobolectricTestRunner.class)
public class FastestRouteTest {

	@Before
	public void freshInstall() {
		DatabaseTestSupport.removeInstalledDatabase();
	}

	@Test
	public void formSuggestsStopsAndStartsTheSearch() {
		FastestRouteActivity activity = Robolectric.setupActivity(FastestRouteActivity.class);
		AutoCompleteTextView start = (AutoCompleteTextView) activity.findViewById(R.id.start_stop);
		start.requestFocus();
		start.setText("ža");
		// Suggestions are filtered in the background, so the test waits for the single match. The
		// lower-case "ža" finds the stop written with a capital Ž.
		Screens.waitFor(() -> start.getAdapter().getCount() == 1);
		assertEquals("Žaliakalnis", ((CursorAdapter) start.getAdapter()).convertToString((Cursor) start.getAdapter().getItem(0)));
		start.setText("Žaliakalnis");
		((AutoCompleteTextView) activity.findViewById(R.id.finish_stop)).setText("Šančiai");

		activity.findViewById(R.id.btn_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 11 is the twelfth month and shows as 12 on the
		// button.
		date.updateDate(2026, 11, 19);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Button dateButton = (Button) activity.findViewById(R.id.btn_date);
		Screens.waitFor(() -> dateButton.getText().toString().equals("2026-12-19"));
		activity.findViewById(R.id.btn_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 7:05 is sent as start_time 7 × 60 + 5 = 425 minutes.
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Button timeButton = (Button) activity.findViewById(R.id.btn_time);
		Screens.waitFor(() -> timeButton.getText().toString().equals("07:05"));
		((Spinner) activity.findViewById(R.id.fastest_route_search_type)).setSelection(1);

		activity.findViewById(R.id.execute_search).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(FastestRouteResultsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Žaliakalnis", search.getStringExtra("start_stops"));
		assertEquals("Šančiai", search.getStringExtra("finish_stops"));
		assertEquals("1", search.getStringExtra("reverse"));
		assertEquals("2026-12-19", search.getStringExtra("date"));
		// The chosen day gives weekday 7. search() below uses 4 for a Wednesday, so the count
		// starts with Sunday as 1.
		assertEquals(7, search.getIntExtra("weekday", 0));
		assertEquals(425, search.getIntExtra("start_time", 0));
	}

	/** The rides of a search on a Wednesday, one "route: stops, times" line each. */
	private static List<String> search(String from, String to, String reverse, int time) {
		Intent intent = new Intent().putExtra("start_stops", from).putExtra("finish_stops", to)
				.putExtra("reverse", reverse).putExtra("date", "2026-12-16").putExtra("weekday", 4)
				.putExtra("start_time", time);
		FastestRouteResultsActivity activity = Robolectric.buildActivity(FastestRouteResultsActivity.class, intent)
				.setup().get();
		// The bar shows the title and the requested date.
		assertEquals(Arrays.asList("Greičiausias maršrutas", "2026-12-16"),
				Screens.texts((ViewGroup) activity.findViewById(R.id.actionbar_compat)));
		ArrayList<String> rides = new ArrayList<String>();
		for (View row : Screens.rows((ListView) activity.findViewById(android.R.id.list)))
			rides.add(Screens.text(row, R.id.routenum) + ": " + Screens.text(row, R.id.destination) + ", "
					+ Screens.text(row, R.id.time));
		// When no journey is found the list is empty, and the empty view's text is returned
		// instead.
		if (rides.isEmpty())
			rides.add(Screens.text(activity.findViewById(android.R.id.empty), R.id.emptyText));
		return rides;
	}

	@Test
	public void resultsGiveTheFastestJourney() {
		// start_time 410 is 06:50, so the direct ride leaving at 07:00 is taken.
		assertEquals(Arrays.asList("1: Žaliakalnis – Geležinkelio stotis, 07:00 – 07:15"),
				search("Žaliakalnis", "Geležinkelio stotis", "0", 410));
		// No direct ride reaches Šančiai, so the journey changes at Vytauto pr., waiting from
		// 07:10 to 07:13.
		assertEquals(Arrays.asList("1: Žaliakalnis – Vytauto pr., 07:00 – 07:10",
				"12: Vytauto pr. – Šančiai, 07:13 – 07:20"), search("Žaliakalnis", "Šančiai", "0", 410));
		// With reverse "1", the time 780 (13:00) bounds the arrival: the journey returned arrives
		// at 12:45.
		assertEquals(Arrays.asList("1: Žaliakalnis – Vytauto pr., 12:00 – 12:10",
				"12: Vytauto pr. – Šančiai, 12:38 – 12:45"), search("Žaliakalnis", "Šančiai", "1", 780));
		// At 1380 (23:00) no journey is found, so the empty text is shown.
		assertEquals(Arrays.asList("Kelionė nerasta"), search("Žaliakalnis", "Šančiai", "0", 1380));
	}
}
