/*
 * Error report with a caller message; child causes can be attached later through add.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadRequest extends ErrorReport {
	public BadRequest(String msg)
	{
		super(msg);
	}
}
