package app.common;

import java.util.Comparator;

/**
 * Sorts TimeEntry items by ascending minutes; routeIndex plays no part.
 */
public final class TimeComparator implements Comparator<TimetableBuilder.TimeEntry> {
   @Override
   public final int compare(TimetableBuilder.TimeEntry left, TimetableBuilder.TimeEntry right) {
      // Compares rather than subtracts, so it cannot overflow for any minutes.
      return left.minutes > right.minutes ? 1 : left.minutes == right.minutes ? 0 : -1;
   }
}
