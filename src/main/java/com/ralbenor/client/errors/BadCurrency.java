/*
 * Error report with a caller-supplied message and, initially, no child throwables.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadCurrency extends ErrorReport
{
	public BadCurrency(String msg)
	{
		super(msg);
	}
}
