/*
 * Tests favourites end to end. The star button on the route, timetable and stop timetable screens
 * adds and removes rows in tbl_favorites. FavoritesActivity lists hand-stored rows, opens the
 * matching screen and reloads on resume when favoritesChanged is set. A database upgrade keeps
 * only the favourites that still match the data. stored() reads every row back as "cat:uri" in
 * insertion order; store() inserts a row directly, without any screen.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.common.DatabaseHelper;
import app.common.DatabaseTestSupport;
import lt.meldevan.busaikaunas.R;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Before
	public void freshInstall() {
		DatabaseTestSupport.removeInstalledDatabase();
	}

	private static ImageButton star(Activity activity) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		// The star is the last child the screen adds to its action bar.
		return (ImageButton) bar.getChildAt(bar.getChildCount() - 1);
	}

	private static int icon(ImageButton button) {
		// Robolectric records which resource a drawable was made from, and that tells the empty
		// star from the filled one.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private static ArrayList<String> stored() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.open();
		ArrayList<String> rows = new ArrayList<String>();
		Cursor cursor = helper.database.rawQuery("SELECT cat, uri FROM tbl_favorites ORDER BY _id", null);
		while (cursor.moveToNext())
			rows.add(cursor.getInt(0) + ":" + cursor.getString(1));
		cursor.close();
		helper.close();
		return rows;
	}

	private static void store(SQLiteDatabase database, int category, String uri) {
		ContentValues values = new ContentValues();
		values.put("cat", category);
		values.put("uri", uri);
		database.insert("tbl_favorites", null, values);
	}

	@Test
	public void starAddsAndRemovesTheFavouriteOfEachScreen() {
		Intent route = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1");
		RouteTypeActivity routeType = Robolectric.buildActivity(RouteTypeActivity.class, route).setup().get();
		// The flag is cleared first, so the assertion below proves that the click set it.
		FavoritesActivity.favoritesChanged = false;
		ImageButton star = star(routeType);
		assertEquals(R.drawable.ic_title_star, icon(star));
		star.performClick();
		assertEquals(R.drawable.ic_title_star_sel, icon(star));
		assertEquals("Maršrutas įtrauktas į mėgstamus", ShadowToast.getTextOfLatestToast());
		assertTrue(FavoritesActivity.favoritesChanged);
		// A route favourite is stored as category 0 with the uri "transportType;routeNum".
		assertEquals(Arrays.asList("0:0;1"), stored());
		star.performClick();
		// A second click removes the row and restores the empty star.
		assertEquals(R.drawable.ic_title_star, icon(star));
		assertEquals("Maršrutas pašalintas iš mėgstamų", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), stored());

		Intent timetable = new Intent().putExtra("transportType", 0).putExtra("routeNum", "1").putExtra("routeID", 1)
				.putExtra("stopOffset", 1).putExtra("stopID", "103").putExtra("routeType", "a-b");
		star(Robolectric.buildActivity(TimetableActivity.class, timetable).setup().get()).performClick();
		assertEquals("Tvarkaraštis įtrauktas į mėgstamus", ShadowToast.getTextOfLatestToast());

		Intent stop = new Intent().putExtra("stopId", "105").putExtra("nextStopId", "107");
		star(Robolectric.buildActivity(StopTimetableActivity.class, stop).setup().get()).performClick();
		assertEquals("Įtraukta į mėgstamus", ShadowToast.getTextOfLatestToast());
		// The timetable uri is transportType;routeNum;routeType;routeID;stopOffset;stopID and the
		// stop uri is stopId;nextStopId. These are the layouts FavoritesActivity splits.
		assertEquals(Arrays.asList("1:0;1;a-b;1;1;103", "2:105;107"), stored());
		// a stored favourite starts with the filled star
		assertEquals(R.drawable.ic_title_star_sel,
				icon(star(Robolectric.buildActivity(StopTimetableActivity.class, stop).setup().get())));
	}

	@Test
	public void favouritesListOpensEachScreenAndReloadsWhenChanged() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.open();
		store(helper.database, 0, "1;12(iki 06-30)");
		store(helper.database, 1, "0;1;a-b;1;1;103");
		store(helper.database, 2, "105;107");
		helper.close();

		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		FavoritesActivity activity = controller.get();
		// The bar holds nothing but the favourites title.
		assertEquals(Arrays.asList("Mėgstami"), Screens.texts((ViewGroup) activity.findViewById(R.id.actionbar_compat)));
		ArrayList<String> names = new ArrayList<String>();
		for (View row : Screens.rows(activity.getListView()))
			names.add(Screens.text(row, R.id.text1));
		// The names follow FavoritesActivity's rules. The first is a route number with
		// transport_list_single[1]. The second is route "1" with entry 0 and the name of stop 103.
		// The third is stop 105's name, the stop_to word and stop 107's name.
		assertEquals(Arrays.asList("12(iki 06-30) autobusas", "1 troleibusas, Ąžuolynas", "Vytauto pr. į Šančiai"), names);

		// Clicks go by list position, which matches the order the rows were stored.
		Screens.click(activity.getListView(), 0);
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteTypeActivity.class.getName(), route.getComponent().getClassName());
		// The defaults of -1 make a missing extra fail the check rather than pass by chance on 0.
		assertEquals(1, route.getIntExtra("transportType", -1));
		assertEquals("12(iki 06-30)", route.getStringExtra("routeNum"));
		Screens.click(activity.getListView(), 1);
		Intent timetable = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimetableActivity.class.getName(), timetable.getComponent().getClassName());
		assertEquals("a-b", timetable.getStringExtra("routeType"));
		assertEquals(1, timetable.getIntExtra("routeID", -1));
		assertEquals(1, timetable.getIntExtra("stopOffset", -1));
		assertEquals("103", timetable.getStringExtra("stopID"));
		Screens.click(activity.getListView(), 2);
		Intent stop = shadowOf(activity).getNextStartedActivity();
		assertEquals(StopTimetableActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("105", stop.getStringExtra("stopId"));
		assertEquals("107", stop.getStringExtra("nextStopId"));

		// Pausing first means resume goes through onResume, where the flag triggers the reload.
		controller.pause();
		helper.open();
		store(helper.database, 2, "104;101");
		helper.close();
		FavoritesActivity.favoritesChanged = true;
		controller.resume();
		// The three stored rows plus the one added while the screen was paused.
		assertEquals(4, activity.getListAdapter().getCount());
		// onResume clears the flag when it reloads.
		assertFalse(FavoritesActivity.favoritesChanged);
	}

	@Test
	public void upgradeKeepsOnlyFavouritesThatStillMatch() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.open();
		store(helper.database, 0, "1;23");
		store(helper.database, 0, "1;99");
		store(helper.database, 1, "0;1;a-b;1;1;103");
		store(helper.database, 1, "0;1;a-b;1;1;107");
		store(helper.database, 2, "105;107");
		store(helper.database, 2, "107;108");
		// The file is marked with a version other than dbVersion before stored() reopens it.
		helper.database.setVersion(helper.dbVersion + 1);
		helper.close();

		// Of each pair one row survives: route 23 but not 99, the timetable at stop 103 but not at
		// 107, and the pair 105;107 but not 107;108.
		assertEquals(Arrays.asList("0:1;23", "1:0;1;a-b;1;1;103", "2:105;107"), stored());
	}
}
