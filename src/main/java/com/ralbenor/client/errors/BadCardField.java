/*
 * Error report with a caller message; the card-field reports such as BadCardNumber and
 * BadExpiryDate extend it.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadCardField extends ErrorReport
{
	public BadCardField(String msg)
	{
		super(msg);
	}
}
