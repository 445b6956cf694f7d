/*
 * Error report with a caller message; BadHost, BadPassword and BadTimeout extend it, so one catch
 * covers them.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadAgentField extends ErrorReport
{
	public BadAgentField(String msg)
	{
		super(msg);
	}
}
