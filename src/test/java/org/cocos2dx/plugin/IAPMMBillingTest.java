/*
 * Checks IAPMMBilling by calling it as the game would, then reading back the Log lines written
 * under three tags: "IAPWrapper" for pay results, "Purchase" for orders and "IAPMMBilling" for its
 * debug log. load builds the plug-in and idles the main looper so that its posted setup runs. pay
 * wraps a payCode in the Hashtable the plug-in reads, and result rebuilds the exact line
 * IAPWrapper logs. Every step that posts work must be followed by idle, or its lines are not yet
 * logged when they are asserted.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import mm.purchasesdk.Purchase;

/**
 * Drives the plug-in as the game does: InterfaceIAP calls, the main looper idled, results read
 * from what IAPWrapper and Purchase log.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPMMBillingTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private IAPMMBilling load() {
		IAPMMBilling plugin = new IAPMMBilling(context);
		idle();
		return plugin;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the messages for one tag only, in the order they were logged.
	 */
	private static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	private static void pay(IAPMMBilling plugin, String payCode) {
		Hashtable<String, String> product = new Hashtable<String, String>();
		// A null payCode leaves the key out entirely, which is a different input from an empty
		// string, though both are expected to give "product id error".
		if (payCode != null) {
			product.put("payCode", payCode);
		}
		plugin.payForProduct(product);
		idle();
	}

	/**
	 * Follows the stub IAPWrapper's format, in which the class name comes from the plug-in object;
	 * for example, result(1, "Pay failed") gives "org.cocos2dx.plugin.IAPMMBilling ret = 1 msg =
	 * Pay failed".
	 */
	private static String result(int ret, String msg) {
		return IAPMMBilling.class.getName() + " ret = " + ret + " msg = " + msg;
	}

	@Test
	public void loadTakesTheSdkOnTheMainThread() {
		IAPMMBilling plugin = new IAPMMBilling(context);
		// Before idle the posted load has not run, and getSDKVersion throws; after idle it returns
		// the stub's version.
		assertThrows(NullPointerException.class, plugin::getSDKVersion);
		idle();
		assertEquals(Purchase.getInstance().getSDKVersion(context), plugin.getSDKVersion());
	}

	@Test
	public void configDeveloperInfoStartsTheSdkAndLogsItsResult() {
		IAPMMBilling plugin = load();
		plugin.setDebugMode(true);
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		idle();
		// The stub's init gives INIT_OK only when both the app id and the key are non-empty, so
		// this expects the plug-in to supply them even though the table is empty.
		assertTrue(logs("IAPMMBilling").contains("mOnPurchaseListener onInitFinish Init Result:" + Purchase.getReason(Purchase.INIT_OK)));
	}

	@Test
	public void payForProductOrdersTheMappedCodeAndReportsUnpaid() {
		IAPMMBilling plugin = load();
		pay(plugin, "3");
		pay(plugin, "99");
		// "3" is ordered as 30000914958602, and the unlisted numeric "99" falls back to
		// PAY_TYPE_DIAMOND1, each with count 1.
		assertEquals(List.of("order payCode = 30000914958602 count = 1", "order payCode = " + IAPMMBilling.PAY_TYPE_DIAMOND1 + " count = 1"), logs("Purchase"));
		// The stub answers every order with NOT_PAID, which the plug-in reports as ret 1 with the
		// reason and the code.
		String unpaid = result(1, "PayResult:" + Purchase.getReason(Purchase.NOT_PAID) + " ,code = " + Purchase.NOT_PAID);
		assertEquals(List.of(unpaid, unpaid), logs("IAPWrapper"));
	}

	@Test
	public void payForProductRejectsAMissingEmptyOrNonNumericPayCode() {
		IAPMMBilling plugin = load();
		pay(plugin, null);
		pay(plugin, "");
		pay(plugin, "abc");
		// A missing or empty payCode gives "product id error" and a non-numeric one gives "Pay
		// failed"; none of the three reaches Purchase.order.
		assertEquals(List.of(result(1, "product id error"), result(1, "product id error"), result(1, "Pay failed")), logs("IAPWrapper"));
		assertTrue(logs("Purchase").isEmpty());
	}

	@Test
	public void paidCodesReachTheHostWithTheirFields() {
		IAPMMBilling plugin = load();
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("LeftDay", " ");
		fields.put("OrderId", "order-7");
		fields.put("Paycode", IAPMMBilling.PAY_TYPE_DIAMOND2);
		fields.put("TradeID", "trade-9");
		fields.put("OrderType", "1");
		// Calls the listener directly, without the SDK. Code 102 with fields and code 1001 with
		// null are both expected as ret 0, and with null only the code is reported. LeftDay does
		// not appear in the message.
		plugin.mOnPurchaseListener.onBillingFinish(102, fields);
		plugin.mOnPurchaseListener.onBillingFinish(1001, null);
		assertEquals(List.of(
				result(0, "PayResult: code = 102,OrderID : order-7,Paycode:" + IAPMMBilling.PAY_TYPE_DIAMOND2 + ",tradeID:trade-9,ORDERTYPE:1"),
				result(0, "PayResult: code = 1001")), logs("IAPWrapper"));
	}

	@Test
	public void debugModeGatesThePluginsLog() {
		IAPMMBilling plugin = load();
		plugin.setDebugMode(false);
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		idle();
		pay(plugin, "abc");
		// With debug off, neither the init result nor the failed pay writes under "IAPMMBilling".
		assertTrue(logs("IAPMMBilling").isEmpty());
		plugin.setDebugMode(true);
		pay(plugin, "abc");
		assertTrue(logs("IAPMMBilling").contains("IAPMMBilling payResult : 1 msg : Pay failed"));
	}

	@Test
	public void versions() {
		IAPMMBilling plugin = load();
		assertEquals(Purchase.getInstance().getSDKVersion(context), plugin.getSDKVersion());
		assertEquals("0.1", plugin.getPluginVersion());
	}

	@Test
	public void showHintToastsTheText() {
		load().showHint("Hello");
		idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets the subscriber id and the phone-state permission before load. It puts the static
	 * mCarrietType back to -1 so that every case starts from the same state.
	 */
	private int carrier(String imsi, boolean readable) {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSubscriberId(imsi);
		phone.setReadPhoneStatePermission(readable);
		IAPMMBilling.mCarrietType = -1;
		return load().getCarrietType();
	}

	@Test
	public void carrierTypeFromTheImsi() {
		// 46007 gives CM, 46006 gives CU and 46011 gives CT. A non-460 id, the nine-digit id, a
		// null id or a missing permission all give UNKNOWN.
		assertEquals(IAPMMBilling.CARRIET_TYPE_CM, carrier("460071234567890", true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_CU, carrier("460061234567890", true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_CT, carrier("460111234567890", true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_UNKNOWN, carrier("310001234567890", true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_UNKNOWN, carrier("460001234", true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_UNKNOWN, carrier(null, true));
		assertEquals(IAPMMBilling.CARRIET_TYPE_UNKNOWN, carrier("460001234567890", false));
	}
}
