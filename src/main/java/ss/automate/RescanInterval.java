package ss.automate;

import java.util.Calendar;

/** The schedule's intervals (index 0 = no schedule), its start hours, and the next run they give. */
public class RescanInterval
{
  static final String[] kNames = { "None", "Every Hour", "Every 6 Hours", "Every 12 Hours", "Daily", "Weekly" };
  static final int[] kHours = { 0, 1, 6, 12, 24, 24 * 7 };
  static final int kDaily = 4;

  public static String[] getStartHoursStringArray()
  {
    String[] s = new String[24];
    for (int h = 0; h < 24; h++)
      s[h] = (h % 12 == 0 ? 12 : h % 12) + ":00 " + (h < 12 ? "AM" : "PM");
    return s;
  }

  /**
   * The first run after the given time: runs fall on the start hour and every interval after it,
   * counted from the start hour of the day of that time. 0 when there is no schedule.
   */
  static long nextRun(int index, int startHour, long after)
  {
    if (index <= 0 || index >= kHours.length) return 0;
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(after);
    c.set(Calendar.HOUR_OF_DAY, startHour);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    if (c.getTimeInMillis() > after) c.add(Calendar.DAY_OF_MONTH, -1);
    do
      c.add(Calendar.HOUR_OF_DAY, kHours[index]);
    while (c.getTimeInMillis() <= after);
    return c.getTimeInMillis();
  }
}
