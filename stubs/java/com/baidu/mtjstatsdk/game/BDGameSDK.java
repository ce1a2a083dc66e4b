/*
 * Stand-in for Baidu's game stats (com.baidu.mtjstatsdk.game, not served): each report goes to
 * StatSDKService's kept reports under its app key.
 */
package com.baidu.mtjstatsdk.game;

import android.content.Context;

import com.baidu.mtjstatsdk.StatSDKService;

public class BDGameSDK {
    /**
     * Each call here only adds a line to StatSDKService's in-memory reports, whereas Baidu's game
     * stats SDK sends these events to its service.
     */
    public static void setOn(Context context, int exceptionAnalysis, String appKey) {
        StatSDKService.report(appKey, "setOn", exceptionAnalysis);
    }

    public static void initGame(Context context, String appKey) {
        StatSDKService.report(appKey, "initGame");
    }

    public static void setAccount(Context context, String account, String appKey) {
        StatSDKService.report(appKey, "setAccount", account);
    }

    public static void setAccountName(Context context, String name, String appKey) {
        StatSDKService.report(appKey, "setAccountName", name);
    }

    public static void setAccountType(Context context, int type, String appKey) {
        StatSDKService.report(appKey, "setAccountType", type);
    }

    public static void setLevel(Context context, int level, String appKey) {
        StatSDKService.report(appKey, "setLevel", level);
    }

    public static void setGender(Context context, int gender, String appKey) {
        StatSDKService.report(appKey, "setGender", gender);
    }

    public static void setAge(Context context, int age, String appKey) {
        StatSDKService.report(appKey, "setAge", age);
    }

    public static void setServer(Context context, String server, String appKey) {
        StatSDKService.report(appKey, "setServer", server);
    }

    public static void onRechargeRequest(String orderId, String iapId, double amount, int virtualAmount,
            int paymentType, String appKey) {
        StatSDKService.report(appKey, "onRechargeRequest", orderId, iapId, amount, virtualAmount, paymentType);
    }

    public static void onRechargeSuccess(String orderId, String appKey) {
        StatSDKService.report(appKey, "onRechargeSuccess", orderId);
    }

    public static void onPurchase(String item, int count, int amount, String appKey) {
        StatSDKService.report(appKey, "onPurchase", item, count, amount);
    }

    public static void onUse(String item, int count, String appKey) {
        StatSDKService.report(appKey, "onUse", item, count);
    }

    public static void onTaskStart(String taskId, String appKey) {
        StatSDKService.report(appKey, "onTaskStart", taskId);
    }

    public static void onTaskFinished(String taskId, String appKey) {
        StatSDKService.report(appKey, "onTaskFinished", taskId);
    }

    public static void onTaskFailed(String taskId, String cause, String appKey) {
        StatSDKService.report(appKey, "onTaskFailed", taskId, cause);
    }
}
