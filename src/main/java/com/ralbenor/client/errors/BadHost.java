/*
 * BadAgentField subtype with a caller message, so BadAgentField handlers catch it too.
 */
package com.ralbenor.client.errors;

public class BadHost extends BadAgentField
{
	public BadHost(String msg)
	{
		super(msg);
	}
}
