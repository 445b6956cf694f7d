/*
 * Error report carrying a caller-supplied message, which the base class trims.
 */
package com.ralbenor.client.errors;

import com.ralbenor.errors.ErrorReport;

public class BadAgent extends ErrorReport 
{
    public BadAgent(String msg) 
	{
		super(msg);
    }
}
