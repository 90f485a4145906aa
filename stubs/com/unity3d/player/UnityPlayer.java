// Stand-in for the Unity engine, which is not rebuilt here: a message meant for a game script is
// logged under the tag "Unity" as "gameObject.methodName: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
