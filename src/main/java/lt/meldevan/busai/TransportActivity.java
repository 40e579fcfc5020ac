/*
 * Lists routes grouped by transport type on swipeable pages, one page per distinct transport value
 * in tbl_routes. onCreate reads those values in ascending order and hands them to
 * SectionsPagerAdapter, which for each page queries one row per route number and fills a list
 * through RouteNumAdapter. Tapping a row opens RouteTypeActivity with the transport type and the
 * route number kept in the row's tag. db is opened in onCreate, used by every page query and
 * closed in onDestroy.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;

import lt.meldevan.busaikaunas.R;

public class TransportActivity extends Activity {
	
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);
	public SectionsPagerAdapter pagerAdapter;	
	public ViewPager pager;
	public DatabaseHelper db;
      	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);
        setContentView(R.layout.actionbar_viewpager);
        String title = getResources().getString(R.string.home_transport);
        actionBar.addTitle(title, true);
	    db = new DatabaseHelper(this);
	    db.open();
        ArrayList<Integer> types = new ArrayList<Integer>();
	    // Distinct and grouped on transport, ordered ascending; the do-while reads the first row
	    // before testing, so the table is expected to hold at least one route.
	    Cursor cursor = db.database.query(true, "tbl_routes", new String[]{"_id", "transport"}, 
	        null, null, "transport", null, "transport ASC", null);
	    cursor.moveToFirst();
	    do {
	    	types.add(cursor.getInt(cursor.getColumnIndex("transport")));
	    } while (cursor.moveToNext());
	    cursor.close();
		pagerAdapter = new SectionsPagerAdapter(types);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setOffscreenPageLimit(2);	
    	PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
    	tabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
    	tabStrip.setDrawFullUnderline(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}
	
	public class SectionsPagerAdapter extends PagerAdapter {
		
        /**
         * Transport values in page order; each value also indexes transportNames and
         * RouteNumAdapter's colours.
         */
        public final List<Integer> transportTypes;
        public final String[] transportNames;
        public ListView listView;
        
        public SectionsPagerAdapter(ArrayList<Integer> transportTypes) {
            super();
            this.transportTypes = transportTypes;
            transportNames = getResources().getStringArray(R.array.transport_list);
        }
        
		@Override
        public CharSequence getPageTitle(int index) {
            // The transport value itself indexes the name array, so the array needs an entry at
            // every value in use.
            return transportNames[transportTypes.get(index)];
        }
        
		@Override
		public int getCount() {
			return transportTypes.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	    @Override
	    public Object instantiateItem(ViewGroup view, int position) {
	    	final int transportType = transportTypes.get(position);
	        // The self join keeps a row only when no other row with the same number and transport
	        // has a smaller _id, so each route number appears once, as its lowest _id; e.g. rows 5
	        // and 9 for one number leave only 5.
	        String query = "SELECT t1._id, t1.transport, t1.routenum, t1.routename, " +
			   "t1.lowfloor, t1.routetype FROM tbl_routes AS t1 LEFT OUTER JOIN " +
			   "tbl_routes AS t2 ON t1.routenum = t2.routenum AND t1._id > t2._id AND " +
			   "t1.transport = t2.transport WHERE t2.routenum IS NULL AND ";
	        // Limits this page to one transport value.
	        query += "t1.transport = " + transportType;
	        Cursor cursor = db.database.rawQuery(query, null);      
	        // The activity manages the cursor's lifecycle; the adapter only reads it.
	        startManagingCursor(cursor);
		    View v = getLayoutInflater().inflate(R.layout.listview_progressbar, null, false);
		    listView = (ListView) v.findViewById(android.R.id.list);
		    RouteNumAdapter routeNumAdapter = new RouteNumAdapter(TransportActivity.this, 
		    	cursor, transportType);
		    listView.setAdapter(routeNumAdapter);
		    listView.setFastScrollEnabled(true);
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	            
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	// The tag holds the full route number set in bindView, including any
	            	// parenthesised part.
	            	String clickedRouteNum = (String) view.getTag();
	            	Bundle bundle = new Bundle();
	            	bundle.putInt("transportType", transportType);
	            	bundle.putString("routeNum", clickedRouteNum);
	            	Intent newActivity = new Intent(TransportActivity.this, RouteTypeActivity.class);	            	
	            	newActivity.putExtras(bundle);
	            	startActivity(newActivity);
	            }
		    });
	        ((ViewPager) view).addView(v, 0);
	        return v;
	    }
	    
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView((View) object);
	    }

	    @Override
	    public void finishUpdate(View container) {}

	    @Override
	    public void restoreState(Parcelable parceable, ClassLoader classloader) {}

	    @Override
	    public Parcelable saveState() {
	        return null;
	    }

	    @Override
	    public void startUpdate(View container) {}
	    
	}
	
	public static final class RouteNumAdapter extends CursorAdapter {
		
		public final String validText;
		public final int transportIndex;
		public final int[] colors;
		
    	public RouteNumAdapter(TransportActivity activity, Cursor cursor, Integer transportType) {
		    super(activity, cursor);
		    // The transport value becomes the index into colors in bindView.
		    transportIndex = transportType;
		    colors = activity.getResources().getIntArray(R.array.transport_colors);
		    validText = activity.getResources().getString(R.string.valid);
		}
    	
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {      
			View view = LayoutInflater.from(context).inflate(R.layout.routenum_row, parent, false);
	        // Binds at once so the new row already shows this cursor position.
	        bindView(view, context, cursor);
	        return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView routeNumView = (TextView) view.findViewById(R.id.RouteNum);
			TextView routeNameView = (TextView) view.findViewById(R.id.RouteName);
			ImageView lowFloorView = (ImageView) view.findViewById(R.id.lowfloor);
			String routeNum = cursor.getString(cursor.getColumnIndexOrThrow("routenum"));
			String routeName = cursor.getString(cursor.getColumnIndexOrThrow("routename"));
			view.setTag(routeNum);
            // Splits on either parenthesis: "12(a)" gives ["12", "a"], showing 12 with a red note
            // of validText followed by a; a number without parentheses gives one part and the
            // plain name.
            String[] routeType = routeNum.split("[\\(\\)]");
            routeNumView.setText(routeType[0]);
            if (routeType.length > 1) 
            	routeNameView.setText(Html.fromHtml(routeName + 
            		"<br /><font color='#ff0000'>* " + validText + " " + routeType[1] + "</font>"));
            else
            	routeNameView.setText(routeName);
            routeNumView.setTextColor(colors[transportIndex]);
        	// 1 shows the lowfloor icon, 2 the smallbus icon, and any other value hides the image
        	// with GONE so it takes no space.
        	int lowFloorValue = cursor.getInt(cursor.getColumnIndexOrThrow("lowfloor"));
        	if (lowFloorValue == 1) {
        		lowFloorView.setVisibility(View.VISIBLE);
        		lowFloorView.setImageResource(R.drawable.lowfloor);
        	}
        	else if (lowFloorValue == 2) {
        		lowFloorView.setVisibility(View.VISIBLE);
        		lowFloorView.setImageResource(R.drawable.smallbus);
        	}
        	else {
        		lowFloorView.setVisibility(View.GONE);
        	}
		}
		
     		
    }

}
