/*
 * BadAgentField subtype carrying the caller's message, caught by BadAgentField handlers.
 */
package com.ralbenor.client.errors;

public class BadPassword extends BadAgentField
{
	public BadPassword(String msg)
	{
		super(msg);
	}
}
