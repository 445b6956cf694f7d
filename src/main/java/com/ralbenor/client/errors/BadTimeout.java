/*
 * BadAgentField subtype passing its message up, so agent-field handlers also catch it.
 */
package com.ralbenor.client.errors;

public class BadTimeout extends BadAgentField
{
	public BadTimeout(String msg)
	{
		super(msg);
	}
}
