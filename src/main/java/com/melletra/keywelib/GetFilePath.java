/*
 * Callback that returns a file path as bytes for the int argument fts.
 */
package com.melletra.keywelib;

public interface GetFilePath
{
	byte[] getFilePath(int fts);
}
