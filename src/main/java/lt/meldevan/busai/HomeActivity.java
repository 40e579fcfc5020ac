/*
 * Home screen: it hides the window title, sets the layout and binds each home button to the screen
 * it opens. startOnClick gives one button a listener that starts a new instance of its target
 * activity on every click.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.common.ActionBarHelper;

import lt.meldevan.busaikaunas.R;

/**
 * The launcher: one button for each part of the app.
 */
public class HomeActivity extends Activity {

	public final ActionBarHelper actionBar = ActionBarHelper.of(this);

	/**
	 * Called first in every screen's onCreate, before setContentView. Each layout carries its own
	 * bar, so the window title is hidden.
	 */
	public static void prepareActivity(Activity activity) {
		// Android accepts a window feature request only before any content is added, and throws
		// otherwise.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareActivity(this);

		setContentView(R.layout.home);
		actionBar.addTitle(getString(R.string.city_name), false);

		startOnClick(R.id.home_transport, TransportActivity.class);
		startOnClick(R.id.home_stops, StopsActivity.class);
		startOnClick(R.id.home_favorites, FavoritesActivity.class);
		startOnClick(R.id.home_map, CityMapActivity.class);
		startOnClick(R.id.home_fastest_route, FastestRouteActivity.class);
		startOnClick(R.id.home_update, DataUpdateActivity.class);
	}

	/**
	 * target is final so the anonymous listener can capture it. HomeActivity.this is passed as the
	 * context because inside the listener "this" is the listener.
	 */
	public final void startOnClick(int buttonId, final Class<? extends Activity> target) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, target));
			}
		});
	}
}
