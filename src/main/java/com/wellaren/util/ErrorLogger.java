package com.wellaren.util;

import android.util.Log;

public final class ErrorLogger {
	private ErrorLogger() {
	}

	/** Writes the exception to the Android log. */
	public static void log(Throwable ex) {
		Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
	}
}
