/*
 * Error report with a caller-supplied message and, initially, no child throwables.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadXMLDocument extends ErrorReport {
	public BadXMLDocument(String msg)
	{
		super(msg);
	}
}
