/*
 * Keeps one shared instance; init reports INIT_OK only when a non-empty app id and key were set,
 * and order only logs, then answers NOT_PAID with a null map.
 */
package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MM purchase SDK: it bills nothing. init starts it once the app info is set;
 * every order is answered as not paid.
 */
public class Purchase {

	private static final String LOG_TAG = "Purchase";
	private static final String VERSION = "stand-in 1.0";

	public static final int INIT_OK = 100;
	public static final int INIT_NO_APP_INFO = 101;
	public static final int NOT_PAID = 401;

	private static Purchase mInstance = null;
	private String mAppId = null;
	private String mAppKey = null;

	public static synchronized Purchase getInstance() {
		if (mInstance == null) {
			mInstance = new Purchase();
		}
		return mInstance;
	}

	public void setAppInfo(String appId, String appKey, int type) {
		mAppId = appId;
		mAppKey = appKey;
	}

	public void init(Context context, OnPurchaseListener listener) {
		boolean hasInfo = mAppId != null && mAppId.length() != 0 && mAppKey != null && mAppKey.length() != 0;
		listener.onInitFinish(hasInfo ? INIT_OK : INIT_NO_APP_INFO);
	}

	public void order(Context context, String payCode, int count, OnPurchaseListener listener) {
		Log.d(LOG_TAG, "order payCode = " + payCode + " count = " + count);
		listener.onBillingFinish(NOT_PAID, null);
	}

	public static String getReason(int code) {
		switch (code) {
			case INIT_OK:
				return "init ok";
			case INIT_NO_APP_INFO:
				return "app id or key missing";
			case NOT_PAID:
				return "not paid: the stand-in bills nothing";
			default:
				return "unknown code";
		}
	}

	public String getSDKVersion(Context context) {
		return VERSION;
	}
}
