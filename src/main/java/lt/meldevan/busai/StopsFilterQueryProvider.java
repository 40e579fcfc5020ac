/*
 * Serves the stop list's filter: each constraint is turned into a string and passed to the stop
 * search of the database reached through the load task's activity, whose cursor becomes the
 * filtered list.
 */
package lt.meldevan.busai;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

public final class StopsFilterQueryProvider implements FilterQueryProvider {
	
	public final StopsActivity.StopsLoadTask loadTask;
    
    public StopsFilterQueryProvider(StopsActivity.StopsLoadTask loadTask) {
        this.loadTask = loadTask;
    }
    
    @Override
    public Cursor runQuery(CharSequence constraint) {
    	String stopFilter = constraint.toString();
        return loadTask.activity.database.searchStops(stopFilter);
    }
    
}
