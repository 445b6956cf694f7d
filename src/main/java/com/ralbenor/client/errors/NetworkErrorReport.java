/*
 * Error report with the fixed message "Network error", keeping the cause as child; a null cause is
 * dropped.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class NetworkErrorReport extends ErrorReport {
	public NetworkErrorReport(Throwable t)
	{
		super("Network error", t);
	}
}
