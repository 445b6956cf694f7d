/*
 * Checks that emptyString treats null and whitespace-only text as empty, and that calendarString
 * writes a calendar as MM/YY with ?? for each unset field.
 */
package com.ralbenor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class MiscTest {

    @Test
    void emptyString() {
        assertTrue(Misc.emptyString(null));
        assertTrue(Misc.emptyString(" \t\n"));
        assertFalse(Misc.emptyString(" a "));
    }

    @Test
    void calendarStringGivesMonthAndYearOrQuestionMarks() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        assertEquals("??/??", Misc.calendarString(calendar));
        calendar.set(Calendar.YEAR, 2007);
        // 2007 keeps only its last two digits, and the zero-based MARCH prints as 03.
        assertEquals("??/07", Misc.calendarString(calendar));
        calendar.clear();
        calendar.set(Calendar.MONTH, Calendar.MARCH);
        assertEquals("03/??", Misc.calendarString(calendar));
        calendar.set(2030, Calendar.NOVEMBER, 1);
        assertEquals("11/30", Misc.calendarString(calendar));
    }
}
