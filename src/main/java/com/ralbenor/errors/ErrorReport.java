package com.ralbenor.errors;

import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>A FailureReport that can hold any number of child Throwables.</p>
 * 
 * <p>ErrorReports can be created individually, or stacked within each other to
 * produce a tree structure. Errors high up in the tree carry a general message
 * (such as "Network error"), and as the tree is descended, each error can
 * contain a more specific message.</p>
 * 
 * @see BugReport
 */
public class ErrorReport extends FailureReport {
    private Vector throwables = null;

    /**
     * <p>Creates a bare ErrorReport. Other reports (of any kind) can be added
     * later with any of the add methods.</p>
     */
    public ErrorReport() {
        // The empty message is replaced with "Unspecified Error" by FailureReport.
        this("");
    }

    /**
     * <p>This form of the constructor is used to replicate errors from
     * subordinate methods.</p>
     * 
     * @param throwable
     *            optional: The Throwable (or FailureReport) that has caused
     *            this exception. It is added by calling the add method.
     */
    public ErrorReport(Throwable throwable) {
        // Message becomes "Unspecified Error"; a null cause adds nothing.
        this();
        add(throwable);
    }

    /**
     * <p>This form of the constructor is like the "Throwable" form above, but
     * for use with multiple Throwable reports (of possibly different types)
     * from multiple methods.</p>
     * 
     * @param throwable
     *            an array of Throwable (or Descendant) Objects.
     */
    public ErrorReport(Throwable[] throwable) {
        // Null elements and a null array are skipped by add.
        this();
        add(throwable);
    }

    /**
     * <p>This form of the constructor is used to indicate an error.</p>
     * 
     * @param message
     *            indicates details of an error condition. An empty or null
     *            message is replaced with "Unspecified Error".
     */
    public ErrorReport(String message) {
        super(message);
    }

    /**
     * <p>This form of the constructor is used to both indicate an error, and to
     * replicate errors from subordinate methods.</p>
     * 
     * @param message
     *            indicates details of an error condition.
     * @param throwable
     *            optional: The Throwable (or FailureReport) that has caused
     *            this exception. It is added by calling the add method.
     */
    public ErrorReport(String message, Throwable throwable) {
        this(message);
        add(throwable);
    }

    /**
     * <p>This form of the constructor is used to both indicate an error, and to
     * replicate errors from multiple subordinate methods.</p>
     * 
     * @param message
     *            indicates details of an error condition.
     * @param throwable
     *            an array of Throwable (or Descendant) Objects.
     */
    public ErrorReport(String message, Throwable[] throwable) {
        this(message);
        add(throwable);
    }

    /**
     * <p>Adds a child Throwable to this ErrorReport. Null is ignored.</p>
     * 
     * @param t
     *            optional: The Throwable (or FailureReport) that has caused
     *            this exception.
     */
    public final void add(Throwable t) {
        if (t != null) {
            if (throwables == null) {
                // Created lazily so childless reports return null from the getters rather than
                // empty arrays.
                throwables = new Vector();
            }
            throwables.addElement(t);
        }
    }

    /**
     * <p>As with the singular Throwable form, this adds each non-null element
     * of the array as a child.</p>
     * 
     * @param t
     *            an array of Throwable Objects.
     */
    public final void add(Throwable[] t) {
        if (t != null) {
            // Length is read once; each element goes through add(Throwable), so nulls are dropped.
            for (int i = 0, j = t.length; i < j; i++) {
                add(t[i]);
            }
        }
    }

    /**
     * <p>Retrieve the number of child Throwables directly held by this
     * ErrorReport.</p>
     * 
     * @return the number of Throwables
     */
    public final int numThrowables() {
        // Zero both before any child is added and when only nulls were given.
        return throwables == null ? 0 : throwables.size();
    }

    /**
     * <p>Returns a copy of the child Throwables of this ErrorReport.</p>
     * 
     * @return the child Throwables, or null if there are none.
     */
    @Override
    public final Throwable[] getThrowables() {
        if (throwables != null) {
            // A fresh array each call, so callers cannot change the held list through it.
            Throwable[] t = new Throwable[throwables.size()];
            throwables.copyInto(t);
            return t;
        }

        // Null, not an empty array, when nothing was ever added.
        return null;
    }

    /**
     * <p>Returns the child Throwables of this ErrorReport that are
     * FailureReports.</p>
     * 
     * @return the child FailureReports, or null if there are none.
     */
    public final FailureReport[] getFailureReports() {
        if (throwables != null) {
            Vector tmp = new Vector();
            Enumeration en = throwables.elements();
            // do-while is safe here because the vector only exists after a non-null child was
            // added, so it has at least one element.
            do {
                Throwable t = (Throwable) en.nextElement();
                if (t instanceof FailureReport) {
                    tmp.addElement(t);
                }
            } while (en.hasMoreElements());
            // Null instead of an empty array when no child is a FailureReport.
            if (tmp.size() != 0) {
                FailureReport[] errors = new FailureReport[tmp.size()];
                tmp.copyInto(errors);
                return errors;
            }
        }

        return null;
    }

    /**
     * <p>Returns the child Throwables of this ErrorReport that are
     * ErrorReports.</p>
     * 
     * @return the child ErrorReports, or null if there are none.
     */
    public final ErrorReport[] getErrorReports() {
        if (throwables != null) {
            Vector tmp = new Vector();
            Enumeration en = throwables.elements();
            // do-while relies on the vector never being empty once created.
            do {
                Throwable t = (Throwable) en.nextElement();
                if (t instanceof ErrorReport) {
                    tmp.addElement(t);
                }
            } while (en.hasMoreElements());
            // Null instead of an empty array when no child is an ErrorReport.
            if (tmp.size() != 0) {
                ErrorReport[] errors = new ErrorReport[tmp.size()];
                tmp.copyInto(errors);
                return errors;
            }
        }

        return null;
    }
}
