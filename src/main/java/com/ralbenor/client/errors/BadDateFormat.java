/*
 * BadCardField subtype carrying only the caller's message, caught wherever BadCardField is caught.
 */
package com.ralbenor.client.errors;

public class BadDateFormat extends BadCardField
{
	public BadDateFormat(String msg)
	{
		super(msg);
	}
}
