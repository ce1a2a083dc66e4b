/*
 * Static wrapper that forwards game and usage statistics to two SDK classes: BDGameSDK for
 * accounts, recharges, items and tasks, and StatSDKService for channel, pages and events. All
 * state is the shared APP_KEY and the context in CTX, which most calls also pass. init sets the
 * channel and switches the game SDK on, so it belongs before the other calls. Wrappers that take
 * numbers as strings parse them first; if any parse fails, they log the exception and skip the SDK
 * call.
 */
package cn.ss911.android;

import android.content.Context;
import android.util.Log;

import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.mtjstatsdk.game.BDGameSDK;

public class BaiduStat {

	public static final String APP_KEY = "YOUR_BAIDU_APP_KEY";
	
	/**
	 * CTX is read once, when the class is initialised, so MainActivity.mSelf has to be set before
	 * any member of this class is first touched; otherwise every SDK call gets the value it held
	 * at that moment.
	 */
	static final Context CTX = MainActivity.mSelf;
	
	/**
	 * The game SDK is switched on and initialised before the channel is set, and debug output is
	 * then turned off for this key.
	 */
	public static void init(String channelId) {
		BDGameSDK.setOn(CTX, 1, APP_KEY);
		BDGameSDK.initGame(CTX, APP_KEY);
		StatSDKService.setAppChannel(CTX, channelId, true, APP_KEY);
		StatSDKService.setDebugOn(false, APP_KEY);
	}

	public static void setAppVersionName(String appVersion) {
		StatSDKService.setAppVersionName(appVersion, APP_KEY);
	}

	/**
	 * The delay is passed through unchanged in seconds; no range is checked here.
	 */
	public static void setLogSenderDelayed(int seconds) {
		StatSDKService.setLogSenderDelayed(seconds, APP_KEY);
	}
	// //////////////////////// 以下为帐号记录设置接口 ///////////////////////////////////

	public static void setAccountID(String accountID) {
		// Account fields are sent one at a time, and each call stands alone without any batching.
		BDGameSDK.setAccount(CTX, accountID, APP_KEY);
	}

	public static void setAccountName(String accountName) {
		BDGameSDK.setAccountName(CTX, accountName, APP_KEY);
	}

	public static void setAccountType(int type) {
		BDGameSDK.setAccountType(CTX, type, APP_KEY);
	}

	public static void setLevel(int userLevel) {
		BDGameSDK.setLevel(CTX, userLevel, APP_KEY);
	}

	public static void setGender(int gender) {
		BDGameSDK.setGender(CTX, gender, APP_KEY);
	}

	public static void setAge(int age) {
		BDGameSDK.setAge(CTX, age, APP_KEY);
	}

	public static void setServer(String server) {
		BDGameSDK.setServer(CTX, server, APP_KEY);
	}

	// ///////////////////// 以下为虚拟币接口 ////////////////////////////////////

	public static void onRecharegeRequest(String orderid, String iapId,
			String amountStr, String virtualAmountStr, String paymentTypeStr) {
		// The amount is parsed as a double (for example "6.00" gives 6.0), and the virtual amount
		// and payment type are parsed as ints. If any of the three strings fails to parse, nothing
		// is recorded.
		try{
			double amount = Double.parseDouble(amountStr);
			int virtualAmount = Integer.parseInt(virtualAmountStr);
			int paymentType = Integer.parseInt(paymentTypeStr);
			BDGameSDK.onRechargeRequest(orderid, iapId, amount, virtualAmount,
					paymentType, APP_KEY);
			// This log line is reached only after all three values parsed and the SDK call
			// returned.
			Log.d("--","###################onRecharegeRequest orderid:" + orderid);
		}catch (Exception e) {
			Log.d("--","",e);
		}
	}

	public static void onRechargeSuccess(String orderid) {
		Log.d("--","###################onRechargeSuccess orderid:" + orderid);
		BDGameSDK.onRechargeSuccess(orderid, APP_KEY);
	}
	
	public static void onPurchase(String item, String itemCount, String itemAmount) {
		try{
			// Count and amount must be whole-number strings, so "1.5" throws and the purchase is
			// dropped after logging.
			int count = Integer.parseInt(itemCount);
			int amount = Integer.parseInt(itemAmount);
			BDGameSDK.onPurchase(item, count, amount, APP_KEY);
		}catch (Exception e) {
			Log.d("--","",e);
		}
	}

	public static void onUse(String item, String itemCount) {
		try{
			int count = Integer.parseInt(itemCount);
			BDGameSDK.onUse(item, count, APP_KEY);
		}catch (Exception e) {
			Log.d("--","",e);
		}
	}
	// /////////////////////////// 以下为关卡/任务接口 ///////////////////////////////////

	public static void onTaskStart(String taskId) {
		BDGameSDK.onTaskStart(taskId, APP_KEY);
	}

	public static void onTaskFinished(String taskId) {
		BDGameSDK.onTaskFinished(taskId, APP_KEY);
	}

	public static void onTaskFailed(String taskID, String cause) {
		BDGameSDK.onTaskFailed(taskID, cause, APP_KEY);
	}
	// ///////////////////////////// 以下为用户行为分析接口
	// ////////////////////////////////
	public static void onPageStart(String pageName) {
		StatSDKService.onPageStart(CTX, pageName, APP_KEY);
	}

	public static void onPageEnd(String pageName) {
		StatSDKService.onPageEnd(CTX, pageName, APP_KEY);
	}

	public static void onEvent(String id, String item) {
		StatSDKService.onEvent(CTX, id, item, APP_KEY);
	}

	public static void onEvent(String id, String item, String acc) {
		try{
			// The accumulation value must parse as an int; otherwise the event is not sent.
			int ac = Integer.parseInt(acc);
			StatSDKService.onEvent(CTX, id, item, ac, APP_KEY);
		}catch (Exception e) {
			Log.d("--","",e);
		}
		
	}

	public static void onEventStart(String id, String item) {
		StatSDKService.onEventStart(CTX, id, item, APP_KEY);
	}

	public static void onEventEnd(String id, String item) {
		StatSDKService.onEventEnd(CTX, id, item, APP_KEY);
	}

	public static void onEventDuration(String id, String item, String duration) {
		try {
			// The duration string is parsed as an int, for example "3000" gives 3000, and is
			// passed to the SDK unchanged.
			int du = Integer.parseInt(duration);
			StatSDKService.onEventDuration(CTX, id, item, du, APP_KEY);
		} catch (Exception e) {
			Log.d("--","",e);
		}
	}
	
	/**
	 * Unlike the other calls, this passes no app key and only reads the context.
	 */
	public static String getCuid() {
		return StatSDKService.getCuid(CTX);
	}
}
