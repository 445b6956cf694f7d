/*
 * BadCardField subtype with the caller's message, caught together with other card-field reports.
 */
package com.ralbenor.client.errors;

public class BadStartDate extends BadCardField
{
	public BadStartDate(String msg)
	{
		super(msg);
	}
}
