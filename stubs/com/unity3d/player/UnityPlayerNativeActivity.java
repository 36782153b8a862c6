// Stand-in for the Unity engine's player activity (the engine is the host and is not rebuilt):
// a plain Activity that, as the engine does, makes itself UnityPlayer.currentActivity on create.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		// Unlike Unity's activity, this one creates no player view.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
