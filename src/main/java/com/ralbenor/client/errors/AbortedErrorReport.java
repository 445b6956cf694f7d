/*
 * Fixed-message error report, "Aborted", created with no child throwables; causes can still be
 * attached later through add.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

// ****************************************************************************
/**
 * Request successfully aborted!
 */
public class AbortedErrorReport extends ErrorReport
{
	public AbortedErrorReport()
	{
		super("Aborted");
	}
}
