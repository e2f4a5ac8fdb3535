/*
 * Mutable holder pairing a file name with its progress value.
 */
package com.melletra.keywe;

public class FileProgressInfo {
	int progress;
	String file;
}
