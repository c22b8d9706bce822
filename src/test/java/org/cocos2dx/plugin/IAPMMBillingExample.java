/*
 * Runs IAPMMBilling once against the stubs under Robolectric and prints what it reports, taking
 * its inputs from system properties. It may set the shadow TelephonyManager's subscriber id, then
 * builds the plug-in, sets debug mode, configures it with an empty table, pays once per payCodes
 * item and shows the hint. The main looper is idled after each step, because the plug-in's work is
 * posted to it and would not run otherwise.
 */
package org.cocos2dx.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the game's part and no more. Input as system properties: imsi, debug,
 * payCodes (comma-separated, an empty item sends an empty payCode) and hint.
 * mvn -B test -Dtest=IAPMMBillingExample -Dimsi=460021234567890 -Ddebug=true -DpayCodes=3,12,abc, -Dhint=Hello
 */
@RunWith(RobolectricTestRunner.class)
public class IAPMMBillingExample {

	@Test
	public void run() {
		// Sends every Log line to the console, including the order and pay-result lines that the
		// stubs write.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		String imsi = System.getProperty("imsi");
		if (imsi != null) {
			shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		}

		IAPMMBilling plugin = new IAPMMBilling(context);
		idle();
		plugin.setDebugMode(Boolean.parseBoolean(System.getProperty("debug", "false")));
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		idle();
		// The limit of -1 keeps trailing empty items, so "3,12,abc," pays four times, the last
		// time with an empty payCode; with no property set, "" still gives one empty item.
		for (String payCode : System.getProperty("payCodes", "").split(",", -1)) {
			Hashtable<String, String> product = new Hashtable<String, String>();
			product.put("payCode", payCode);
			plugin.payForProduct(product);
			idle();
		}
		plugin.showHint(System.getProperty("hint", ""));
		idle();

		System.out.println("SDK version: " + plugin.getSDKVersion());
		System.out.println("Plugin version: " + plugin.getPluginVersion());
		System.out.println("Carrier type: " + plugin.getCarrietType());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
