// Stand-in for Unity's UnityPlayer (Unity is the host and is not served): just the two members
// that MAdServe looks up by reflection.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Prints one line per message: the object, the method and the parameter. */
	public static void UnitySendMessage(String gameObject, String methodName, String parameter) {
		// Unity instead calls that method on that GameObject.
		System.out.println("UnitySendMessage: " + gameObject + "." + methodName + "(\"" + parameter
				+ "\")");
	}
}
