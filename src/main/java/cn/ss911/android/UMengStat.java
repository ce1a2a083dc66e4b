/*
 * Sends game analytics calls to the UMGameAgent and MobclickAgent analytics agents. appInit2
 * stores the application context that the account and role events pass along, so it has to run
 * before them. Entry points take either a JSON string, which toDict turns into a string map, or a
 * ready string map. strVal and intVal then read fields from that map: missing text becomes "", and
 * missing or unparsable numbers become NONE. Each method forwards one call to an agent; event and
 * onKillProcess pass MainActivity.mSelf rather than the stored context.
 */
package cn.ss911.android;

import android.app.Application;
import android.content.Context;

import cn.belrelin.lib.HYAndroidUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UMengStat {
	  /** A promotion install (tuiguangId above zero): its account events say so. */
	  public static boolean isTuiguang = false;
	  /**
	   * Set only by appInit2 and null until then; accountEvent and role pass it to
	   * UMGameAgent.onEvent.
	   */
	  private static Context appCtx;

	  public static void appInit2(Application app) {
		  appCtx = app;
		  UMGameAgent.init(app);
	  }

	  /** A player not registered in the game itself signs in under the channel as provider. */
	  public static void onProfileSignIn(String userId, boolean selfRegistered) {
		  if (selfRegistered) {
			  UMGameAgent.onProfileSignIn(userId);
		  } else {
			  UMGameAgent.onProfileSignIn(HYAndroidUtils.getChannel(), userId);
		  }
	  }

	  /**
	   * Every account event carries the user id plus a "1" or "0" flag taken from isTuiguang at
	   * call time, so isTuiguang must be set before login or register is reported.
	   */
	  private static void accountEvent(String eventId, String userId) {
		  Map<String,String> map = new HashMap<String,String>();
		  map.put("userId", userId);
		  map.put("tuiguang", isTuiguang ? "1" : "0");
		  UMGameAgent.onEvent(appCtx, eventId, map);
	  }

	  public static void login(String userId) {
		  accountEvent("login", userId);
	  }

	  public static void register(String userId) {
		  accountEvent("register", userId);
	  }

	  /**
	   * Copies each top-level key with getString. Malformed JSON throws JSONException, which role
	   * and pay pass on to their own caller.
	   */
	  private static HashMap<String,String> toDict(String json) throws JSONException {
		  JSONObject jsonObject = new JSONObject(json);
		  HashMap<String,String> dict = new HashMap<String,String>();
		  for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
			  String key = keys.next();
			  dict.put(key, jsonObject.getString(key));
		  }
		  return dict;
	  }

	  /** The role's JSON fields go out as the "role" event's values. */
	  public static void role(String json) throws JSONException {
		  UMGameAgent.onEvent(appCtx, "role", toDict(json));
	  }

	  /** The order's JSON (cash, coin, source) as a real-money purchase. */
	  public static void pay(String json) throws JSONException {
		  pay(toDict(json));
	  }
	
	  private static String strVal(HashMap<String,String> dict, String key) {	  
		  String rt = dict.get(key);		
		  if (rt == null) rt = "";		  
		  return rt;
	  }


	  /**
	   * Sentinel that intVal returns for a missing key or a value Integer.parseInt rejects; bonus
	   * and event compare against it to tell an absent number from a real one.
	   */
	  private final static int NONE = -7211111;
	  /**
	   * A missing key is turned into NONE's text and parsed back to NONE. "12" gives 12, while
	   * "1.5" or "abc" print a stack trace and also give NONE.
	   */
	  private static int intVal(HashMap<String,String> dict, String key) {	  
		  String str = dict.get(key);
		  if (str == null) str = String.valueOf(NONE);
		  
		  int rt = NONE;
		  try {
			  rt = Integer.parseInt(str);
		  } catch (Exception e) {
			e.printStackTrace();
	  	  }
		  return rt;
	  }	  
	  
	  public static void setCrashReportEnabled(HashMap<String,String> dict)
	   {
	   }
	   
	  public static void   profileSignInWithPUID (HashMap<String,String> dict)
	   {
		   // With no provider key, or an empty one, the PUID signs in alone; otherwise provider
		   // and PUID sign in together.
		   String puid = strVal(dict, "puid");
		   String provider =  strVal(dict, "provider");
			if ("".equals(provider)) {
				UMGameAgent.onProfileSignIn(puid);
			} else {
				UMGameAgent.onProfileSignIn(provider, puid);
			}
	      
	   }
	  /**
	   * 账号登出
	   */
	  public static void profileSignOff()
	  {
		  UMGameAgent.onProfileSignOff();
	  }
	  
	  /**
	   *消费方法，表示用户使用真实货币购买虚拟商品消费的行为
	   */
	  public static void pay(HashMap<String,String> dict)
	  {
		  // Fields that are missing or not integers reach UMGameAgent.pay as NONE.
		  int cash    =  intVal(dict, "cash");	  
		  int source  =  intVal(dict, "source");	  
		  int coin    =  intVal(dict, "coin");
		  UMGameAgent.pay(cash, coin, source);
	  }
	  
	  /**
	   * 购买物品，指使用虚拟币购买物品的行为
	   */
	  public static void buy(HashMap<String,String> dict)
	  {
		  String item 	 =  strVal(dict, "item");				  
		  int amount  	=  intVal(dict, "amount");
		  int price		=  intVal(dict, "price");
		  
		  UMGameAgent.buy(item, amount, price);
	  }
	  
	  /**
	   * 使用虚拟物品，表示用户使用虚拟货币购买物品后使用的行为
	   */
	  public static void use(HashMap<String,String> dict)
	  {
		  String item 	 =  strVal(dict, "item");				  
		  int amount  	=  intVal(dict, "amount");
		  int price		=  intVal(dict, "price"); 
		  
		  UMGameAgent.use(item, amount, price);
	  }

	  /**
	   * 奖励虚拟物品，表示用户通过其他途径获得虚拟物品或虚拟货币的行为；
	   * 有coin时为奖励虚拟货币，否则是奖励虚拟商品
	   */
	  public static void bonus(HashMap<String,String> dict)
	  {
			  int source  =  intVal(dict, "source");	  
			  int coin    =  intVal(dict, "coin");
				  
			  // Example: {"coin":"50","source":"2"} rewards 50 coins from source 2. When coin is
			  // absent or "x", the item branch runs instead, and its amount and price default to
			  // NONE in the same way.
			  if (NONE != coin) {
				  UMGameAgent.bonus(coin, source); //奖励虚拟货币
				  return;
			  } 
			  //奖励虚拟商品
			  String item 	 =  strVal(dict, "item");				  
			  int amount     =  intVal(dict, "amount");
			  int price      =  intVal(dict, "price");  
			  UMGameAgent.bonus(item, amount, price, source);
	  }

	   public static void setUserLevelId(HashMap<String,String> dict)
	   {
		   int level =  intVal(dict, "level");	  
		   UMGameAgent.setPlayerLevel(level);
	   }
	   
	   public static void event(HashMap<String,String> dict)
	   {
		    String eventId	=  strVal(dict, "eventId");
			String label	=  strVal(dict, "label");
			int  	millisecond = intVal(dict, "millisecond");
			
			// Example: {"eventId":"e","label":"a"} has no millisecond, so it reports a value of 1.
			// When there is no label, millisecond is ignored and only the count is sent.
			if (!"".equals(label)) { //带参数计数
				Map<String,String> map = new HashMap<String,String>();
				map.put("label", label);
				
				if (millisecond == NONE) millisecond = 1;
				
				MobclickAgent.onEventValue(MainActivity.mSelf, eventId, map, millisecond);
	        } else { //不带参数记数
	        	MobclickAgent.onEvent(MainActivity.mSelf, eventId);
	        }
		   
	   }     

	   public static void beginLogPageView (HashMap<String,String> dict)
	   {
		   // Pairs with endLogPageView through the same pageName key; a missing pageName sends "".
		   String pgName	=  strVal(dict, "pageName");		  
		   MobclickAgent.onPageStart(pgName);
	   }

	   public static void endLogPageView (HashMap<String,String> dict)
	   {
		   String pgName	=  strVal(dict, "pageName");	
		   MobclickAgent.onPageEnd(pgName);
	   }
	   
	   public static void onKillProcess()
	   {
		   MobclickAgent.onKillProcess(MainActivity.mSelf);
	   }	
	   
	   
}
