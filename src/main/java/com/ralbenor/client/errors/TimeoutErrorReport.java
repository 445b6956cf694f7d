/*
 * Error report with the fixed message "Timed out", created with no child throwables.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class TimeoutErrorReport extends ErrorReport {
	public TimeoutErrorReport()
	{
		super("Timed out");
	}
}
