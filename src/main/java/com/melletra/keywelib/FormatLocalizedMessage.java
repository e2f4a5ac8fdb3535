/*
 * Callback that returns a localized message, as bytes, for a message name.
 */
package com.melletra.keywelib;

public interface FormatLocalizedMessage
{
	byte[] formatLocalizedMessage(Object context, String messageName);
}
