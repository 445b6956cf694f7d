/*
 * Error report wrapping a cause under the general message "Network error"; getMessage lists the
 * cause indented below.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class XMLErrorReport extends ErrorReport {
    public XMLErrorReport(Throwable t) {
        super("Network error", t);
    }
}
