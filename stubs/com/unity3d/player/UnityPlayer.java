// Stand-in for the Unity engine's player: the game's activity, and each message printed as Unity hands it on.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Prints the message instead of delivering it to the named GameObject as Unity does.
		System.out.println(gameObject + "." + method + ": " + message);
	}
}
