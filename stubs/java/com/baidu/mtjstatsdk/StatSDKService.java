/*
 * Stand-in for Baidu's stats SDK (com.baidu.mtjstatsdk, not served): keeps each report it is told,
 * in order, as text under its app key; the device's user id (cuid) is made once per app install.
 * BDGameSDK's game reports are kept here too.
 */
package com.baidu.mtjstatsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StatSDKService {
    private static final Map<String, List<String>> REPORTS = new HashMap<>();

    /**
     * Reports are only kept in memory here for tests to read back, whereas Baidu's stats SDK sends
     * them to its statistics service.
     */
    public static synchronized void report(String appKey, Object... what) {
        StringBuilder text = new StringBuilder();
        for (Object o : what) {
            text.append(text.length() > 0 ? " " : "").append(o);
        }
        REPORTS.computeIfAbsent(appKey, k -> new ArrayList<>()).add(text.toString());
    }

    public static synchronized List<String> reports(String appKey) {
        return new ArrayList<>(REPORTS.getOrDefault(appKey, new ArrayList<>()));
    }

    public static void setAppChannel(Context context, String channel, boolean withCode, String appKey) {
        report(appKey, "setAppChannel", channel, withCode);
    }

    public static void setDebugOn(boolean on, String appKey) {
        report(appKey, "setDebugOn", on);
    }

    public static void setAppVersionName(String version, String appKey) {
        report(appKey, "setAppVersionName", version);
    }

    public static void setLogSenderDelayed(int seconds, String appKey) {
        report(appKey, "setLogSenderDelayed", seconds);
    }

    public static void onPageStart(Context context, String page, String appKey) {
        report(appKey, "onPageStart", page);
    }

    public static void onPageEnd(Context context, String page, String appKey) {
        report(appKey, "onPageEnd", page);
    }

    public static void onEvent(Context context, String id, String label, String appKey) {
        report(appKey, "onEvent", id, label);
    }

    public static void onEvent(Context context, String id, String label, int acc, String appKey) {
        report(appKey, "onEvent", id, label, acc);
    }

    public static void onEventStart(Context context, String id, String label, String appKey) {
        report(appKey, "onEventStart", id, label);
    }

    public static void onEventEnd(Context context, String id, String label, String appKey) {
        report(appKey, "onEventEnd", id, label);
    }

    public static void onEventDuration(Context context, String id, String label, long millis, String appKey) {
        report(appKey, "onEventDuration", id, label, millis);
    }

    public static String getCuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("mtj_cuid", Context.MODE_PRIVATE);
        if (!sp.contains("cuid")) {
            sp.edit().putString("cuid", UUID.randomUUID().toString().replace("-", "").toUpperCase()).commit();
        }
        return sp.getString("cuid", null);
    }
}
