/*
 * Maps a content URI to a file in the app's cache directory and serves only reads. getFile turns
 * the URI's last path segment into a cache file. openFile and query both go through it, so a URI
 * that one of them accepts names the same file for the other. insert, update and delete touch
 * nothing and report no change.
 */
package com.melletra.keywe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file of the cache directory, read-only, to the mail app that gets an email from
 * Utils.sendEmailFromBytes. Example: content://com.melletra.keywe.AttachmentProvider/a.p12 is
 * getCacheDir()/a.p12. Nothing can be inserted, updated or deleted.
 */
public class AttachmentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// There is no state to build; the cache directory is looked up from the context each time
		// a URI is resolved.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode the caller asks for is not used, so even a write request gets a read-only
		// descriptor. A file that does not exist makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Mail apps ask for the name to show and the size. Any other column asked for is null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = getFile(uri);
		// A null projection means all columns, which here are the two that this provider knows.
		if (projection == null) {
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		}
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
				row[i] = file.getName();
			} else if (OpenableColumns.SIZE.equals(projection[i])) {
				// File.length gives 0 for a file that does not exist, so a row is still returned
				// for a missing file.
				row[i] = file.length();
			}
		}
		// The cursor holds exactly one row, and its columns are in the caller's order.
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// The same type that Utils.sendEmail gives the email with attachments.
		return "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returning null tells the caller that nothing was inserted.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Zero rows are ever changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Zero rows are ever removed.
		return 0;
	}

	private File getFile(Uri uri) {
		// Only the last name is kept, so an encoded "../x" cannot leave the cache directory.
		return new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
	}
}
