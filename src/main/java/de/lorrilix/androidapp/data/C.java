/*
 * Log tag that Parser passes to Log.e when parsing fails.
 */
package de.lorrilix.androidapp.data;

public class C {
	public static final String TAG = "MUTTI";
}
