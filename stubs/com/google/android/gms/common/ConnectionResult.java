// Stand-in for Google Play services' ConnectionResult (Play services is a host not served here):
// just the result codes that the plug-in and the stand-in GooglePlayServicesUtil use.
package com.google.android.gms.common;

/**
 * Holds only two codes; the public class defines many more.
 */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
