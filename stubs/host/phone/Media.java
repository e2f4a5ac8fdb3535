package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's media store (authority "media"), which the camera, gallery and sound
 * recorder apps fill: a file saved there (insert with its _data path and mime_type) gets the
 * content URI <kind's URI>/<id>, and a query on that URI gives the columns asked for, the file's
 * size (_size) and name (_display_name) read from the file. A file the system scans (the
 * "scan_file" call, e.g. an old app's file: URI for the camera's output) is saved with no type and
 * its files URI is answered in EXTRA_STREAM.
 */
public class Media extends ContentProvider {

	private final List<ContentValues> files = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		files.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, files.size());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
		return out;
	}

	/**
	 * Selection, selectionArgs and sortOrder are ignored here, and a URI with no id gives an empty
	 * cursor, unlike the platform's media provider, which filters, sorts and lists the whole
	 * table.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		long id = ContentUris.parseId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if (id < 1 || id > files.size()) {
			return cursor;
		}
		ContentValues values = files.get((int) id - 1);
		File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			String column = projection[i];
			row[i] = MediaStore.MediaColumns._ID.equals(column) ? id
					: MediaStore.MediaColumns.SIZE.equals(column) ? file.length()
					: MediaStore.MediaColumns.DISPLAY_NAME.equals(column) ? file.getName() : values.get(column);
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public synchronized String getType(Uri uri) {
		long id = ContentUris.parseId(uri);
		return id < 1 || id > files.size() ? null : files.get((int) id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
	}

	/**
	 * Nothing is ever changed and 0 is returned in this stub, unlike the platform's media
	 * provider, which updates the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Nothing is ever removed and 0 is returned in this stub, unlike the platform's media
	 * provider, which deletes the matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
