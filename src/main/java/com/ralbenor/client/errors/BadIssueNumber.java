/*
 * BadCardField subtype passing its message up, caught along with other card-field reports.
 */
package com.ralbenor.client.errors;

public class BadIssueNumber extends BadCardField
{
	public BadIssueNumber(String msg)
	{
		super(msg);
	}
}
