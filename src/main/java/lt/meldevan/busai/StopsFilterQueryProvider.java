package lt.meldevan.busai;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

public final class StopsFilterQueryProvider implements FilterQueryProvider {
	
	public final StopsActivity.StopsLoadTask adapter;
    
    public StopsFilterQueryProvider(StopsActivity.StopsLoadTask adapter) {
        this.adapter = adapter;
    }
    
    /**
     * Every filter constraint is passed as text straight to the stop search of the task's activity
     * database.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
    	String stopFilter = constraint.toString();
        return adapter.activity.database.searchStops(stopFilter);
    }
    
}
