package com.ralbenor.errors;

import com.ralbenor.util.Misc;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * <p>Base class of ErrorReport and BugReport, allowing them to be told apart
 * from other Throwables.</p>
 * 
 * <p>A FailureReport can hold child Throwables (see getThrowables). Its
 * message, string form and stack trace include those of its direct children,
 * indented by four spaces.</p>
 * 
 * @see BugReport
 * @see ErrorReport
 */
public abstract class FailureReport extends Throwable {
    /**
     * <p>Returns the child Throwables of this report.</p>
     * 
     * @return the child Throwables, or null.
     */
    public abstract Throwable[] getThrowables();

    /**
     * <p>A counter of the nesting level in the getMessage, toString and stack
     * trace methods. Children are only included while it is 1.</p>
     */
    private int count = 0;

    @Override
    public String getMessage() {
        StringBuffer buf = new StringBuffer();
        // Locked because count is per-object state; two threads formatting at once would see count
        // above 1 and drop the children.
        synchronized (this) {
            count++;
            buf.append(super.getMessage()); // Always show the message of
            // this Exception Object
            Throwable[] errors = getThrowables();
            // Children are listed only at the outermost level; a child calling back into this
            // object sees count 2 and shows just its own message.
            if (errors != null && count == 1) // Null check and
            // indent test
            {
                boolean first = true;
                for (int i = 0, j = errors.length; i < j; i++) {
                    Throwable error = errors[i];
                    if (error != null) {
                        if (first) {
                            buf.append("\n");
                            first = false; // Only add a first line return once
                        }
                        String name = error.getClass().getName();
                        // Keeps the simple class name, e.g. "com.ralbenor.client.errors.BadHost"
                        // gives "BadHost".
                        name = name.substring(name.lastIndexOf('.') + 1); // Strip
                        // the
                        // package
                        // name
                        buf.append("    ").append(name).append(": ");
                        String msg = error.getMessage();
                        if (msg == null) msg = ""; // A child without a message shows only its name
                        // prev is the index after the first newline, or 0 when the child message
                        // is one line.
                        int prev = msg.indexOf('\n') + 1;
                        if (prev != 0) // Replace \n with \n_ (where _ is 4
                        // spaces)
                        {
                            buf.append(msg.substring(0, prev));
                            int next = prev, l = msg.length();
                            while (next < l) {
                                // Each later line is prefixed with four spaces so nested children
                                // stay indented, e.g. "A\nB" becomes "A\n    B\n".
                                next = msg.indexOf('\n', prev) + 1;
                                String str;
                                if (next == 0) { // Last line without a line break
                                    next = l;
                                    // A last line without a newline gets one, so every child entry
                                    // ends with a line break.
                                    str = msg.substring(prev) + "\n";
                                } else {
                                    str = msg.substring(prev, next);
                                }
                                buf.append("    ").append(str);
                                prev = next;
                            }
                        } else {
                            buf.append(msg).append("\n");
                        }
                    }
                } // for each error
            } // if errors
            // Restored so the next call starts again at level 1.
            count--;
        } // synchronized block
        return buf.toString();
    }

    /**
     * <p>A convenience method that signals this FailureReport to return only
     * it's top-level message, as opposed to the formatted display made by the
     * getMessage method.</p>
     * 
     * @return the super Throwable's message
     * @see #getMessage
     */
    public String getShortMessage() {
        synchronized (this) {
            count++;
            // Raising count does not affect super.getMessage; the result is only the trimmed own
            // message.
            String message = super.getMessage(); // Always show the message of
            // this Exception Object
            count--;
            return message;
        } // synchronized block
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        synchronized (this) {
            count++;
            buf.append(super.toString()); // Always show the message of this
            // Exception Object
            Throwable[] errors = getThrowables();
            // Same nesting rule as getMessage: children appear only at level 1.
            if (errors != null && count == 1) // Null check and indent test
            {
                boolean first = true;
                for (int i = 0, j = errors.length; i < j; i++) {
                    Throwable error = errors[i];
                    if (error != null) {
                        if (first) {
                            buf.append("\n");
                            first = false; // Only add a first line return once
                        }
                        buf.append("    "); // Four spaces for indent
                        // Uses the child's toString, so a FailureReport child shows its class name
                        // and its own children.
                        String msg = error.toString();
                        int prev = msg.indexOf('\n') + 1;
                        if (prev != 0) // Replace \n with \n_ (where _ is 4
                        // spaces)
                        {
                            buf.append(msg.substring(0, prev));
                            int next = prev, l = msg.length();
                            while (next < l) {
                                next = msg.indexOf('\n', prev) + 1;
                                String str;
                                if (next == 0) { // Last line without a line break
                                    next = l;
                                    str = msg.substring(prev) + "\n";
                                } else {
                                    str = msg.substring(prev, next);
                                }
                                buf.append("    ").append(str);
                                prev = next;
                            }
                        } else {
                            buf.append(msg).append("\n");
                        }
                    }
                } // for each error
            } // if errors
            count--;
        } // synchronized block
        return buf.toString();
    }

    /**
     * <p>A convenience method that signals this FailureReport to return only
     * it's top-level message, as opposed to the formatted display made by the
     * toString method.</p>
     * 
     * @return the super Throwable's message
     * @see #toString
     */
    public String toShortString() {
        synchronized (this) {
            count++;
            String toString = super.toString(); // Always show the message of
            // this Exception Object
            count--;
            return toString;
        } // synchronized block
    }

    /**
     * <p>Returns the stack trace of this FailureReport, with the stack traces
     * of its child Throwables inserted after the first line. Lines a child
     * shares with this report's trace are left out.</p>
     * 
     * @return a String containing the stack trace information
     * @see #printStackTrace
     */
    public String getStackTraceString() {
        StringWriter strWriter = new StringWriter();

        synchronized (this) {
            PrintWriter pw = new PrintWriter(strWriter);
            count++;
            // The first line of this trace goes out first; the children are spliced in after it.
            super.printStackTrace(pw); // Always show the message of this
            // Exception Object
            Throwable[] errors = getThrowables();
            // At count 2 (from getShortStackTrace) this is skipped and only the plain trace is
            // returned.
            if (errors != null && count == 1) // Null check and indent test
            {
                final String msg = strWriter.toString(); // Get the stack trace
                // of the super
                // Throwable
                // Set start of trimmed message: the first frame, after the
                // first line and any further lines of this report's message
                int prev = msg.indexOf('\n', toShortString().length()) + 1;
                final String msgB = msg.substring(prev); // Create the lower
                // half of
                // the
                // displayed
                // message
                int next = msg.indexOf('a', prev); // Set end of trimmed
                // message
                int l = msg.length(); // Set length of displayed message
                final String indentation = msg.substring(prev, next); // Retrieve the
                // indentation
                final Hashtable lines = new Hashtable();

                strWriter = new StringWriter();
                pw = new PrintWriter(strWriter); // Set the output for
                // printStackTrace

                pw.print(msg.substring(0, prev));
                // Every trimmed line of this report's own trace is remembered so shared frames can
                // be dropped from children.
                do {
                    next = msg.indexOf('\n', prev) + 1; // Reuse next
                    String str = msg.substring(prev, next).trim();
                    lines.put(str, str);
                    prev = next;
                } while (prev < l);

                for (int i = 0, j = errors.length; i < j; i++) {
                    Throwable error = errors[i];
                    if (error != null) {
                        StringWriter strWr = new StringWriter();
                        PrintWriter pWr = new PrintWriter(strWr);
                        // A FailureReport child runs this method on itself, so its own children
                        // are nested into its trace.
                        error.printStackTrace(pWr);

                        String msg2 = strWr.toString();
                        prev = msg2.indexOf('\n') + 1; // Strip the indentation
                        // on the first line
                        l = msg2.length(); // Set length of displayed message
                        pw.print(indentation); // Print the indentation
                        pw.print(msg2.substring(0, prev));
                        do {
                            next = msg2.indexOf('\n', prev) + 1; // Reuse next
                            String str = msg2.substring(prev, next);
                            // At the first frame shared with this report the rest of the child
                            // trace is skipped, since those frames follow in msgB.
                            if (lines.containsKey(str.trim())) {
                                prev = l;
                            } else {
                                pw.print(indentation); // Print the indentation
                                pw.print(str);
                                prev = next;
                            }
                        } while (prev < l);
                    }
                }
                // This report's own frames come after all child traces.
                pw.print(msgB);
            }
            count--;
        }

        return strWriter.toString();
    }

    /**
     * <p>A convenience method that signals this FailureReport to return its
     * StackTrace without those of its child Throwables.</p>
     * 
     * @return a String containing the stack trace information
     * @see #printShortStackTrace
     */
    public String getShortStackTrace() {
        synchronized (this) {
            count++;
            // count is 2 inside, so getStackTraceString leaves out the children.
            String stackTrace = getStackTraceString();
            count--;
            return stackTrace;
        } // synchronized block
    }

    /**
     * <p>A convenience method that signals this FailureReport to print a
     * detailed StackTrace, as opposed to the default printStackTrace()
     * method.</p>
     * 
     * @see #getStackTraceString
     */
    public void printStackTrace() {
        // Locking System.err keeps the multi-line trace from interleaving with other writers that
        // lock it.
        synchronized (System.err) {
            System.err.print(getStackTraceString());
        }
    }

    /**
     * <p>A convenience method that signals this FailureReport to print its
     * StackTrace without those of its child Throwables.</p>
     * 
     * @see #getShortStackTrace
     */
    public void printShortStackTrace() {
        synchronized (System.err) {
            System.err.print(getShortStackTrace());
        }
    }

    /**
     * <p>A convenience method that signals this FailureReport to print a
     * detailed StackTrace by a PrintWriter, as opposed to the default
     * printStackTrace() method.</p>
     * 
     * @param w
     *            the PrintWriter to print the stacktrace to
     * @see #getStackTraceString
     */
    public void printStackTrace(PrintWriter w) {
        // Locks the writer so the whole trace is written as one block.
        synchronized (w) {
            w.print(getStackTraceString());
        }
    }

    /**
     * <p>A convenience method that signals this FailureReport to print its
     * StackTrace without those of its child Throwables.</p>
     * 
     * @param w
     *            the PrintWriter to print the stacktrace to
     * @see #getShortStackTrace
     */
    public void printShortStackTrace(PrintWriter w) {
        synchronized (w) {
            w.print(getShortStackTrace());
        }
    }

    /**
     * <p>A convenience method that signals this FailureReport to print a
     * detailed StackTrace by a PrintStream, as opposed to the default
     * printStackTrace() method.</p>
     * 
     * @param s
     *            the PrintStream to print the stacktrace to
     * @see #getStackTraceString
     */
    public void printStackTrace(PrintStream s) {
        synchronized (s) {
            s.print(getStackTraceString());
        }
    }

    /**
     * <p>A convenience method that signals this FailureReport to print its
     * StackTrace without those of its child Throwables.</p>
     * 
     * @param s
     *            the PrintStream to print the stacktrace to
     * @see #getShortStackTrace
     */
    public void printShortStackTrace(PrintStream s) {
        synchronized (s) {
            s.print(getShortStackTrace());
        }
    }

    /**
     * <p>Subclasses must call this constructor with a message, providing an
     * overview of errors, or bug message for the user.</p>
     * 
     * @param message
     *            the message; trimmed, and replaced with "Unspecified Error"
     *            when empty
     */
    public FailureReport(String message) {
        // A null, empty or blank-seeming message is replaced; otherwise surrounding whitespace is
        // trimmed.
        super(Misc.emptyString(message) ? "Unspecified Error" : message.trim());
    }
}
