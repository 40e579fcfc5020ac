package app.common;

import java.util.Comparator;

public final class DepartureNameComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      TimetableBuilder.Departure left = (TimetableBuilder.Departure)first;
      TimetableBuilder.Departure right = (TimetableBuilder.Departure)second;
      // Compares weekDay as decimal text, not as a number, so 10 sorts before 9.
      return Integer.toString(left.weekDay).compareToIgnoreCase(Integer.toString(right.weekDay));
   }
}
