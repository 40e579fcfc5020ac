package lt.meldevan.busai;

import android.app.ListActivity;

/**
 * The directions from the stops that carry one name.
 */
public class StopsDirectionActivity extends ListActivity {
}
