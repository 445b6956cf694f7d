package com.ralbenor.util;

import java.util.Calendar;

/**
 * Generic helper functions.
 */
public final class Misc {

   private Misc() {}

   /**
    * Tells us whether an input string is null, empty or only whitespace.
    *
    * @param  string the String to be inspected
    *
    * @return true if the String is null, empty or only whitespace, false otherwise
    */
   public static boolean emptyString(String string) {
      if ((string != null) && (string.trim().length() != 0))
         return false;
      else
         return true;
   }

   public static String calendarString(Calendar calendar) {
      // Initialize variables
      String month = "??";
      // A field not set on the calendar stays "??".
      String year = "??";
      // Read before any get(), which computes every field and so marks them all as set.
      boolean yearSet = calendar.isSet(Calendar.YEAR);
      // Fill in month
      if (calendar.isSet(Calendar.MONTH)) {
         // Calendar months are zero-based, so January prints as "01".
         int tmp = calendar.get(Calendar.MONTH) + 1;
         month = ((tmp<10) ? "0" : "") + tmp;
      }
      // Fill in year
      if (yearSet) {
         // Two-digit year, padded: 2007 gives "07".
         int tmp = calendar.get(Calendar.YEAR) % 100;
         year =  ((tmp<10) ? "0" : "") + tmp;
      }
      return month + "/" + year;
   }

}
