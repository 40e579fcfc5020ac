package lt.meldevan.busai;

import android.app.Activity;
import android.os.Bundle;

public class FastestRouteResultsActivity extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		String start_stops = extras.getString("start_stops");
		String finish_stops = extras.getString("finish_stops");
		// The reverse extra is the spinner's selected text, so its entries must be integer strings
		// or parseInt throws.
		int reverse = Integer.parseInt(extras.getString("reverse"));
		String date = extras.getString("date");
		int weekday = extras.getInt("weekday");
		int start_time = extras.getInt("start_time");

		}
	}
