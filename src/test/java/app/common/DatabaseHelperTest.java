/*
 * Robolectric tests of DatabaseHelper against the shipped database. Each test starts with the
 * installed copy removed, so open() installs it from the asset again. The tests check the
 * installed file and its version, the folded stop search, that every route's times string decodes
 * into one block per stop, and that rows inserted into tbl_stops get a folded name_search.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

   @Before
   public void freshInstall() {
      DatabaseTestSupport.removeInstalledDatabase();
   }

   /**
    * Reads the "name" column of every row and closes the cursor before returning.
    */
   private static ArrayList<String> names(Cursor cursor) {
      ArrayList<String> names = new ArrayList<>();
      while(cursor.moveToNext()) {
         names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
      }
      cursor.close();
      return names;
   }

   @Test
   public void firstOpenInstallsTheAssetAndSearchFoldsTheQuery() {
      DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
      helper.open();
      File installed = new File(DatabaseTestSupport.databasesFolder(), "kaunas.db");
      assertTrue(installed.exists());
      // After the first open, the installed file carries the helper's dbVersion.
      assertEquals(helper.dbVersion, helper.database.getVersion());

      // An empty query returns all seven stops, sorted with each accented first letter beside its
      // plain one: Ą with A, Š after R, Ž last.
      assertEquals(Arrays.asList("Ąžuolynas", "Geležinkelio stotis", "Kalniečiai", "Rotušės aikštė",
            "Šančiai", "Vytauto pr.", "Žaliakalnis"), names(helper.searchStops("")));
      // The search folds both case and accents: both "ŽAL" and "zal" find the same stop.
      assertEquals(Arrays.asList("Žaliakalnis"), names(helper.searchStops("ŽAL")));
      assertEquals(Arrays.asList("Žaliakalnis"), names(helper.searchStops("zal")));
      helper.close();
   }

   @Test
   public void everyRouteTimesStringDecodes() {
      DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
      helper.open();
      Cursor routes = helper.database.rawQuery("SELECT routestops, times FROM tbl_routes", null);
      while(routes.moveToNext()) {
         // routestops has the form ";105;109;". split drops the trailing empty piece but keeps the
         // leading one, giving 3 pieces and so 2 stops.
         int stops = routes.getString(0).split(";").length - 1;
         // The last stop's block must exist: one block of times per stop of the route.
         TimetableBuilder builder = new TimetableBuilder(routes.getString(1), stops - 1,
               RuntimeEnvironment.getApplication());
         // weekDays holds one code per trip, so stops times trips counts the times only when every
         // stop's block is present.
         assertEquals(stops * builder.schedule.weekDays.size(), builder.schedule.times.size());
      }
      routes.close();
      helper.close();
   }

   @Test
   public void insertedStopsGetTheirSearchName() {
      DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
      helper.open();
      helper.database.execSQL("INSERT INTO tbl_stops (sid, name) VALUES (?, ?)", new Object[]{"900", "Ėglių Ųžkampis"});
      Cursor cursor = helper.database.rawQuery("SELECT name_search FROM tbl_stops WHERE sid='900'", null);
      cursor.moveToFirst();
      // The database itself fills name_search on insert, in lower case with Ė, Ų and Ž reduced to
      // e, u and z.
      assertEquals("egliu uzkampis", cursor.getString(0));
      cursor.close();
      helper.close();
   }
}
