package com.ralbenor.errors;

/**
 * <p>A FailureReport that holds at most one Throwable and whose message asks
 * the user to submit a bug report.</p>
 */
public class BugReport extends FailureReport {
    private Throwable throwable = null;

    /**
     * Constructor for a BugReport without a cause.
     */
    public BugReport() {
        // Cast-free null picks the Throwable overload, giving a report with no cause.
        this(null);
    }

    /**
     * Constructor for a BugReport wrapping another Throwable.
     * 
     * @param t
     *            a Throwable containing extra information; may be null
     */
    public BugReport(Throwable t) {
        super("Please submit a bug report");
        throwable = t;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public final Throwable[] getThrowables() {
        // Returns null, not an empty array, when there is no cause, matching
        // ErrorReport.getThrowables.
        return throwable == null ? null : new Throwable[] { throwable };
    }

    /**
     * <p>Retrieve the Throwable for this particular BugReport.</p>
     * 
     * @return the Throwable of this BugReport. Optional: may be null.
     */
    public final Throwable getThrowable() {
        return throwable;
    }
}
