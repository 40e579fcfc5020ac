package app.common;

import java.util.Comparator;

public final class DepartureOrderComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      TimetableBuilder.Departure left = (TimetableBuilder.Departure)first;
      TimetableBuilder.Departure right = (TimetableBuilder.Departure)second;
      // Ascending by time; assumes the difference of two times fits in an int.
      return left.time - right.time;
   }
}
