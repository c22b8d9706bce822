/*
 * Connects a game's purchase requests to the Purchase SDK and reports each outcome back through
 * IAPWrapper. The constructor fetches the Purchase instance on the main thread.
 * configDeveloperInfo then sets the app credentials and registers mOnPurchaseListener, and
 * payForProduct turns a numeric payCode into a pay-code string and places the order.
 * onBillingFinish builds a message and hands it to payResult, which reports against the static
 * mMmBilling. Calls must run in that order, because the SDK work is posted through
 * PluginWrapper.runOnMainThread and mPurchase is set only once the posted task runs. A separate
 * path reads the SIM subscriber ID to classify the carrier.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Hashtable;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPMMBilling implements InterfaceIAP{

	private static final String LOG_TAG = "IAPMMBilling";
	private static final String APPID = "YOUR_MM_APP_ID";
	private static final String APPKEY = "YOUR_MM_APP_KEY";
	private Context mContext = null;
	/**
	 * Set by every constructor call, so the static payResult always reports against the most
	 * recently constructed plugin.
	 */
	private static IAPMMBilling mMmBilling = null;
	/**
	 * Static and shared by all instances; while false, LogD and LogE print nothing.
	 */
	private static boolean mbDebug = false;
	/**
	 * Static; payForProduct stores the request here and its posted task reads the field when it
	 * runs, not the argument it was given.
	 */
	private static Hashtable<String, String>  curProductInfo = null;

	
	private Purchase mPurchase = null;
	
	/**
	 * payCode strings are parsed to these indices, and addPayment maps each index to the PAY_TYPE
	 * constant of the same suffix.
	 */
	public static final int PAY_INDEX_DIAMOND1 = 1;
	public static final int PAY_INDEX_DIAMOND2 = 2;
	public static final int PAY_INDEX_DIAMOND3 = 3;
	public static final int PAY_INDEX_DIAMOND4 = 4;
	public static final int PAY_INDEX_DIAMOND5 = 5;
	public static final int PAY_INDEX_FISH_LIBAO = 6;
	public static final int PAY_INDEX_EXIT_LIBAO = 7;
	public static final int PAY_INDEX_FISH_LIBAO2 = 8;
	public static final int PAY_INDEX_FISH_LIBAO3 = 9;
	public static final int PAY_INDEX_DENGLU_LIBAO = 10;
	public static final int PAY_INDEX_FIRST_LIBAO = 11;
	public static final int PAY_INDEX_MAINMENU_LIBAO = 12;
	public static final int PAY_INDEX_MIDWAY_LIBAO = 13;
	
	/**
	 * Passed to Purchase.order as the pay code; several indices share one string, for example
	 * indices 6, 8 and 9 all order the same value.
	 */
	public static final String PAY_TYPE_DIAMOND1 = "30000914958605";
	public static final String PAY_TYPE_DIAMOND2 = "30000914958601";
	public static final String PAY_TYPE_DIAMOND3 = "30000914958602";
	public static final String PAY_TYPE_DIAMOND4 = "30000914958603";
	public static final String PAY_TYPE_DIAMOND5 = "30000914958604";
	public static final String PAY_TYPE_FISH_LIBAO = "30000914958607";
	public static final String PAY_TYPE_EXIT_LIBAO = "30000914958608";
	public static final String PAY_TYPE_FISH_LIBAO2 = "30000914958607";
	public static final String PAY_TYPE_FISH_LIBAO3 = "30000914958607";
	public static final String PAY_TYPE_DENGLU_LIBAO = "30000914958606";
	public static final String PAY_TYPE_FIRST_LIBAO = "30000914958606";
	public static final String PAY_TYPE_MIDWAY_LIBAO = "30000914958608";
	public static final String PAY_TYPE_MAINMENU_LIBAO = "30000914958606";
	
	/**
	 * Null until getSubscriberId runs; after that it is never null, because a missing ID or an
	 * exception leaves it as an empty string.
	 */
	public String mSubscriberId = null;
	

	//get the carriet type
	public static int mCarrietType;
	public static int CARRIET_TYPE_UNKNOWN = 0;
	public static int CARRIET_TYPE_CM = 1;
	public static int CARRIET_TYPE_CU = 2;
	public static int CARRIET_TYPE_CT = 3;
	
	IAPMMBilling(Context context){
		mContext = context;
		mMmBilling = this; 
		
		// Always true on a new object; the lookup is only posted, so mPurchase stays null until
		// the main thread runs it.
		if (mPurchase == null) {
			PluginWrapper.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mPurchase = Purchase.getInstance();
					} catch (Exception e) {
						LogE("IAPMMBilling init is wrong!e = "+e.getLocalizedMessage());
					}										
				}
			});
		}
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("IAPMMBilling configDeveloperInfo "+cpInfo.toString());
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Uses the constant APPID and APPKEY; cpInfo is only logged, so nothing from
					// it is passed to the SDK.
					mPurchase.setAppInfo(APPID, APPKEY, 1);
					mPurchase.init(mContext, mOnPurchaseListener);
				}catch (Exception e) {
						LogE("Developer info is wrong!e = "+e.getLocalizedMessage());
					}
 
			}
		});
	}

	@Override
	public void payForProduct(Hashtable<String, String> cpInfo) {
		curProductInfo = cpInfo;
		
		PluginWrapper.runOnMainThread(new Runnable() {
        	@Override
        	public void run() {
        		addPayment(curProductInfo);
        	}
        }); 
	}

	protected void addPayment(Hashtable<String, String> cpInfo) {
		try
		{			
			LogD("IAPMMBilling addPayment "+cpInfo.toString());
			curProductInfo = cpInfo;
			
			// Expects a decimal index, for example "3", which the switch below maps to
			// PAY_TYPE_DIAMOND3; a non-numeric value throws NumberFormatException, caught below as
			// "Pay failed".
			String id = curProductInfo.get("payCode");

			if(id != null && id.length() != 0)
			{			
				int payIndex = Integer.valueOf(id);
				
				// Fallback for indices no case matches, for example "0" or "14", which therefore
				// order PAY_TYPE_DIAMOND1.
				String payId = PAY_TYPE_DIAMOND1; 
				
				switch (payIndex) {
					case PAY_INDEX_DIAMOND1:
						payId = PAY_TYPE_DIAMOND1;
						break;
						
					case PAY_INDEX_DIAMOND2:
						payId = PAY_TYPE_DIAMOND2;
						break;
						
					case PAY_INDEX_DIAMOND3:
						payId = PAY_TYPE_DIAMOND3;
						break;
						
					case PAY_INDEX_DIAMOND4:
						payId = PAY_TYPE_DIAMOND4;
						break;
						
					case PAY_INDEX_DIAMOND5:
						payId = PAY_TYPE_DIAMOND5;			
						break;
						
					case PAY_INDEX_FISH_LIBAO:

						payId = PAY_TYPE_FISH_LIBAO	;
						break;
					
					case PAY_INDEX_EXIT_LIBAO:
						payId = PAY_TYPE_EXIT_LIBAO;
						break;
					
					case PAY_INDEX_FISH_LIBAO2:
						payId = PAY_TYPE_FISH_LIBAO2;
						break;
						
					case PAY_INDEX_FISH_LIBAO3:
						payId = PAY_TYPE_FISH_LIBAO3;
						break;
					case PAY_INDEX_DENGLU_LIBAO:
						payId = PAY_TYPE_DENGLU_LIBAO;
						break;
					case PAY_INDEX_FIRST_LIBAO:
						payId = PAY_TYPE_FIRST_LIBAO;
						break;
					case PAY_INDEX_MIDWAY_LIBAO:
						payId = PAY_TYPE_MIDWAY_LIBAO;
						break;
					case PAY_INDEX_MAINMENU_LIBAO:
						payId = PAY_TYPE_MAINMENU_LIBAO;
						break;
				}
				
				//购买
				mPurchase.order(mContext, payId, 1, mOnPurchaseListener);
			}
			else
			{
				// A missing or empty payCode is reported as failure 1 without calling the SDK.
				payResult(1, "product id error");
			}
		}
		catch (Exception e) {
			LogE("Error during payment e"+e.getLocalizedMessage());

			payResult(1, "Pay failed");
		}
	}
	 /**
	  * Only onInitFinish and onBillingFinish do any work; the other callbacks are empty.
	  */
	 protected OnPurchaseListener mOnPurchaseListener = new OnPurchaseListener() {
		    
		 	//退订的回调
		    @Override
		    public void onUnsubscribeFinish(int code) {
		    }
		    //查询的回调
		    @Override
		    public void onQueryFinish(int code, HashMap arg1) {}
			//初始化的回调
		    @Override
		    public void onInitFinish(int code) {
				String result = "Init Result:" + Purchase.getReason(code);
				LogD("mOnPurchaseListener onInitFinish "+result);
			}
			//购买的回调
			@Override
			public void onBillingFinish(int code,HashMap arg1) {
				// On success, each non-blank field is appended in a fixed order; with only OrderId
				// "A1" present, the message is "PayResult: code = 102,OrderID : A1".
				String result = "PayResult: code = " + code;
				
				//付费成功
				if(code == 102 || code == 104 || code == 1001){
					
					if (arg1 != null) {
						String leftday = (String) arg1.get("LeftDay");
						if(leftday!=null && leftday.trim().length()!=0){
							   result+=",Remain Time: "+leftday ;
						}
						String orderID = (String) arg1.get("OrderId");
						if(orderID!=null && orderID.trim().length()!=0){
							   result+=",OrderID : "+orderID ;
						}
						String paycode = (String) arg1.get("Paycode");
						if(paycode!=null && paycode.trim().length()!=0){
							   result+=",Paycode:"+paycode ;
						}
						
						String tradeID = (String) arg1.get("TradeID");
						if(tradeID!=null && tradeID.trim().length()!=0){
							   result+=",tradeID:"+tradeID ;
						}
						
						String ordertype = (String) arg1.get("OrderType");
						if(ordertype!=null && ordertype.trim().length()!=0){
							   result+=",ORDERTYPE:"+ordertype ;
						}
					}
					
					payResult(0, result);
				}else{//付费不成功
					// On failure the message is rebuilt from scratch, so nothing from arg1 is
					// included.
					result = "PayResult:" + Purchase.getReason(code) + " ,code = " + code;
					payResult(1, result);
				}
				
				LogD(result);
			}
			@Override
			public void onAfterApply() {
				
			}
			@Override
			public void onAfterDownload() {
				
			}
			@Override
			public void onBeforeApply() {
			}
			@Override
			public void onBeforeDownload() {
			}
	 };

	/**
	 * Static so the listener and addPayment can both call it; this class passes 0 for success and
	 * 1 for failure.
	 */
	private static void payResult(int ret, String msg) {
		IAPWrapper.onPayResult(mMmBilling, ret, msg);
		LogD("IAPMMBilling payResult : " + ret + " msg : " + msg);
	}

	@Override
	public void setDebugMode(boolean debug) {
		mbDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		// Needs the constructor's posted lookup to have run already; before that, mPurchase is
		// null.
		return mPurchase.getSDKVersion(mContext);
	}

	@Override
	public String getPluginVersion() {
		return "0.1";
	}
	/**
	 * Static so the static payResult can log; LogE below is an instance method.
	 */
	protected static void LogD(String msg) {
        if (mbDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    protected void LogE(String msg) {
        if (mbDebug) {
            Log.e(LOG_TAG, msg);
        }
    }
    public void showHint(String hint){
    	LogD("showHint invoked! event : ");
        try {
        	// The try covers only posting the task; the Toast is shown later on the main thread,
        	// outside this handler.
        	PluginWrapper.runOnMainThread(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(mContext, hint, Toast.LENGTH_SHORT).show();
        		}
        	});            
        	} catch (Exception e) {
        		LogE("Exception in initializeAppUsGameNameSpCp e = "+e.getLocalizedMessage());
        	}
    }
    
    /**
     * 获取imsi  国际移动用户识别号
     */
    public void getSubscriberId(){
    	try {
    		TelephonyManager tm = (TelephonyManager) mContext
    				.getApplicationContext().getSystemService(
    						Context.TELEPHONY_SERVICE);
    		// A null result is turned into an empty string below; getCarrietType, called next,
    		// then sees a non-null ID and does not call back into this method.
    		mSubscriberId = tm.getSubscriberId();
    		Log.i("IAPMMPay", "getSubscriberId mSubscriberId = " + mSubscriberId);
    		if (mSubscriberId == null) {
    			mSubscriberId = "";
    		}
    		getCarrietType();

    	} catch (Exception e) {
    		mSubscriberId = "";
    		Log.e("IAPMMPay", "getSubscriberId Exception e = "
    				+ e.getLocalizedMessage());
    		// Any failure while reading the ID also resets the carrier type to unknown.
    		mCarrietType = CARRIET_TYPE_UNKNOWN;
    	}
    }
    
    
    public int getCarrietType(){

    	// Fills in the ID on first use; after this call it is non-null, either the real ID or an
    	// empty string.
    	if(mSubscriberId == null){
    		getSubscriberId();
    	}
    	
    	if(mSubscriberId.length() == 0){
    		mCarrietType = CARRIET_TYPE_UNKNOWN;
    		return mCarrietType;
    	}

    	if ((mSubscriberId == null) || (mSubscriberId.length() < 10)) {
    		mCarrietType = CARRIET_TYPE_UNKNOWN;
    		return mCarrietType;
    	}

    	// The first three digits are compared with "460" and the next two choose the carrier; for
    	// "460011234567890", mcc is "460" and mnc is "01", which parses to 1 and gives
    	// CARRIET_TYPE_CU.
    	String mcc = mSubscriberId.substring(0, 3);
    	String mnc = mSubscriberId.substring(3, 5);

    	// 中国联通设备的IMSI前缀为46001 中国电信设备的IMSI前缀为46003 中国移动设备的IMSI前缀为46000
    	if (!mcc.equals("460")) {
    		mCarrietType = CARRIET_TYPE_UNKNOWN;
    		return mCarrietType;
    	}

    	// 获取手机服务商信息
    	try {
    		int nMNC = Integer.parseInt(mnc);
    		// An mnc with no matching case, such as "04", leaves mCarrietType at whatever value it
    		// already had.
    		switch (nMNC) {
    		case 0:
    		case 2:// 中国移动
    		case 7:// 中国移动
    			mCarrietType = CARRIET_TYPE_CM;	
    			break;
    		case 1:// 中国联通
    		case 6:// 中国联通
    			mCarrietType = CARRIET_TYPE_CU;
    			break;
    		case 3:// 中国电信
    		case 5:// 中国电信
    		case 11:// 中国电信
    			mCarrietType = CARRIET_TYPE_CT;
    			break;
    		default:
    			break;
    		}
    	} catch (Exception e) {
    		// Reached when the two mnc characters are not digits, for example "0A".
    		mCarrietType = CARRIET_TYPE_UNKNOWN;
    	}

    	return mCarrietType;
    }
	
}
