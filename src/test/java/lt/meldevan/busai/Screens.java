/*
 * Helpers shared by the screen tests. waitFor idles the main looper and polls until a background
 * load has shown its result. rows lays a list out at a large fixed size so that every row exists
 * as a view, and text, texts and click read and tap those views. leaveWhileLoading and
 * leaveDuringLoading replace the AsyncTask executor, and nothing here restores it, so the tests
 * call them as their last step.
 */
package lt.meldevan.busai;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app's screens in Robolectric as a user would: start a screen with the intent that
 * another screen sent, wait for its background loading, and read the texts it shows.
 */
public final class Screens {

	/**
	 * Robolectric's clock starts at the epoch; this sets it to the wall clock, so that the app's
	 * "now" is the test's.
	 */
	public static void useRealClock() {
		SystemClock.setCurrentTimeMillis(new Date().getTime());
	}

	/** Minutes since midnight on the wall clock. */
	public static int now() {
		Calendar calendar = Calendar.getInstance();
		// Example: 13:45 gives 13 * 60 + 45 = 825, the unit the tests' timetable arrays use.
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}

	/** Idles the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds of wall time; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first delivers what background work has posted to the main thread, and only
			// then is the condition checked; the short sleep gives the background threads time to
			// move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the screen that the given activity has just asked for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Also fails when no screen was started, the message then showing null.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getName() + " to start, got " + intent);
		// setup runs the new screen through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Starts a screen with its background loading held back, leaves it, then lets the loading
	 * finish and idles, as when the user goes back before the list is loaded.
	 */
	public static void leaveWhileLoading(Class<? extends Activity> type, Intent intent) {
		PausedExecutorService loader = new PausedExecutorService();
		// The paused executor keeps each task queued until runAll.
		ShadowPausedAsyncTask.overrideExecutor(loader);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// The background part runs to its end before the screen is left; what it posts back to the
		// main thread is delivered by idling, at the latest by the idle after destroy.
		loader.runAll();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts a screen and holds its database in a transaction, so that the background loading
	 * waits at its first query; leaves the screen, then lets the loading go on, as when the user
	 * goes back while the list is still being read. The loading must run to its end, leaving its
	 * result, and the database must be closed after it.
	 */
	public static <T extends Activity> void leaveDuringLoading(Class<T> type, Intent intent,
			Function<T, SQLiteDatabase> database, Function<T, Object> result) throws InterruptedException {
		AtomicReference<Runnable> task = new AtomicReference<Runnable>();
		// The executor only stores the task, so nothing runs until the loader thread below takes
		// it; if setup starts more than one task, only the last one is kept.
		ShadowPausedAsyncTask.overrideExecutor(task::set);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		SQLiteDatabase db = database.apply(controller.get());
		// The open transaction holds the database, so the task blocks at its first query.
		db.beginTransaction();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		// Runs the stored task on its own thread and keeps any throwable, which would otherwise be
		// lost with that thread instead of failing the test.
		Thread loader = new Thread(() -> {
			try {
				task.get().run();
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		loader.start();
		// TIMED_WAITING marks the loader as stopped on the database, so the screen is left while
		// the query is still waiting.
		waitFor(() -> loader.getState() == Thread.State.TIMED_WAITING);
		controller.pause().stop().destroy();
		// The loading goes on once the transaction ends, and gives up its hold on the database
		// only after the transaction's own hold is gone, as when nothing else holds it.
		synchronized (db) {
			db.endTransaction();
		}
		// After join, idling delivers the load's result to the destroyed screen.
		loader.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(failure.get());
		// The load ran to its end: the screen's result field is set and the database is closed.
		assertNotNull(result.apply(controller.get()));
		assertFalse(db.isOpen());
	}

	/** Every row view of a list, laid out at a large size so no row is left out. */
	public static ArrayList<View> rows(ListView list) {
		// Measured EXACTLY at 480 by 20000 pixels, the list creates a view for every row that fits
		// in that height; rows beyond it would be missing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		ArrayList<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	/**
	 * Throws ClassCastException if the view found is not a TextView, and NullPointerException if
	 * the id is not under parent.
	 */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Clicks a list row as a tap would. */
	public static void click(ListView list, int position) {
		// Lays the list out first so that the row view exists, then fires the item click listener
		// with that view, the position and the row id.
		list.performItemClick(rows(list).get(position), position, list.getItemIdAtPosition(position));
	}

	/** All texts under a view group, in order, e.g. the compat action bar's title and subtitle. */
	public static ArrayList<String> texts(ViewGroup group) {
		ArrayList<String> texts = new ArrayList<String>();
		// Goes depth first in child order; any TextView subclass, such as a button, counts as
		// text.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView)
				texts.add(((TextView) child).getText().toString());
			else if (child instanceof ViewGroup)
				texts.addAll(texts((ViewGroup) child));
		}
		return texts;
	}
}
