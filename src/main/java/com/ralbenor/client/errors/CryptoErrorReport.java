/*
 * Error report with a fixed setup message, wrapping the cause as its child.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class CryptoErrorReport extends ErrorReport {
	public CryptoErrorReport(Throwable t) {
		super("Java Cryptography Extensions 1.2 are not properly installed", t);
	}
}
