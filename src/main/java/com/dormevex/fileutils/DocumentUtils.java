/*
 * Reads one column of the first row a content resolver returns for a URI, as a String (null when
 * absent) or a long, and closes the cursor on every path.
 */
package com.dormevex.fileutils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads one column of the first row of a content URI. A missing row, a null value or any
 * error gives the default.
 */
public class DocumentUtils {
	public static String queryForString(Context context, Uri uri, String column) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			// The finally block runs after the return value is read from the cursor, so closing it
			// here never loses the result.
			closeQuietly(c);
		}
	}

	public static long queryForLong(Context context, Uri uri, String column, long defaultValue) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		} finally {
			closeQuietly(c);
		}
	}

	public static int queryForInt(Context context, Uri uri, String column, int defaultValue) {
		// Narrowing keeps the low 32 bits: a stored 4294967297 comes back as 1.
		return (int) queryForLong(context, uri, column, defaultValue);
	}

	public static void closeQuietly(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
