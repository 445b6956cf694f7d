/*
 * BadCardField subtype holding the caller's message, so card-field handlers also catch it.
 */
package com.ralbenor.client.errors;

public class BadExpiryDate extends BadCardField
{
	public BadExpiryDate(String msg)
	{
		super(msg);
	}
}
