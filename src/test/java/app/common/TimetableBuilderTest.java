/*
 * Decodes two hand-written times strings with TimetableBuilder. It checks the flag of each trip,
 * the day code of each trip and the time of every trip at every stop.
 */
package app.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimetableBuilderTest {

   @Test
   public void decodesFlagsDayCodesAndPartialShifts() {
      // four trips: a '+' flags a delta, "+0" and "-0" before a digit mark flag 2 and 1; the
      // second stop shifts the first two trips by 20 and the rest by 20 - 5 + 3 = 18
      TimetableBuilder builder = new TimetableBuilder("300,+5,+010,-05,,0,,1,,12345,3,67,,20,2,3,", 0,
            RuntimeEnvironment.getApplication());
      // schedule.times lists all trips at the first stop, then all trips at the second: 300, 305,
      // 315, 310, then 320, 325, 333, 328.
      TimetableBuilder.Schedule schedule = builder.schedule;
      assertEquals(Arrays.asList(0, 1, 2, 1), schedule.flags);
      // Day codes are given per run of trips: "12345,3" covers the first three trips and "67"
      // covers the fourth.
      assertEquals(Arrays.asList(12345, 12345, 12345, 67), schedule.weekDays);
      assertEquals(Arrays.asList(300, 305, 315, 310, 320, 325, 333, 328), schedule.times);
      // builder.weekDays keeps each distinct code once, in order of first use.
      assertEquals(Arrays.asList(12345, 67), builder.weekDays);

      // a two-character "-0" marks flag 1
      assertEquals(Arrays.asList(0, 1), new TimetableBuilder("300,-0,,0,,1,,5,,", 0,
            RuntimeEnvironment.getApplication()).schedule.flags);
   }
}
