/*
 * Replays MAdServe calls given as text inside Robolectric, the way the Unity host would make them.
 * run sets the host activity and splits the calls property. For each call it picks a public method
 * with find, turns the text arguments into that method's parameter types with convert, invokes it,
 * and drains the main looper.
 */
package com.ixvidor.madserve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity host's part under Robolectric: sets UnityPlayer.currentActivity, then makes the
 * calls given in -Dcalls="name arg ...; name arg ..." on MAdServe.instance(), as Unity does.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		MAdServe plugin = MAdServe.instance();
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			// A blank entry, such as the one after a trailing semicolon, splits to a single empty
			// word and is skipped.
			if (words[0].isEmpty()) {
				continue;
			}
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			Method method = find(words[0], args.length);
			Object result = method.invoke(plugin, convert(method.getParameterTypes(), args));
			if (method.getReturnType() != void.class) {
				System.out.println(words[0] + ": " + result);
			}
			// Runs the UI work this call posted before the next call starts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Matches on name and parameter count only and returns the first match.
	 */
	private static Method find(String name, int argumentCount) {
		for (Method method : MAdServe.class.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
				return method;
			}
		}
		throw new IllegalArgumentException("MAdServe has no " + name + " with " + argumentCount
				+ " arguments");
	}

	private static Object[] convert(Class<?>[] types, String[] args) {
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			if (types[i] == int.class) {
				values[i] = Integer.parseInt(args[i]);
			} else if (types[i] == boolean.class) {
				values[i] = Boolean.parseBoolean(args[i]);
			} else {
				values[i] = args[i];
			}
		}
		return values;
	}
}
