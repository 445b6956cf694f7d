/*
 * Error report with a caller message; causes can be added afterwards through add.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class NoSuchCurrency extends ErrorReport
{
	public NoSuchCurrency(String msg)
	{
		super(msg);
	}
}
