package lt.meldevan.busai;

import android.app.ListActivity;

/**
 * The stored favourites.
 */
public class FavoritesActivity extends ListActivity {

	/** Set by FavoriteToggleListener whenever a favourite is added or removed. */
	public static boolean favoritesChanged = false;
}
