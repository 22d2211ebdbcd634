/*
 * Writes exceptions and errors to the error log under one tag; String.valueOf turns a null message
 * into "null".
 */
package lib.core.helper;

import android.util.Log;

public class ExceptionLogger {
	public static final String TAG = "ExceptionLogger";

	public static void logException(Exception ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
