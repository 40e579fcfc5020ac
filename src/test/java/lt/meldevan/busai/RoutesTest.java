/*
 * Walks through the route screens in the order a user meets them: the transport pages of route
 * numbers, the variants of one route, the stops of one variant and the timetable at one stop. Each
 * test starts a screen with the intent the screen before it would send. It then waits through
 * Screens for the background load and checks the shown texts and the intent a tap sends onward.
 * The expected values rest on the timetable data the screens read. Most tests end by leaving the
 * screen before or during its load, to check that the load still finishes.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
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
public class RoutesTest {

	@Before
	public void freshInstall() {
		// Runs before each test; the wall clock is used so that the screens' idea of now matches
		// Screens.now(), on which the timetable expectations depend.
		DatabaseTestSupport.removeInstalledDatabase();
		Screens.useRealClock();
	}

	/**
	 * Finds a transport page by the transportIndex of its RouteNumAdapter rather than by child
	 * position, as the pager's children are only the pages it has built. Children that are not
	 * lists are passed over, and a missing page fails the test with the index it looked for.
	 */
	private static ListView page(ViewPager pager, int transport) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child instanceof ListView && ((TransportActivity.RouteNumAdapter) ((ListView) child).getAdapter()).transportIndex == transport)
				return (ListView) child;
		}
		throw new AssertionError("no page for transport " + transport);
	}

	@Test
	public void transportPagesListEachRouteNumberOnce() {
		TransportActivity activity = Robolectric.setupActivity(TransportActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Pages are built after setup, so this polls until the pager holds more than two children
		// before any page is looked up.
		Screens.waitFor(() -> pager.getChildCount() > 2);
		// containsAll rather than equals, since the strip may hold other texts besides these two
		// titles.
		assertTrue(Screens.texts((PagerTabStrip) activity.findViewById(R.id.pager_title_strip))
				.containsAll(Arrays.asList("Troleibusai", "Autobusai")));

		// Transport 1 is the bus page, listing routes 12 and 23 in that order.
		List<View> buses = Screens.rows(page(pager, 1));
		assertEquals(2, buses.size());
		assertEquals("12", Screens.text(buses.get(0), R.id.RouteNum));
		// The route name carries the validity note on a second line.
		assertEquals("Šančiai – Rotušės aikštė\n* galioja iki 06-30", Screens.text(buses.get(0), R.id.RouteName));
		// The number is coloured from transport_colors at the page's transport index, here 1.
		assertEquals(activity.getResources().getIntArray(R.array.transport_colors)[1],
				((TextView) buses.get(0).findViewById(R.id.RouteNum)).getCurrentTextColor());
		// Only route 12 shows the low-floor mark; route 23 hides it as GONE, so it takes no space.
		assertEquals(View.VISIBLE, buses.get(0).findViewById(R.id.lowfloor).getVisibility());
		assertEquals("23", Screens.text(buses.get(1), R.id.RouteNum));
		assertEquals(View.GONE, buses.get(1).findViewById(R.id.lowfloor).getVisibility());
		// Transport 0, the trolleybus page, has a single route.
		assertEquals(1, Screens.rows(page(pager, 0)).size());

		Screens.click(page(pager, 1), 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteTypeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("transportType", -1));
		// The tap passes the route number together with its validity note, "12(iki 06-30)", not
		// the bare "12" shown in the row.
		assertEquals("12(iki 06-30)", intent.getStringExtra("routeNum"));
	}

	@Test
	public void routeVariantsShowTheirSeparatorsAndOpenTheStops() {
		Intent intent = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1");
		RouteTypeActivity activity = Robolectric.buildActivity(RouteTypeActivity.class, intent).setup().get();
		// The adapter is set only when the background load ends, so its presence marks the load as
		// done.
		Screens.waitFor(() -> activity.getListAdapter() != null);
		// The compat action bar's only text is the route number with its transport name.
		assertEquals(Arrays.asList("1 troleibusas"), Screens.texts((ViewGroup) activity.findViewById(R.id.actionbar_compat)));

		List<View> rows = Screens.rows(activity.getListView());
		// Trolleybus 1 has three variants. A separator heads the first row and shows again only on
		// the third, where the group changes; the second row, in the same group, hides it.
		assertEquals(3, rows.size());
		assertEquals("Pagrindiniai maršrutai", Screens.text(rows.get(0), R.id.separator));
		assertEquals("a-b", Screens.text(rows.get(0), R.id.routetype));
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.separator).getVisibility());
		assertEquals("Geležinkelio stotis – Žaliakalnis", Screens.text(rows.get(1), R.id.routename));
		assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.separator).getVisibility());
		assertEquals("Kiti maršrutai", Screens.text(rows.get(2), R.id.separator));

		// Row 1 is the b-a variant; its routeID 2 and its type go on to the stops screen.
		Screens.click(activity.getListView(), 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteStopsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("routeID", -1));
		assertEquals("b-a", next.getStringExtra("routeType"));

		// Leaving before the load is done must not fail once the load's result arrives.
		Screens.leaveWhileLoading(RouteTypeActivity.class, intent);
	}

	@Test
	public void routeStopsListTheVariantInOrder() throws InterruptedException {
		Intent intent = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1")
				.putExtra("routeID", 2).putExtra("routeType", "b-a");
		RouteStopsActivity activity = Robolectric.buildActivity(RouteStopsActivity.class, intent).setup().get();
		Screens.waitFor(() -> activity.getListAdapter() != null);
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		// The bar shows the route title and then the variant's end-to-end name.
		assertEquals(Arrays.asList("1 troleibusas", "Geležinkelio stotis – Žaliakalnis"), Screens.texts(bar));
		ArrayList<String> names = new ArrayList<String>();
		for (View row : Screens.rows(activity.getListView()))
			names.add(Screens.text(row, R.id.stopname));
		// Stops come in the order the b-a variant runs them.
		assertEquals(Arrays.asList("Geležinkelio stotis", "Vytauto pr.", "Ąžuolynas", "Žaliakalnis"), names);

		// The bar's last child is the map button, and the map gets the same routeID.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(CityMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("routeID", -1));

		// Row 1 is Vytauto pr., so stopOffset is its position in this list, 1, and its stopID is
		// 105.
		Screens.click(activity.getListView(), 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimetableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("stopOffset", -1));
		assertEquals("105", next.getStringExtra("stopID"));

		// The held query goes through screen.database.database, and stopsCursor must still be
		// filled after the screen has been left.
		Screens.leaveDuringLoading(RouteStopsActivity.class, intent, screen -> screen.database.database,
				screen -> screen.stopsCursor);
	}

	/** The next two departures after now among the given minutes, as the page header writes them. */
	private static String nextTwo(int[] minutes, int now) {
		// Example: with now = 500 (08:20) the workday times give " 12:04  16:04 ", each time
		// padded with a space on both sides. Only times strictly after now count, and hours wrap
		// with % 24, so 1414 gives 23:34.
		String text = "";
		int count = 0;
		for (int time : minutes) {
			if (time > now && count < 2) {
				text += String.format(" %02d:%02d ", time / 60 % 24, time % 60);
				count++;
			}
		}
		return text;
	}

	@Test
	public void timetableGroupsEveryVariantAtTheStopByDay() throws InterruptedException {
		Intent intent = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1").putExtra("routeID", 1)
				.putExtra("stopOffset", 1).putExtra("stopID", "103").putExtra("routeType", "a-b");
		// The minute is read before and after the load, since the screen may read the clock
		// anywhere in between; the header must match one of the two.
		int before = Screens.now();
		TimetableActivity activity = Robolectric.buildActivity(TimetableActivity.class, intent).setup().get();
		Screens.waitFor(() -> activity.pagerAdapter != null);
		int after = Screens.now();
		assertEquals(Arrays.asList("Ąžuolynas", "1   Geležinkelio stotis"),
				Screens.texts((ViewGroup) activity.findViewById(R.id.actionbar_compat)));
		// Two day pages: workdays first, then the weekend.
		assertEquals(2, activity.pagerAdapter.getCount());
		assertEquals("Darbo dienos", activity.pagerAdapter.getPageTitle(0));
		assertEquals("Savaitgalis", activity.pagerAdapter.getPageTitle(1));
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		boolean weekend = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
		// The pager opens on today's page: the weekend page on Saturday and Sunday, otherwise the
		// workday page.
		assertEquals(weekend ? 1 : 0, activity.pager.getCurrentItem());

		ViewPager pager = activity.pager;
		Screens.waitFor(() -> pager.getChildCount() > 2);
		View workdays = null;
		View weekends = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ListView list = (ListView) page.findViewById(R.id.listView);
			// Children without R.id.listView are skipped; the two pages are then told apart by row
			// count, with 8 meaning workdays.
			if (list == null)
				continue;
			if (list.getAdapter().getCount() == 8)
				workdays = page;
			else
				weekends = page;
		}

		// Workday departures in minutes since midnight, the same trips as the rows checked below:
		// 334 is 5:34 and 1414 is 23:34.
		int[] workdayTimes = { 334, 424, 484, 724, 964, 1039, 1364, 1414 };
		String header = Screens.text(workdays, R.id.textView);
		// The header must be the next two times as of either minute, or else the fixed text for a
		// day with nothing left.
		assertTrue(header, header.equals("Artimiausi išvykimai: " + nextTwo(workdayTimes, before))
				|| header.equals("Artimiausi išvykimai: " + nextTwo(workdayTimes, after))
				|| header.equals("Šiandien išvykimų nebėra"));

		List<View> rows = Screens.rows((ListView) workdays.findViewById(R.id.listView));
		ArrayList<String> hours = new ArrayList<String>();
		for (View row : rows)
			hours.add(Screens.text(row, R.id.hour) + ":" + Screens.text(row, R.id.minutes));
		// Hour and minutes sit in separate views and the minutes text begins with a space, hence
		// "5: 34"; the rows run in time order.
		assertEquals(Arrays.asList("5: 34", "7: 04", "8: 04", "12: 04", "16: 04", "17: 19", "22: 44", "23: 34"), hours);
		// a-c passes in grey, the depot run a-d in red, the flagged trip gets a background
		Spanned grey = (Spanned) ((TextView) rows.get(2).findViewById(R.id.minutes)).getText();
		assertEquals(Color.GRAY, grey.getSpans(0, grey.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		Spanned red = (Spanned) ((TextView) rows.get(7).findViewById(R.id.minutes)).getText();
		assertEquals(Color.RED, red.getSpans(0, red.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		Spanned flagged = (Spanned) ((TextView) rows.get(3).findViewById(R.id.minutes)).getText();
		// Row 3, the 12:04 trip, is the flagged one.
		assertEquals(1, flagged.getSpans(0, flagged.length(), BackgroundColorSpan.class).length);

		ArrayList<String> weekendHours = new ArrayList<String>();
		for (View row : Screens.rows((ListView) weekends.findViewById(R.id.listView)))
			weekendHours.add(Screens.text(row, R.id.hour) + ":" + Screens.text(row, R.id.minutes));
		// The weekend page holds three departures.
		assertEquals(Arrays.asList("8: 04", "14: 04", "20: 04"), weekendHours);

		// Here the held query goes through screen.db.database, and weekDays must be set after the
		// screen has been left.
		Screens.leaveDuringLoading(TimetableActivity.class, intent, screen -> screen.db.database,
				screen -> screen.weekDays);
	}

	@Test
	public void timetableLeavesOutVariantsOfTheOtherDirection() {
		// at Vytauto pr. the b-a timetable drops a-b and a-c, which start where b-a ends
		Intent intent = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1").putExtra("routeID", 2)
				.putExtra("stopOffset", 1).putExtra("stopID", "105").putExtra("routeType", "b-a");
		TimetableActivity activity = Robolectric.buildActivity(TimetableActivity.class, intent).setup().get();
		Screens.waitFor(() -> activity.pagerAdapter != null);
		// weekDays lists the day keys in page order, and cursors maps each key to its timetable
		// rows; the first key is 12345.
		int workday = (Integer) activity.weekDays.get(0);
		assertEquals(12345, workday);
		ArrayList<String> hours = new ArrayList<String>();
		Cursor cursor = activity.cursors.get(workday);
		// Reads the cursor directly, so this checks the query's rows without laying out the page;
		// columns 1 to 3 form the same "hour: minutes" text as a row on screen.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			hours.add(cursor.getString(1) + ":" + cursor.getString(2) + cursor.getString(3));
		// Five trips, all in the b-a direction.
		assertEquals(Arrays.asList("6: 05", "7: 35", "13: 05", "18: 05", "23: 15"), hours);
	}
}
