/*
 * Parses a comma-separated timetable string into a Schedule, then builds cursors of hour rows for
 * one stop. parseSchedule reads the times in one of two formats chosen by the city_filename
 * resource and fills flags, index and day lists from pairs of a value and a repeat count. It then
 * appends shifted copies of the base block of times. The constructor walks the trips in order,
 * joins minute entries that share an hour and a day group, and records each day group in weekDays
 * and its cursor in cursors.
 */
package app.common;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

import lt.meldevan.busaikaunas.R;

/**
 * Turns one encoded timetable string into cursors of hour rows, one per day group, for the times
 * at one stop of the route.
 */
public final class TimetableBuilder {
   public final Context context;
   public DatabaseHelper dbHelper;
   public final int stopOffset;
   public final Schedule schedule;
   /**
    * Keyed by day value. If one day value appears in two separate runs, the later cursor replaces
    * the earlier one while weekDays lists the day twice.
    */
   public final HashMap<Integer, MatrixCursor> cursors = new HashMap<>();
   /**
    * Day values in the order in which their groups start.
    */
   public final ArrayList<Integer> weekDays = new ArrayList<>();
   public final SparseArray<String> nextDepartures = new SparseArray<>();

   /**
    * stopOffset picks the stop's block of times: offset = weekDays.size() * stopOffset, so with 12
    * trips and stopOffset 2, times 24 to 35 are shown. weekDays must not be empty, and times must
    * reach that block.
    */
   public TimetableBuilder(String data, int stopOffset, Context context) {
      this.context = context;
      this.stopOffset = stopOffset;
      this.schedule = this.parseSchedule(data);
      ArrayList<Integer> tripDays = this.schedule.weekDays;
      int offset = tripDays.size() * stopOffset;
      ArrayList<Integer> times = this.schedule.times;
      // Seeding hour from the first time lets the first trip start a row instead of flushing an
      // empty one.
      int firstTime = times.get(offset);
      int index = 0;
      int weekDay = tripDays.get(0);
      this.weekDays.add(weekDay);
      // Times are minutes since midnight, so 485 gives hour 8 and, below, minute 5.
      int hour = firstTime / 60;
      String[] columns = new String[]{"_id", "hour", "minutes"};
      MatrixCursor cursor = new MatrixCursor(columns);
      String minutes = "";
      int currentDay = weekDay;

      // one row per hour, one cursor per day group
      while(index < tripDays.size()) {
         weekDay = tripDays.get(index);
         int timeIndex = offset + index;
         int rowHour = times.get(timeIndex) / 60;
         int minute = times.get(timeIndex) % 60;
         StringBuilder builder;
         // Flag 1 wraps the minute in hashes, for example " #05#"; flags 0, 2 and 4 give " 05".
         if(this.schedule.flags.get(index) == 1) {
            builder = new StringBuilder(" #");
            builder.append(minute < 10 ? "0" : "");
            builder.append(minute);
            builder.append("#");
         } else {
            builder = new StringBuilder();
            builder.append(minute < 10 ? " 0" : " ");
            builder.append(minute);
         }

         String entry = builder.toString();
         // Entries collect into one row while both the hour and the day group stay the same.
         if(rowHour == hour && weekDay == currentDay) {
            minutes = minutes + entry;
         } else {
            // The row id is the time index of the trip that starts the next row. hour % 24 shows
            // times past midnight, such as minute 1500 (hour 25), as hour 1.
            cursor.newRow().add(timeIndex).add(hour % 24).add(minutes);
            // A day change also closes the cursor, so the row just added stays with the earlier
            // day.
            if(weekDay != currentDay) {
               this.weekDays.add(weekDay);
               this.cursors.put(currentDay, cursor);
               cursor = new MatrixCursor(columns);
            }

            hour = rowHour;
            minutes = entry;
            currentDay = weekDay;
         }

         ++index;
      }

      // Final flush; its id is one past the last time index.
      cursor.newRow().add(offset + index).add(hour % 24).add(minutes);
      this.cursors.put(weekDay, cursor);
   }

   /**
    * Field order: times, then the firstIndexes, lastIndexes and weekDays pair lists, then extra
    * lists for "vilnius" only, then shift pairs. split with -1 keeps trailing empty fields, which
    * act as terminators.
    */
   public final Schedule parseSchedule(String data) {
      Schedule result = new Schedule();
      String[] parts = data.split(",", -1);
      int length = parts.length;
      // vilnius and klaipeda use the packed first field, and every other city uses the plain
      // fields.
      String city = this.context.getResources().getString(R.string.city_filename);
      int pos;
      int count;
      if(!city.equals("vilnius") && !city.equals("klaipeda")) {
         pos = -1;
         count = 0;
         int time = 0;
         // Plain format: each field up to the first empty one is a delta added to a running time,
         // so "300,15,+20" gives 300, 315 and 335 with flags 0, 0 and 1.
         while(++pos < length) {
            String part = parts[pos];
            if(part.length() < 1) {
               break;
            }

            char first = part.charAt(0);
            int flag;
            if(first == '+') {
               // A plus sign gives flag 1, or flag 2 when the digits start with 0 and are not just
               // "0". The sign is dropped, so "+07" adds 7 with flag 2.
               flag = part.charAt(1) == '0' && !part.equals("+0") ? 2 : 1;
               part = part.substring(1);
            } else {
               // "-0" gives flag 1 and "-00" or longer gives flag 2; both add 0. Other minus
               // fields are plain negative deltas with flag 0.
               flag = first == '-' && part.charAt(1) == '0' ? part.length() > 2 && part.charAt(2) == '0' ? 2 : 1 : 0;
            }

            result.flags.add(flag);
            time += Integer.parseInt(part);
            result.times.add(count, time);
            count++;
         }
      } else {
         // decode the packed values: 5 bits per character, offset by 63, sign in the lowest bit
         String encoded = parts[0];
         int encodedLength = encoded.length();
         ArrayList<String> values = new ArrayList<>();
         int charIndex = 0;
         while(charIndex < encodedLength) {
            int value = 0;
            int shift = 0;
            while(true) {
               // A chunk of 32 or more means more characters follow, and each chunk adds 5 more
               // bits above the earlier ones.
               int chunk = Character.codePointAt(encoded, charIndex) - 63;
               charIndex++;
               value |= (chunk & 0x1f) << shift;
               shift += 5;
               if(chunk < 32) {
                  // An even value is halved and an odd one inverted, so 6 gives 3 and 7 gives ~3,
                  // that is -4.
                  values.add("" + ((value & 1) != 0 ? ~(value >> 1) : value >> 1));
                  break;
               }
            }
         }

         int size = values.size();
         int step = 10;
         int time = 240;
         count = 0;
         int index = -1;
         while(++index < size) {
            int value = Integer.parseInt(values.get(index));
            // The lowest set bit of the three low bits picks flag 1, 2 or 4, and the shift by 3
            // leaves a signed delta, so 17 gives flag 1 and delta 2.
            int flag = (value & 1) != 0 ? 1 : (value & 2) != 0 ? 2 : (value & 4) != 0 ? 4 : 0;
            result.flags.add(flag);
            int delta = value >> 3;
            // The first delta moves the start from 240, and later deltas change the gap, which
            // starts at 10. Deltas 20, 0 and 5 give 260, 270 and 285.
            if(index != 0) {
               step += delta;
               time += step;
            } else {
               time += delta;
            }

            result.times.add(count, time);
            count++;
         }

         int flagIndex = result.flags.size();
         while(--flagIndex >= 0) {
            if(result.flags.get(flagIndex) < 0) {
               result.flags.set(flagIndex, 0);
            }
         }

         // parts[1] then plays the role of the plain format's empty terminator, so the pairs start
         // at parts[2].
         pos = 1;
      }

      // (value, repeat count) pairs; an empty count fills up to the number of trips
      int firstIndex = 0;
      // With 10 trips, "3,4,5," gives four entries of 3, then six of 5. The empty count ends this
      // list and leaves pos on it, so the next list starts right after.
      while(pos + 1 < length) {
         String value = parts[pos + 1];
         pos += 2;
         String repeat = parts[pos];
         int repeatCount;
         if(repeat.length() < 1) {
            // If more entries than trips were already added, this is negative and adds nothing.
            repeatCount = count - firstIndex;
            length = 0;
         } else {
            repeatCount = Integer.parseInt(repeat);
         }

         while(repeatCount > 0) {
            result.firstIndexes.add(firstIndex, Integer.parseInt(value));
            repeatCount--;
            firstIndex++;
         }
      }

      // lastIndexes and weekDays use the same pair format, each starting right after the previous
      // list's closing pair.
      int lastLength = parts.length;
      int lastIndex = 0;
      while(pos + 1 < lastLength) {
         String value = parts[pos + 1];
         pos += 2;
         String repeat = parts[pos];
         int repeatCount;
         if(repeat.length() < 1) {
            repeatCount = count - lastIndex;
            lastLength = 0;
         } else {
            repeatCount = Integer.parseInt(repeat);
         }

         while(repeatCount > 0) {
            result.lastIndexes.add(lastIndex, Integer.parseInt(value));
            repeatCount--;
            lastIndex++;
         }
      }

      int dayLength = parts.length;
      int dayIndex = 0;
      int next;
      while(true) {
         next = pos + 1;
         if(next >= dayLength) {
            break;
         }

         String value = parts[next];
         pos += 2;
         String repeat = parts[pos];
         int repeatCount;
         if(repeat.length() < 1) {
            // The constructor reads weekDays and flags by the same trip index, so both need one
            // entry per base trip.
            repeatCount = count - dayIndex;
            dayLength = 0;
         } else {
            repeatCount = Integer.parseInt(repeat);
         }

         while(repeatCount > 0) {
            result.weekDays.add(dayIndex, Integer.parseInt(value));
            repeatCount--;
            dayIndex++;
         }
      }

      // Offsets are running sums up to an empty field, so "5,3,2" gives 5, 8 and 10.
      if(city.equals("vilnius")) {
         int offsetCount = 0;
         int offset = 0;
         while(++pos < parts.length && parts[pos].length() >= 1) {
            int value = Integer.parseInt(parts[pos]);
            if(offsetCount > 0) {
               value += offset;
            }

            offset = value;
            result.tuneOffsets.add(offsetCount, offset);
            offsetCount++;
         }

         int extraCount = 0;
         // Extra times are stored as written, up to the next empty field, and pos ends on the last
         // one.
         while(pos + 1 < parts.length && parts[pos + 1].length() >= 1) {
            result.extraTimes.add(extraCount, Integer.parseInt(parts[pos + 1]));
            extraCount++;
            pos++;
         }

         // Skips the empty field after the extras, so the shift pairs start after it.
         next = pos + 2;
      }

      // each further block of trips repeats the previous one shifted by some minutes
      int shiftPos = next - 1;
      int rowCount = count;
      int insertIndex = rowCount;
      int shift = 5;
      while(true) {
         int shiftIndex = shiftPos + 1;
         if(shiftIndex >= parts.length) {
            // The only exit: it returns once no shift field is left.
            return result;
         }

         // The shift starts at 5 and each field adds its value minus 5, so 15 then 15 give shifts
         // of 15 and 25; an empty field counts as 0.
         shift = (parts[shiftIndex].length() < 1 ? 0 : Integer.parseInt(parts[shiftIndex])) - 5 + shift;
         shiftPos += 2;
         int remaining;
         // A row count copies only that many trips and keeps the rest of the block for the next
         // pair. With 10 trips, "20,4,25," shifts 4 trips by 20 and the other 6 by 40, then the
         // shift resets to 5.
         if(parts.length > shiftPos && parts[shiftPos].length() > 0) {
            int rows = Integer.parseInt(parts[shiftPos]);
            remaining = rowCount - rows;
            rowCount = rows;
         } else {
            remaining = 0;
         }

         while(rowCount > 0) {
            ArrayList<Integer> times = result.times;
            // insertIndex - count points at the same trip one block back, so each block is the
            // previous one plus the shift.
            times.add(insertIndex, times.get(insertIndex - count) + shift);
            insertIndex++;
            rowCount--;
         }

         if(remaining <= 0) {
            rowCount = count;
            shift = 5;
         } else {
            rowCount = remaining;
         }
      }
   }

   /**
    * DepartureOrderComparator sorts by time, and DepartureNameComparator sorts by the decimal text
    * of weekDay.
    */
   public static final class Departure {
      public int time;
      public int weekDay;
      public int direction;
      public int flag;
   }

   /**
    * Parsed lists. flags and the index and day lists hold one entry per position of the base block,
    * while times holds the base block followed by every shifted copy.
    */
   public final class Schedule {
      /**
       * One day-group value for each base trip.
       */
      public final ArrayList<Integer> weekDays = new ArrayList<>();
      public final ArrayList<Integer> times = new ArrayList<>();
      public final ArrayList<Integer> flags = new ArrayList<>();
      public final ArrayList<Integer> firstIndexes = new ArrayList<>();
      public final ArrayList<Integer> lastIndexes = new ArrayList<>();
      /**
       * Filled only for vilnius.
       */
      public final ArrayList<Integer> tuneOffsets = new ArrayList<>();
      public final ArrayList<Integer> extraTimes = new ArrayList<>();
   }

   /**
    * TimeComparator orders entries by minutes alone.
    */
   public static final class TimeEntry {
      public int minutes;
      public int routeIndex;
   }
}
