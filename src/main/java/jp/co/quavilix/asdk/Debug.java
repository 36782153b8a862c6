/*
 * Static logging wrapper over android.util.Log under the tag "XEEN". Every level checks one shared
 * switch, on by default, and EnableLog flips it for all later calls from any class.
 */
package jp.co.quavilix.asdk;

import android.util.Log;

public class Debug
{
	private static boolean	enable = true;
	private static String	TAG = "XEEN";
	
	public static void EnableLog( boolean enable )
	{
		Debug.enable = enable;
	}
	
	public static void LogVerbose( String message )
	{
		if (enable)
			Log.v( TAG, message );
	}
	
	public static void LogInfo( String message )
	{
		if (enable)
			Log.i( TAG, message );
	}
	
	public static void LogDebug( String message )
	{
		if (enable)
			Log.d( TAG, message );
	}
	
	public static void LogWarning( String message )
	{
		if (enable)
			Log.w( TAG, message );
	}
	
	public static void LogError( String message )
	{
		if (enable)
			Log.e( TAG, message );
	}
}
