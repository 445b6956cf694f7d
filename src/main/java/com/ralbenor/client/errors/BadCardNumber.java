/*
 * BadCardField subtype that passes its message up unchanged, so BadCardField handlers catch it.
 */
package com.ralbenor.client.errors;

public class BadCardNumber extends BadCardField
{
	public BadCardNumber(String msg)
	{
		super(msg);
	}
}
