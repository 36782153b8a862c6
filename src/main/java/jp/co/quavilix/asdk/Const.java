/*
 * Shared integer codes: the alarm broadcast types that XeenBroadcastReceiver switches on, and the
 * request code for purchase activity results.
 */
package jp.co.quavilix.asdk;

public class Const
{
	public final static int BCAST_TYPE_LOCAL_NOTIFICATION	= 0;
	public final static int BCAST_TYPE_TEST					= 9999;

	public final static int ACTIVITY_RESULT_REQUEST_CODE_PURCHASE	= 1999;
	
}
