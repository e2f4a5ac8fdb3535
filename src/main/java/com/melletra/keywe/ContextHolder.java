/*
 * Keeps a static application context set by setAppContext and returned by getAppContext; it is
 * null until set.
 */
package com.melletra.keywe;

import android.content.Context;

public class ContextHolder {
	private static Context applicationContext = null;

	public static void setAppContext(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return applicationContext;
	}
}
