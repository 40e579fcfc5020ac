/*
 * Shows the timetable of one route at one stop as swipeable day pages, each a list of hour rows
 * with their departure minutes. onCreate reads the route and stop from the intent extras, sets up
 * the action bar and starts LoadTimetableTask. Its background step gathers every variant of the
 * route number that serves the stop and turns their schedules into one MatrixCursor per day group,
 * plus a short next-departures text, stored in cursors, weekDays and nextDepartures. onPostExecute
 * then builds the pager, whose adapter reads those three fields, so nothing may read them before
 * loading finishes. TimetableAdapter paints each row, colouring minutes from a style string
 * encoded during loading.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.ActionBarHelper;
import app.common.DatabaseHelper;
import app.common.DepartureOrderComparator;
import app.common.DepartureNameComparator;
import app.common.TimetableBuilder;
import app.common.TimetableBuilder.Departure;
import app.common.TimetableBuilder.Schedule;

import lt.meldevan.busaikaunas.R;

public class TimetableActivity extends Activity {
	
	public static final int defaultStyle = 0;
	
	public final ActionBarHelper actionBar = ActionBarHelper.of(this);
	public SectionsPagerAdapter pagerAdapter;
	public ViewPager pager;
	public ViewSwitcher viewSwitcher;
	public DatabaseHelper db;
	public AsyncTask<Void, Object, Void> loadTask;
	public String stopID;
	public String routeType;
	public String routeNum;
	public int stopOffset;
	public int routeID;
	/**
	 * Day codes in page order; each code lists its days as decimal digits, such as 12345 for the
	 * workday group or 67 for the weekend, with Sunday as 7.
	 */
	public ArrayList<Integer> weekDays;
    /**
     * Keyed by day code, one hour-row cursor per page; replaced by the builder's map at the end of
     * loading.
     */
    public HashMap<Integer, MatrixCursor> cursors = new HashMap<Integer, MatrixCursor>();
    /**
     * Per day code, the text of up to two departures later than the load time, empty when none
     * remain.
     */
    public SparseArray<String> nextDepartures = new SparseArray<String>();
	public int transportType;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeActivity.prepareActivity(this);
	    setContentView(R.layout.actionbar_viewpager_progress);	
	    viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

	    db = new DatabaseHelper(this);
	    db.open();
	    Bundle bundle = getIntent().getExtras();
	    // All six extras come from the caller; the same six values form the favorite key below.
	    transportType = bundle.getInt("transportType");
        routeNum = bundle.getString("routeNum");
        routeID = bundle.getInt("routeID");
        stopOffset = bundle.getInt("stopOffset");
        stopID = bundle.getString("stopID");
	    routeType = bundle.getString("routeType");
	    
	    actionBar.addTitle(db.getStopName(stopID), true);
	    String routeName = db.getRouteName(routeID);
        // Keeps only the text after the last en dash of the route name; with no dash, lastIndexOf
        // gives -1, so the whole name stays.
        actionBar.addSubtitle(routeNum + "  " + routeName.substring(
        	routeName.lastIndexOf('\u2013') + 1));
        
        actionBar.addIconButton(R.drawable.ic_title_maps, R.string.home_map, new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Bundle bundle = new Bundle();
		        bundle.putString("stopID", stopID);
		        Intent newActivity = new Intent(TimetableActivity.this, CityMapActivity.class);   
		        newActivity.putExtras(bundle);
		    	startActivity(newActivity);		    	
		    }} );
        
        // The favorite key joins the six values that identify this timetable with semicolons.
        actionBar.addFavoriteButton(db, 1, transportType + ";" + routeNum + ";" 
        	+ routeType + ";" + routeID + ";" + stopOffset + ";" + stopID);
        
        // Loading runs off the UI thread; onDestroy checks this task's status to decide who closes
        // db.
        loadTask = new LoadTimetableTask().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A task still loading is cancelled, skipping onPostExecute, and closes db itself in
		// onCancelled.
		if (loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		else
			db.close();
	}
	
	public final class LoadTimetableTask extends AsyncTask<Void, Object, Void> {
						
		@Override
		public void onPreExecute() {
		}
		
        @Override
        public Void doInBackground(Void... params) {
            String[] selectionArgs = new String[3];
            // Reads the times of the opened route, which are passed with stopOffset to the
            // TimetableBuilder whose lists and maps are filled below.
            Cursor timesCursor = db.database.rawQuery("SELECT _id, times FROM tbl_routes WHERE _id=" + routeID, null);
            timesCursor.moveToFirst();
            String routeTimes = timesCursor.getString(timesCursor.getColumnIndex("times"));
            timesCursor.close();
            TimetableBuilder timetableBuilder = new TimetableBuilder(routeTimes, stopOffset, TimetableActivity.this);
            selectionArgs[0] = routeNum;
            ArrayList<Departure> departures = new ArrayList<Departure>();
            // The builder gets its own DatabaseHelper, opened here and closed at the end of this
            // method, apart from the activity's db.
            timetableBuilder.dbHelper = new DatabaseHelper(TimetableActivity.this);
            timetableBuilder.dbHelper.open();
            // Holds one row per kept variant: its type, the stop's position in its stop list, its
            // times and a direction tag.
            MatrixCursor routesCursor = new MatrixCursor(new String[]{"routetype", "stopoffset", "times", "dirtag"});
            SQLiteDatabase database = timetableBuilder.dbHelper.database;
            selectionArgs[1] = "" + transportType;
            // Matches routes whose semicolon-separated stop list holds this stop as a whole entry,
            // e.g. "%;42;%" matches ";17;42;50;" but not ";142;".
            selectionArgs[2] = "%;" + stopID + ";%";
            Cursor cursor = database.query("tbl_routes", new String[]{"_id", "routetype", "times", "routestops"},
                "routenum = ? AND transport = ? AND routestops LIKE ?", selectionArgs, null, null, null);
            // The selected type split on dashes gives the ends used by the direction test below;
            // for "a-b" firstPart is "a" and lastPart is "b".
            String[] typeParts = routeType.split("-");
            String firstPart = typeParts[0];
            String lastPart = typeParts[typeParts.length - 1];
            char firstChar = firstPart.charAt(0);
            char lastChar = lastPart.charAt(0);
            // collect the route variants that pass through this stop in a matching direction
            cursor.moveToFirst();
            do {
                String type = cursor.getString(cursor.getColumnIndex("routetype"));
                // A variant is kept at once when either type contains the other, when it holds
                // "-d", or when the selected type's ends are equal; otherwise the two tests below
                // may skip it. For selected "a-b", variant "b-a" starts with lastPart "b" and is
                // skipped. A continue inside do-while still runs the moveToNext condition, so the
                // cursor advances.
                if (type.indexOf(routeType) < 0 && routeType.indexOf(type) < 0 && type.indexOf("-d") < 0
                        && !firstPart.equals(lastPart)) {
                    if (type.indexOf(lastPart) == 0)
                        continue;
                    if (type.indexOf(firstPart) == type.length() - 1 || type.indexOf("-" + lastChar) < 0
                            && type.indexOf(firstPart.concat("-")) < 0 && type.indexOf(firstChar + "-") < 0
                            && (type.indexOf('c') < 0 || type.indexOf('c') >= type.length() - 2))
                        continue;
                }
                String stops = cursor.getString(cursor.getColumnIndex("routestops"));
                // Drops the leading character before splitting; offset ends as the stop's index in
                // the list, or stopIds.length when the stop is absent.
                String[] stopIds = stops.substring(1, stops.length()).split(";");
                int offset;
                for (offset = 0; offset < stopIds.length && !stopIds[offset].contentEquals(stopID); offset++) {}
                // 0 marks the selected variant itself, 1 any variant whose type contains "d", 2
                // every other; bindView later paints 1 red and 2 gray.
                int dirTag = type.equals(routeType) ? 0 : type.indexOf("d") >= 0 ? 1 : 2;
                routesCursor.newRow().add(type).add(offset)
                    .add(cursor.getString(cursor.getColumnIndex("times"))).add(dirTag);
            } while (cursor.moveToNext());
            cursor.close();
            routesCursor.moveToFirst();
            do {
                // Each kept variant's times are parsed separately, and its departures carry that
                // variant's direction tag.
                Schedule parsed = timetableBuilder.parseSchedule(routesCursor.getString(routesCursor.getColumnIndex("times")));
                int offset = routesCursor.getInt(routesCursor.getColumnIndex("stopoffset"));
                int dirTag = routesCursor.getInt(routesCursor.getColumnIndex("dirtag"));
                ArrayList<Integer> days = parsed.weekDays;
                // times holds days.size() entries per stop, so this stop's block begins at
                // days.size()*offset; e.g. 4 entries and offset 2 read indices 8 to 11, each
                // paired with weekDays and flags at the same j.
                int start = days.size() * offset;
                for (int j = 0; j < days.size(); j++) {
                    Departure departure = new Departure();
                    ArrayList<Integer> flags = parsed.flags;
                    departure.time = parsed.times.get(start + j);
                    departure.weekDay = days.get(j);
                    departure.direction = dirTag;
                    departure.flag = flags.get(j);
                    departures.add(departure);
                }
            } while (routesCursor.moveToNext());
            // Collections.sort is stable, so after the second sort departures tied under
            // DepartureNameComparator keep the order from DepartureOrderComparator. The loop below
            // starts a new page whenever weekDay changes, so each day's departures must lie side
            // by side.
            Collections.sort(departures, new DepartureOrderComparator());
            Collections.sort(departures, new DepartureNameComparator());
            // Reuses the builder's weekDays list, cleared, to collect day codes in the order their
            // groups appear.
            ArrayList<Integer> days = timetableBuilder.weekDays;
            days.clear();
            int firstTime = departures.get(0).time;
            int weekDay = departures.get(0).weekDay;
            days.add(weekDay);
            // hour and currentDay describe the row being built; seeding them from the first
            // departure makes the first pass append rather than flush.
            int hour = firstTime / 60;
            Calendar calendar = Calendar.getInstance();
            // Minutes since midnight, e.g. 14:05 gives 845, comparable with departure times.
            int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            String[] columns = {"_id", "hour", "minutes", "style"};
            MatrixCursor hourCursor = new MatrixCursor(columns);
            String minutesText = "";
            String styleText = "";
            String nextText = "";
            int index = 0;
            int nextCount = 0;
            int currentDay = weekDay;
            HashMap<Integer, MatrixCursor> cursorMap = timetableBuilder.cursors;
            SparseArray<String> nextMap = timetableBuilder.nextDepartures;
            // one cursor row per hour, one cursor per day group
            while (index < departures.size()) {
                Departure departure = departures.get(index);
                int time = departure.time;
                weekDay = departure.weekDay;
                int depHour = time / 60;
                int minute = time % 60;
                // Each minute takes three characters, a space and two digits: " 05" for 5, " 30"
                // for 30.
                String minuteText = (minute < 10 ? " 0" : " ") + minute;
                // A zero sum writes no style entry for this minute.
                int styleSum = departure.direction + departure.flag;
                if (depHour == hour && weekDay == currentDay) {
                    minutesText = minutesText + minuteText;
                    // Each entry is {direction,flag,position}, the position being where the two
                    // digits start: appending " 30" to " 05" gives length 6, so position 4.
                    styleText = styleText + (styleSum > 0
                        ? "{" + departure.direction + "," + departure.flag + "," + (minutesText.length() - 2) + "}" : "");
                } else {
                    // Flushes the finished hour row; _id is the index of the first departure not
                    // in it, and hour % 24 wraps times past midnight, e.g. minute 1505 gives hour
                    // 25, shown as 1.
                    hourCursor.newRow().add(index).add(hour % 24).add(minutesText).add(styleText);
                    // On a new day group the filled cursor and its next text are filed under the
                    // old day code and the counters reset; a code filed twice keeps only its last
                    // cursor.
                    if (weekDay != currentDay) {
                        days.add(weekDay);
                        cursorMap.put(currentDay, hourCursor);
                        hourCursor = new MatrixCursor(columns);
                        nextMap.append(currentDay, nextText);
                        nextText = "";
                        nextCount = 0;
                    }
                    styleText = styleSum > 0
                        ? "{" + departure.direction + "," + departure.flag + "," + (minuteText.length() - 2) + "}" : "";
                    minutesText = minuteText;
                    currentDay = weekDay;
                    hour = depHour;
                }
                // Collects at most two departures later than now per day group as " HH:MM "; e.g.
                // now 845 with departures 850 and 900 gives " 14:10  15:00 ".
                if (time > now && nextCount < 2) {
                    int nextHour = depHour % 24;
                    nextText = nextText + " " + (nextHour < 10 ? "0" : "") + nextHour + ":"
                        + (minute < 10 ? "0" : "") + minute + " ";
                    nextCount++;
                }
                index++;
            }
            // The last row and cursor are never flushed inside the loop, so they are filed here
            // under the last departure's day code.
            hourCursor.newRow().add(index).add(hour % 24).add(minutesText).add(styleText);
            cursorMap.put(weekDay, hourCursor);
            nextMap.append(weekDay, nextText);
            routesCursor.close();
            timetableBuilder.dbHelper.close();
            // Published to the activity only at the end; the pager adapter reads these fields from
            // onPostExecute on.
            cursors = timetableBuilder.cursors;
            weekDays = timetableBuilder.weekDays;
            nextDepartures = timetableBuilder.nextDepartures;
            return null;
        }
        
        @Override
        public void onPostExecute(Void result) {
        	pagerAdapter = new SectionsPagerAdapter();
        	pager = (ViewPager) findViewById(R.id.pager);        	
        	pager.setAdapter(pagerAdapter);
        	pager.setOffscreenPageLimit(2);	
        	PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        	tabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator));
        	tabStrip.setDrawFullUnderline(true);
            String day;
            Time today = new Time();
            today.setToNow();
            // Time.weekDay counts Sunday as 0, so it is remapped to 7 to match the digits of the
            // day codes.
            if (today.weekDay == 0) 
            	day = "7";
            else
            	day = String.valueOf(today.weekDay);
            // Picks the last page whose code contains today's digit, scanning down to index 1;
            // with none found i ends at 0. E.g. Saturday "6" against [12345, 67] selects page 1.
            int i = 0;
            if (weekDays.size() > 1) {
                for (i = weekDays.size() - 1; i > 0; i--)
                	if (String.valueOf(weekDays.get(i)).indexOf(day) >= 0) break;
            }
        	pager.setCurrentItem(i);
        	// Advances the switcher to its next child once the pages exist.
        	viewSwitcher.showNext();
        }

        @Override
        public void onCancelled() {
            // Runs once doInBackground has returned, so its queries are done with db.
            db.close();
        }
	
	}

    public class SectionsPagerAdapter extends PagerAdapter {
        	        	
        @Override
        public CharSequence getPageTitle(int index) {
        	// Only the listed combinations have titles; any other code falls to the unknown-day
        	// string.
        	int day = weekDays.get(index);
        	int resId;
            switch (day) {
                case (1): resId = R.string.monday; break;
                case (2): resId = R.string.tuesday; break;
                case (3): resId = R.string.wednesday; break;
                case (4): resId = R.string.thursday; break;
                case (5): resId = R.string.friday; break;
                case (6): resId = R.string.saturday; break;
                case (7): resId = R.string.sunday; break;
                case (56): resId = R.string.friday_saturday; break;
                case (67): resId = R.string.weekend; break;
                case (567): resId = R.string.friday_weekend; break;
                case (1234): resId = R.string.monday_thursday; break;
                case (123456): resId = R.string.workday_saturday; break;
                case (123457): resId = R.string.workday_sunday; break;
                case (12345): resId = R.string.workday; break;
                case (367): resId = R.string.wednesday_weekend; break;
                case (1234567): resId = R.string.everyday; break;
            	default: resId = R.string.unknown_day; break;
            }
            return getResources().getString(resId);
        }
        
		@Override
		public int getCount() {
			return weekDays.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	// position indexes weekDays, whose codes key both cursors and nextDepartures.
	    	int weekDay = weekDays.get(position);
	        LayoutInflater  inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.listview_timetable, null);
	        ListView timetableListView = (ListView) view.findViewById(R.id.listView);
        	// Hands the day's cursor to the activity's managed-cursor lifecycle before the adapter
        	// reads it.
        	startManagingCursor(cursors.get(weekDay));        	
	        TimetableAdapter timetableAdapter = new TimetableAdapter(TimetableActivity.this, cursors.get(weekDay));
	        timetableListView.setAdapter(timetableAdapter);

	        TextView textView = (TextView) view.findViewById(R.id.textView);
	        String next = nextDepartures.get(weekDay);
	        // An empty text means no departure after the load time was found for that day group.
	        if (next.equals(""))
	        	textView.setText(getString(R.string.no_departures_today));
	        else
	        	textView.setText(getString(R.string.next_departure) + ": " + next);

	        ((ViewPager) container).addView(view, 0);
	        return view;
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
    
    public static final class TimetableAdapter extends CursorAdapter {
    	
    	public TimetableAdapter(Context context, Cursor cursor) {
		    super(context, cursor);
		}
    	
		/**
		 * Kept in the row's tag so bindView reaches both TextViews without findViewById on
		 * recycled rows.
		 */
		public static final class ViewHolder {
	        public TextView hourView;
	        public TextView minutesView;
	    }
		
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.timetable_row, parent, false);
			ViewHolder holder = new ViewHolder();
		    holder.hourView = (TextView) view.findViewById(R.id.hour);
			holder.minutesView = (TextView) view.findViewById(R.id.minutes);
			view.setTag(holder);
	        return view;
	    }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();	
			String hour = cursor.getString(cursor.getColumnIndexOrThrow("hour"));
			String minutes = cursor.getString(cursor.getColumnIndexOrThrow("minutes"));
			String style = cursor.getString(cursor.getColumnIndexOrThrow("style"));
			holder.hourView.setText(hour);
			// An empty style means no minute in this hour needs colouring.
			if (style.equals(""))
			    holder.minutesView.setText(minutes);
			else {
				SpannableStringBuilder spString = null;
				// Each match yields direction, flag and the start of a two-digit minute within
				// minutes; every span covers begin to begin+2.
				Pattern regex = Pattern.compile("\\{(.*?),(.*?),(.*?)\\}");
			    spString = new SpannableStringBuilder(minutes);
			    Matcher m = regex.matcher(style);
			    while (m.find()) {
			        int begin = Integer.parseInt(m.group(3));
			        // Direction 1 colours the digits red, 2 gray; 0 leaves them as they are.
			        switch (Integer.parseInt(m.group(1))) {
				        case 1:
				        	spString.setSpan(new ForegroundColorSpan(Color.RED), begin, begin+2, 0);
				        	break;
				        case 2:
				            spString.setSpan(new ForegroundColorSpan(Color.GRAY), begin, begin+2, 0);
				            break;
			        }
			        // Flags 1 and 2 each add their own background colour; other values add none.
			        switch (Integer.parseInt(m.group(2))) {
				        case 1:
				        	spString.setSpan(new BackgroundColorSpan(0xaaffd700), begin, begin+2, 0);
				            break;
				        case 2:
				        	spString.setSpan(new BackgroundColorSpan(0xaa00d700), begin, begin+2, 0);
				            break;
			        }
			    }
			    holder.minutesView.setText(spString, TextView.BufferType.SPANNABLE);
			}
		}		
     		
    }

}
