/*
 * Checks how ErrorReport and BugReport render a tree of child throwables as text, and how children
 * are filtered by kind. Each nesting level adds four spaces in getMessage and toString and one tab
 * in the stack trace string.
 */
package com.ralbenor.errors;

import static org.junit.jupiter.api.Assertions.*;

import com.ralbenor.client.errors.BadHost;
import com.ralbenor.client.errors.BadTimeout;

import org.junit.jupiter.api.Test;

class FailureReportTest {

    @Test
    void aTreeOfReportsShowsEachChildIndented() {
        ErrorReport middle = new ErrorReport("Middle", new BadTimeout("too short\nsee the agent"));
        // The null child is dropped and the spaces around the message are trimmed, as the expected
        // text shows.
        ErrorReport top = new ErrorReport(" Top ", new Throwable[] { new BadHost("no host"), null, middle });

        // getMessage uses simple class names and toString full names; every line of a multi-line
        // child message, such as the BadTimeout one, gets that child's indent.
        assertEquals("Top\n    BadHost: no host\n    ErrorReport: Middle\n        BadTimeout: too short\n"
            + "        see the agent\n", top.getMessage());
        assertEquals("com.ralbenor.errors.ErrorReport: Top\n    com.ralbenor.client.errors.BadHost: no host\n"
            + "    com.ralbenor.errors.ErrorReport: Middle\n        com.ralbenor.client.errors.BadTimeout: too short\n"
            + "        see the agent\n", top.toString());
        assertEquals("Top", top.getShortMessage());

        // Besides the indented tree, the trace holds this test's own stack frames.
        String trace = top.getStackTraceString();
        assertTrue(trace.startsWith("com.ralbenor.errors.ErrorReport: Top\n\tcom.ralbenor.client.errors.BadHost: no host\n"), trace);
        assertTrue(trace.contains("\tcom.ralbenor.errors.ErrorReport: Middle\n\t\tcom.ralbenor.client.errors.BadTimeout: too short\n"), trace);
        assertTrue(trace.contains("\tat com.ralbenor.errors.FailureReportTest.aTreeOfReportsShowsEachChildIndented"), trace);
    }

    @Test
    void aMessageOfSeveralLinesKeepsTheChildTracesIndented() {
        String trace = new ErrorReport("Top\nsecond line", new BadHost("no host")).getStackTraceString();
        // The second line of the top message stays unindented and appears only once in the trace.
        assertTrue(trace.startsWith("com.ralbenor.errors.ErrorReport: Top\nsecond line\n\tcom.ralbenor.client.errors.BadHost: no host\n"), trace);
        assertEquals(trace.indexOf("second"), trace.lastIndexOf("second"), trace);
    }

    @Test
    void emptyMessagesAndNullChildren() {
        // Null or blank messages become a fixed default, while an exception with no message leaves
        // the text after the colon empty.
        assertEquals("Unspecified Error", new ErrorReport().getMessage());
        assertEquals("Unspecified Error", new ErrorReport(" \t").getMessage());
        assertEquals("x\n    RuntimeException: \n", new ErrorReport("x", new RuntimeException()).getMessage());
        ErrorReport report = new ErrorReport("x", (Throwable) null);
        report.add((Throwable[]) null);
        // With only null children, the accessors return null rather than empty arrays.
        assertEquals(0, report.numThrowables());
        assertNull(report.getThrowables());
        assertNull(report.getFailureReports());
        assertNull(report.getErrorReports());
    }

    @Test
    void childrenAreSelectedByKind() {
        BugReport bug = new BugReport();
        BadHost host = new BadHost("no host");
        ErrorReport report = new ErrorReport("x", new Throwable[] { new RuntimeException(), bug, host });
        // BugReport counts as a FailureReport but not an ErrorReport, while BadHost is both and a
        // plain RuntimeException is neither.
        assertArrayEquals(new FailureReport[] { bug, host }, report.getFailureReports());
        assertArrayEquals(new ErrorReport[] { host }, report.getErrorReports());

        ErrorReport plain = new ErrorReport("x", new RuntimeException());
        assertEquals(1, plain.getThrowables().length);
        assertNull(plain.getFailureReports());
        assertNull(plain.getErrorReports());
    }

    @Test
    void bugReportAsksForABugReportAndHoldsItsCause() {
        RuntimeException cause = new RuntimeException("boom");
        BugReport bug = new BugReport(cause);
        // The cause is shown as an indented child under the fixed request text.
        assertEquals("Please submit a bug report\n    RuntimeException: boom\n", bug.getMessage());
        assertSame(cause, bug.getThrowable());
        assertArrayEquals(new Throwable[] { cause }, bug.getThrowables());
        assertNull(new BugReport().getThrowable());
        assertNull(new BugReport().getThrowables());
    }
}
