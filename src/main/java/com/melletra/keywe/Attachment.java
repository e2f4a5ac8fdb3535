package com.melletra.keywe;

import android.view.View;

/**
 * Receives a tap on an attached file, with its path, its MIME type and whether it is only viewed.
 */
public interface Attachment {
	public void onFileClick(View v, String file, String type,
			boolean viewOnly);
}
