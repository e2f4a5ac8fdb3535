package com.melletra.keywe;

import android.view.View;

/**
 * Receives a tap on an attached file, with its name, path and a deletion flag.
 */
public interface Attachment {
	public void onFileClick(View v, String fileName, String filePath,
			boolean toBeDeleted);
}
