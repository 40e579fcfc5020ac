package app.common;

import java.util.Comparator;

/**
 * Sorts TimeEntry items by ascending minutes; routeIndex plays no part.
 */
public final class TimeComparator implements Comparator<TimetableBuilder.TimeEntry> {
   @Override
   public final int compare(TimetableBuilder.TimeEntry left, TimetableBuilder.TimeEntry right) {
      int leftMinutes = left.minutes;
      int rightMinutes = right.minutes;
      // Compares rather than subtracts, so it cannot overflow for any minutes.
      return leftMinutes > rightMinutes ? 1 : leftMinutes == rightMinutes ? 0 : -1;
   }
}
