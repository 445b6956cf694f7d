/*
 * Error report with the fixed message "Transaction fails verification", created without child
 * throwables; causes can still be attached later through add.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

/******************************************************************************
 * Thrown if the transaction fails verification.
 *****************************************************************************/
public class VerifyErrorReport extends ErrorReport {
	public VerifyErrorReport()
	{
		super("Transaction fails verification");
	}
}
