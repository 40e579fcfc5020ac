/*
 * Tests the stop screens: the list of all stops with its search, the directions from one stop, and
 * today's next departures from a stop towards a next stop. Each test gets the same before-test
 * setup as RoutesTest and waits through Screens where a screen loads in the background. It then
 * checks the shown texts and the intent each tap sends. Departures are compared with the wall
 * clock as read before and after the load, and the tests end by leaving a screen before or during
 * its load.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.DatabaseTestSupport;
import lt.meldevan.busaikaunas.R;

@RunWith(RobolectricTestRunner.class)
public class StopsTest {

	@Before
	public void freshInstall() {
		DatabaseTestSupport.removeInstalledDatabase();
		Screens.useRealClock();
	}

	/**
	 * Reads the text of the given view id from every row, in list order.
	 */
	private static List<String> names(ListView list, int id) {
		ArrayList<String> names = new ArrayList<String>();
		for (View row : Screens.rows(list))
			names.add(Screens.text(row, id));
		return names;
	}

	/**
	 * Typing into the field filters the list again; the wait ends only once the row count matches,
	 * so a wrong count times out after 20 seconds.
	 */
	private static void search(StopsActivity activity, String query, int expectedCount) {
		activity.searchField.setText(query);
		Screens.waitFor(() -> activity.getListAdapter().getCount() == expectedCount);
	}

	@Test
	public void stopListSearchesWithFoldedLetters() {
		StopsActivity activity = Robolectric.setupActivity(StopsActivity.class);
		Screens.waitFor(() -> activity.getListAdapter() != null);
		// The full list in name order, with accented letters placed as shown: Ą first, Š after R,
		// Ž last.
		List<String> all = Arrays.asList("Ąžuolynas", "Geležinkelio stotis", "Kalniečiai", "Rotušės aikštė",
				"Šančiai", "Vytauto pr.", "Žaliakalnis");
		assertEquals(all, names(activity.getListView(), R.id.text1));

		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		// The search button is the bar's last child.
		View searchButton = bar.getChildAt(bar.getChildCount() - 1);
		searchButton.performClick();
		// Opening search shows the field in place of the bar's title block.
		assertEquals(View.VISIBLE, activity.searchField.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.actionbar_textblock).getVisibility());
		search(activity, "ŽAL", 1);
		assertEquals(Arrays.asList("Žaliakalnis"), names(activity.getListView(), R.id.text1));
		// Upper case and letters without their accents both find Žaliakalnis, so the search folds
		// case and accents alike.
		search(activity, "zal", 1);
		assertEquals(Arrays.asList("Žaliakalnis"), names(activity.getListView(), R.id.text1));
		search(activity, "xyz", 0);
		TextView empty = (TextView) activity.findViewById(R.id.emptyText);
		// With no match, the empty view shows its message.
		assertEquals("Stotelė nerasta", empty.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

		// A second click closes search: the field is hidden and cleared, the title returns and the
		// full list comes back.
		searchButton.performClick();
		Screens.waitFor(() -> activity.getListAdapter().getCount() == all.size());
		assertEquals(View.GONE, activity.searchField.getVisibility());
		assertEquals("", activity.searchField.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_textblock).getVisibility());

		Screens.click(activity.getListView(), 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StopsDirectionActivity.class.getName(), next.getComponent().getClassName());
		// The directions screen receives only the stop name.
		assertEquals("Ąžuolynas", next.getStringExtra("stopName"));

		// An empty intent is enough to start the stop list.
		Screens.leaveWhileLoading(StopsActivity.class, new Intent());
	}

	@Test
	public void stopDirectionsListEachNextStop() {
		Intent intent = new Intent().putExtra("stopName", "Ąžuolynas");
		// No waitFor here: the list is read straight after setup.
		StopsDirectionActivity activity = Robolectric.buildActivity(StopsDirectionActivity.class, intent).setup().get();
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		assertEquals(Arrays.asList("Ąžuolynas"), Screens.texts(bar));
		assertEquals(2, bar.getChildCount());
		// One row per next stop, each named "į " followed by that stop.
		assertEquals(Arrays.asList("į Vytauto pr.", "į Žaliakalnis"), names(activity.getListView(), R.id.stopname));

		Screens.click(activity.getListView(), 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StopTimetableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("104", next.getStringExtra("stopId"));
		// In this direction Ąžuolynas has id 104, while RoutesTest uses 103 for a stop of the same
		// name, so one name can stand for several ids.
		assertEquals("101", next.getStringExtra("nextStopId"));
	}

	/** Today's departures of bus 12 from Vytauto pr. towards Šančiai at or after the given minute. */
	private static List<String> expectedDepartures(int now) {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
		// Bus 12 departures in minutes since midnight. On a weekday with now = 500 this yields
		// 12:38 and 18:08, since 758 / 60 = 12 with 38 left over. A departure at the current
		// minute still counts, unlike in nextTwo in RoutesTest, and hours do not wrap.
		int[] times = weekend ? new int[] { 668, 1208 } : new int[] { 433, 758, 1088 };
		ArrayList<String> expected = new ArrayList<String>();
		for (int time : times)
			if (time >= now)
				expected.add(String.format("%02d:%02d", time / 60, time % 60));
		return expected;
	}

	@Test
	public void stopTimetableListsTodaysNextDepartures() throws InterruptedException {
		Intent intent = new Intent().putExtra("stopId", "105").putExtra("nextStopId", "107");
		// Read before and after the load, so that if a departure passes in between, the list still
		// matches one of the two.
		List<String> before = expectedDepartures(Screens.now());
		StopTimetableActivity activity = Robolectric.buildActivity(StopTimetableActivity.class, intent).setup().get();
		Screens.waitFor(() -> activity.getListAdapter() != null);
		List<String> after = expectedDepartures(Screens.now());
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		assertEquals(Arrays.asList("Vytauto pr.", "į Šančiai"), Screens.texts(bar));

		List<View> rows = Screens.rows(activity.getListView());
		List<String> times = names(activity.getListView(), R.id.time);
		// When the shown count equals the count from before the load, the before list is expected,
		// otherwise the after list.
		assertEquals(times.size() == before.size() ? before : after, times);
		for (View row : rows) {
			// Every row is route 12, with its validity note and the bus colour at index 1.
			assertEquals("12", Screens.text(row, R.id.routenum));
			assertEquals("Šančiai\n* galioja iki 06-30", Screens.text(row, R.id.destination));
			assertEquals(activity.getResources().getIntArray(R.array.transport_colors)[1],
					((TextView) row.findViewById(R.id.routenum)).getCurrentTextColor());
		}
		// Checked whatever the row count, so the empty text is set whether or not the list is
		// empty.
		assertEquals("Šiandien išvykimų nebėra", Screens.text(activity.findViewById(android.R.id.empty), R.id.emptyText));

		// the map button sits before the star
		bar.getChildAt(bar.getChildCount() - 2).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(CityMapActivity.class.getName(), map.getComponent().getClassName());
		// The map's key is stopID with a capital D, while this screen's own extras use stopId.
		assertEquals("105", map.getStringExtra("stopID"));

		// no route runs from Žaliakalnis on to Šančiai
		intent = new Intent().putExtra("stopId", "101").putExtra("nextStopId", "107");
		StopTimetableActivity none = Robolectric.buildActivity(StopTimetableActivity.class, intent).setup().get();
		Screens.waitFor(() -> none.getListAdapter() != null);
		// A stop pair with no route between them gives an empty list rather than a failed load.
		assertEquals(0, none.getListAdapter().getCount());

		// Reuses the intent that gives no rows: timetableCursor must still be set after the screen
		// has been left.
		Screens.leaveDuringLoading(StopTimetableActivity.class, intent, screen -> screen.database.database,
				screen -> screen.timetableCursor);
	}
}
