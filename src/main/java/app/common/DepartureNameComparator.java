package app.common;

import java.util.Comparator;

public final class DepartureNameComparator implements Comparator<TimetableBuilder.Departure> {
   @Override
   public final int compare(TimetableBuilder.Departure left, TimetableBuilder.Departure right) {
      // Compares weekDay as decimal text, not as a number, so 10 sorts before 9.
      return Integer.toString(left.weekDay).compareToIgnoreCase(Integer.toString(right.weekDay));
   }
}
