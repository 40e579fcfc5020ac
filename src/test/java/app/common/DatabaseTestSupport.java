/*
 * Test helper that finds the app's databases folder under Robolectric's data directory and deletes
 * everything in it. The next DatabaseHelper.open() then installs the database from the asset
 * again.
 */
package app.common;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

/**
 * The installed database stays in the shared data folder between tests; a test that needs a
 * fresh install from the asset removes it first.
 */
public final class DatabaseTestSupport {

   public static File databasesFolder() {
      Application app = RuntimeEnvironment.getApplication();
      return new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/databases");
   }

   public static void removeInstalledDatabase() {
      File[] files = databasesFolder().listFiles();
      // listFiles returns null while the folder does not exist yet, as before the first install.
      if(files != null) {
         for(File file : files) {
            file.delete();
         }
      }
   }
}
