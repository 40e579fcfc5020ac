/*
 * Runs DataUpdateActivity against a local TimetableProvider that serves files from stubs/provider
 * and is reached through the JVM's HTTP proxy properties. A successful run must replace stops and
 * routes, record the update time and empty the cache. With no network the screen must stop before
 * any download. A stopped provider must leave the installed data and the cache as they were.
 * query() joins the first column of every result row with commas, opening and closing the database
 * each time.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.common.DatabaseHelper;
import app.common.DatabaseTestSupport;
import provider.TimetableProvider;

@RunWith(RobolectricTestRunner.class)
public class DataUpdateTest {

	public TimetableProvider provider;

	@Before
	public void startProvider() throws Exception {
		DatabaseTestSupport.removeInstalledDatabase();
		Screens.useRealClock();
		// Port 0 lets the provider pick a free port, which port() then reports for the proxy
		// setting.
		provider = new TimetableProvider(0, new File("stubs/provider"));
		// update_url keeps the provider's address; the JVM's proxy setting leads it here
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + provider.port());
	}

	@After
	public void stopProvider() {
		// The proxy properties apply to the whole JVM, so they are cleared for the tests that run
		// later.
		provider.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static String query(String sql) {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		helper.open();
		Cursor cursor = helper.database.rawQuery(sql, null);
		String result = "";
		while (cursor.moveToNext())
			result += (result.isEmpty() ? "" : ",") + cursor.getString(0);
		cursor.close();
		helper.close();
		return result;
	}

	private static DataUpdateActivity update() {
		DataUpdateActivity activity = Robolectric.setupActivity(DataUpdateActivity.class);
		// The update finishes later than setup; the test waits until the activity is finishing and
		// has shown its toast.
		Screens.waitFor(() -> activity.isFinishing() && ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void updateReplacesStopsAndRoutesFromTheProvider() {
		// This time is taken to the minute before the update. The stored time must not be earlier
		// and must fall on the same day, which the first ten characters cover.
		String minute = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		DataUpdateActivity activity = update();
		assertEquals("Duomenys atnaujinti", ShadowToast.getTextOfLatestToast());
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.open();
		Cursor found = helper.searchStops("DAIN");
		found.moveToFirst();
		assertEquals("Dainava", found.getString(found.getColumnIndexOrThrow("name")));
		found.close();
		helper.close();
		// The asset holds 8 stops, as the failed-download test shows; the provider's data brings
		// 9.
		assertEquals("9", query("SELECT count(*) FROM tbl_stops"));
		assertEquals("12(iki 06-30),23,29", query("SELECT DISTINCT routenum FROM tbl_routes WHERE transport=1"));
		assertEquals("1,1", query("SELECT lowfloor FROM tbl_routes WHERE routenum LIKE '12%'"));
		assertEquals("3,3,1,0", query("SELECT routetag FROM tbl_routes WHERE routenum='1'"));
		// the e and x before a stop id are dropped
		assertEquals(";105;109;", query("SELECT routestops FROM tbl_routes WHERE routenum='29'"));
		String updated = query("SELECT data_update FROM tbl_info WHERE _id=1");
		// updated is the assertion message, so a failure shows the stored time.
		assertTrue(updated, updated.compareTo(minute) >= 0 && updated.startsWith(minute.substring(0, 10)));
		// The downloaded files are gone from the cache once they have been imported.
		assertEquals(Arrays.asList(), Arrays.asList(activity.getCacheDir().list()));
	}

	@Test
	public void updateNeedsANetwork() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity gives up during setup.
		shadowOf(manager).setActiveNetworkInfo(null);
		DataUpdateActivity activity = Robolectric.setupActivity(DataUpdateActivity.class);
		assertTrue(activity.isFinishing());
		assertEquals("Atnaujinimui reikia interneto ryšio", ShadowToast.getTextOfLatestToast());
		// messageView stays null, so the screen finished before building its message view.
		assertEquals(null, activity.messageView);
	}

	@Test
	public void failedDownloadKeepsTheData() {
		// With the provider stopped, the connection through the proxy fails and the download
		// errors.
		provider.stop();
		DataUpdateActivity activity = update();
		Screens.waitFor(() -> activity.isFinishing());
		assertEquals("Nepavyko atsisiųsti duomenų", ShadowToast.getTextOfLatestToast());
		// Exactly one toast is shown: the failure message, with nothing after it.
		assertEquals(1, ShadowToast.shownToastCount());
		// The asset's 8 stops and its own update time are still in place.
		assertEquals("8", query("SELECT count(*) FROM tbl_stops"));
		assertEquals("2026-12-01 00:00", query("SELECT data_update FROM tbl_info WHERE _id=1"));
		// No partial stops.txt is left in the cache.
		assertFalse(new File(activity.getCacheDir(), "stops.txt").exists());
	}
}
