package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the cocos2d-x plug-in framework's PluginWrapper: runs plug-in work on Android's
 * main thread.
 */
public class PluginWrapper {

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
