package org.cocos2dx.plugin;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x plug-in framework's IAPWrapper: where the game would receive a pay
 * result, this logs it under the tag "IAPWrapper".
 */
public class IAPWrapper {

	private static final String LOG_TAG = "IAPWrapper";

	public static void onPayResult(InterfaceIAP obj, int ret, String msg) {
		Log.d(LOG_TAG, obj.getClass().getName() + " ret = " + ret + " msg = " + msg);
	}
}
