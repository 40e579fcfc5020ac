/*
 * Checks that each home-screen button opens its own screen: one home activity is set up, each
 * button is clicked in turn, and the intent Robolectric recorded for that click is compared with
 * the expected activity class.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lt.meldevan.busaikaunas.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void eachButtonStartsItsScreen() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		int[] buttons = { R.id.home_transport, R.id.home_stops, R.id.home_favorites, R.id.home_map,
				R.id.home_fastest_route, R.id.home_update };
		Class<?>[] screens = { TransportActivity.class, StopsActivity.class, FavoritesActivity.class,
				CityMapActivity.class, FastestRouteActivity.class, DataUpdateActivity.class };
		// The two arrays pair up by index, and getNextStartedActivity takes the recorded intent
		// off the queue, so each check sees only its own click.
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
