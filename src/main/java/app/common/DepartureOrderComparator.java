package app.common;

import java.util.Comparator;

public final class DepartureOrderComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      TimetableBuilder.Departure left = (TimetableBuilder.Departure)first;
      TimetableBuilder.Departure right = (TimetableBuilder.Departure)second;
      // Ascending by sortIndex; assumes the difference of two indexes fits in an int.
      return left.sortIndex - right.sortIndex;
   }
}
