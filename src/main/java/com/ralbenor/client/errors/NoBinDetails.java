/*
 * Error report holding a caller-supplied message, trimmed by the base constructor.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class NoBinDetails extends ErrorReport
{
	public NoBinDetails(String msg)
	{
		super(msg);
	}	
	
}
