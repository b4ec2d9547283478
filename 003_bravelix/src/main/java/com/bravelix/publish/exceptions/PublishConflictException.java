package com.bravelix.publish.exceptions;

/**
 * Thrown when a draft cannot be published because the page changed since the draft began and the
 * two do not merge.
 */
@SuppressWarnings("serial")
public class PublishConflictException extends Exception
	{
	/**
	 * Only a message is carried; no cause is kept.
	 */
	public PublishConflictException(String message)
		{
		super(message);
		}
	}
