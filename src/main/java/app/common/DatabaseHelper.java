/*
 * Manages a prebuilt SQLite database shipped in the app's assets, not one built through
 * SQLiteOpenHelper callbacks. open calls checkAndMigrate, which copies the asset into the app's
 * databases folder on first run, or again when the stored version differs from the db_version
 * resource. After a fresh copy it restores the favorites that still match routes or stops in the
 * new data. open then opens the file read-write into the shared database field, which the query
 * methods and other classes use, so open must come first and close releases it.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import lt.meldevan.busaikaunas.R;

public final class DatabaseHelper extends SQLiteOpenHelper {
   /**
    * Null until open runs.
    */
   public SQLiteDatabase database;
   public final Context context;
   /**
    * Static, so every instance shares it, and each constructor writes the same resource-based name
    * into it.
    */
   public static String dbFileName;
   public final String dbPath;
   public final int dbVersion;
   public final int[] transportColors;

   public DatabaseHelper(Context context) {
      super(context, context.getResources().getString(R.string.city_filename) + ".db", null,
            context.getResources().getInteger(R.integer.db_version));
      this.context = context;
      dbFileName = context.getResources().getString(R.string.city_filename) + ".db";
      String packageName = context.getPackageName();
      // The databases folder is built by hand as /data/data/<package>/databases/, with the package
      // name filled in, and copyDatabase and every open call use it.
      this.dbPath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + packageName + "/databases/";
      this.dbVersion = context.getResources().getInteger(R.integer.db_version);
      this.transportColors = context.getResources().getIntArray(R.array.transport_colors);
   }

   public final void checkAndMigrate() {
      String path = this.dbPath + dbFileName;
      if(!new File(path).exists()) {
         this.installDatabase();
         return;
      }

      // opened read-only to check the bundled version
      SQLiteDatabase oldDatabase = SQLiteDatabase.openDatabase(this.dbPath + dbFileName, null, SQLiteDatabase.OPEN_READONLY);
      // A version higher or lower than the resource both count as a mismatch and replace the file.
      if(oldDatabase.getVersion() != this.dbVersion) {
         // keep the favorites across the replacement of the database
         ArrayList<ContentValues> favorites = new ArrayList<>();
         // Only cat and uri are read, so restored rows get new _id values.
         Cursor cursor = oldDatabase.query("tbl_favorites", new String[]{"cat", "uri"}, null, null, null, null, null);
         // The do-while reads a row before moving, so an empty cursor must skip it.
         if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
               ContentValues values = new ContentValues();
               DatabaseUtils.cursorRowToContentValues(cursor, values);
               favorites.add(values);
            } while(cursor.moveToNext());
         }

         // The old handle is closed before installDatabase overwrites the same file.
         cursor.close();
         oldDatabase.close();
         this.installDatabase();
         SQLiteDatabase newDatabase = SQLiteDatabase.openDatabase(this.dbPath + dbFileName, null, SQLiteDatabase.OPEN_READWRITE);

         for(ContentValues values : favorites) {
            int category = values.getAsInteger("cat");
            String uri = values.getAsString("uri");
            // Example for category 1: uri "1;12;a;x;y;345" gives parts[0] "1" as transport,
            // parts[1] "12" as routenum, parts[2] "a" as routetype and parts[5] "345" as the stop.
            // Category 0 needs two parts and category 1 needs six.
            String[] parts = TextUtils.split(uri, ";");
            Cursor routes;
            // only restore favorites that still exist in the new data
            switch(category) {
            case 0:
               routes = newDatabase.query("tbl_routes", new String[]{"_id"}, "transport=? AND routenum=?",
                     new String[]{parts[0], parts[1]}, null, null, null);
               break;
            case 1:
               // The route must still exist, and its stop list must still hold parts[5] as a whole entry.
               routes = newDatabase.query("tbl_routes", new String[]{"_id", "routestops"},
                     "transport=? AND routenum=? AND routetype=?", new String[]{parts[0], parts[1], parts[2]},
                     null, null, null);
               if(routes.getCount() < 1) {
                  routes.close();
                  continue;
               }
               routes.moveToFirst();
               // The semicolons on both sides stop "34" from matching inside "345". A stop matches
               // only if routestops also has a ';' before and after it, including at the ends.
               if(routes.getString(routes.getColumnIndexOrThrow("routestops")).indexOf(";" + parts[5] + ";") == -1) {
                  routes.close();
                  continue;
               }
               break;
            case 2:
               routes = newDatabase.query("tbl_routes", new String[]{"_id"}, "routestops LIKE ?",
                     new String[]{"%;" + uri + ";%"}, null, null, null);
               break;
            default:
               continue;
            }

            if(routes.getCount() <= 0) {
               routes.close();
            } else {
               routes.close();
               // The inserted row holds the old cat and uri values.
               newDatabase.insert("tbl_favorites", null, values);
            }
         }

         newDatabase.close();
      } else {
         oldDatabase.close();
      }
   }

   /**
    * Copies the asset with the same name as the database file in 1 KB chunks. mkdirs creates the
    * folder on first run.
    */
   public final void copyDatabase() throws IOException {
      InputStream input = this.context.getAssets().open(dbFileName);
      String path = this.dbPath + dbFileName;
      new File(this.dbPath).mkdirs();
      OutputStream output = new FileOutputStream(path);
      byte[] buffer = new byte[1024];

      while(true) {
         int read = input.read(buffer);
         // read returns -1 at the end of the stream.
         if(read <= 0) {
            break;
         }

         output.write(buffer, 0, read);
      }

      output.flush();
      output.close();
      input.close();
   }

   /**
    * Lowercases with the US locale and folds Lithuanian letters to ASCII, so "Žaliakalnis" becomes
    * "zaliakalnis" before it is compared with name_search.
    */
   public final Cursor searchStops(String query) {
      String normalized = query.toLowerCase(Locale.US);
      normalized = normalized.replace('ą', 'a');
      normalized = normalized.replace('č', 'c');
      normalized = normalized.replace('ę', 'e');
      normalized = normalized.replace('ė', 'e');
      normalized = normalized.replace('į', 'i');
      normalized = normalized.replace('š', 's');
      normalized = normalized.replace('ų', 'u');
      normalized = normalized.replace('ū', 'u');
      normalized = normalized.replace('ž', 'z');
      String[] selectionArgs = new String[]{"%" + normalized + "%"};
      // Grouping by name returns one row for each stop name. Rows with an empty name_search are
      // left out, and LOCALIZED ordering follows the locale that installDatabase sets.
      return this.database.query("tbl_stops", new String[]{"_id", "sid", "name", "street", "city"}, "name_search like ? AND name_search != ''", selectionArgs, "name", null, "name COLLATE LOCALIZED");
   }

   @Override
   public final synchronized void close() {
      // database is still null if open never ran.
      if(this.database != null) {
         this.database.close();
      }

      super.close();
   }

   /**
    * The id must exist, since the first row is read without checking; column 1 is routename.
    */
   public final String getRouteName(int routeId) {
      Cursor cursor = this.database.rawQuery("SELECT _id, routename FROM tbl_routes WHERE _id=" + routeId, null);
      cursor.moveToFirst();
      String name = cursor.getString(1);
      cursor.close();
      return name;
   }

   /**
    * sid must match a row, since the first row is read without checking.
    */
   public final String getStopName(String stopId) {
      Cursor cursor = this.database.rawQuery("SELECT _id, name FROM tbl_stops WHERE sid=?", new String[]{stopId});
      cursor.moveToFirst();
      String name = cursor.getString(cursor.getColumnIndex("name"));
      cursor.close();
      return name;
   }

   @Override
   public final void onCreate(SQLiteDatabase db) {
   }

   @Override
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   public final void open() {
      // Runs first, so the file exists and has the current version before it is opened.
      this.checkAndMigrate();
      this.database = SQLiteDatabase.openDatabase(this.dbPath + dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
   }

   public final void installDatabase() {
      try {
         this.copyDatabase();
      } catch (IOException e) {
         // An Error is unchecked, so a failed copy ends the app instead of reaching callers.
         throw new Error("Error copying database");
      }

      SQLiteDatabase db = SQLiteDatabase.openDatabase(this.dbPath + dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
      // Sets the locale that the LOCALIZED collation in searchStops depends on.
      db.setLocale(Locale.getDefault());
      db.setLockingEnabled(true);
      // Stamping the version stops the next checkAndMigrate from copying again.
      db.setVersion(this.dbVersion);
      db.close();
   }
}
