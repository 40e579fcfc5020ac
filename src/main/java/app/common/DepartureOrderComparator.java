package app.common;

import java.util.Comparator;

public final class DepartureOrderComparator implements Comparator<TimetableBuilder.Departure> {
   @Override
   public final int compare(TimetableBuilder.Departure left, TimetableBuilder.Departure right) {
      // Ascending by time; assumes the difference of two times fits in an int.
      return left.time - right.time;
   }
}
