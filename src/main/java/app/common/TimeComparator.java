package app.common;

import java.util.Comparator;

/**
 * Sorts TimeEntry items by ascending minutes; value plays no part.
 */
public final class TimeComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      TimetableBuilder.TimeEntry left = (TimetableBuilder.TimeEntry)first;
      TimetableBuilder.TimeEntry right = (TimetableBuilder.TimeEntry)second;
      int leftMinutes = left.minutes;
      int rightMinutes = right.minutes;
      // Compares rather than subtracts, so it cannot overflow for any minutes.
      return leftMinutes > rightMinutes ? 1 : leftMinutes == rightMinutes ? 0 : -1;
   }
}
