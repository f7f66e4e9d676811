/*
 * Stand-in for the Play services ConnectionResult, for running under Robolectric here: only the
 * SUCCESS code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
