/*
 * Error report with a caller-supplied message, trimmed by the base constructor.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadMerchantRef extends ErrorReport {
	public BadMerchantRef(String msg)
	{
		super(msg);
	}
}
