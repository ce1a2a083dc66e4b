/*
 * Stand-in for Umeng's game analytics (com.umeng.analytics.game, not served): keeps each report it
 * is given, in order, as text; events also go on to Umeng's MobclickAgent (real).
 */
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMGameAgent {
    private static final List<String> REPORTS = new ArrayList<>();

    /**
     * In this stub each report is only added to this in-memory list, whereas Umeng's game agent
     * sends it on to its analytics service.
     */
    private static synchronized void report(String text) {
        REPORTS.add(text);
    }

    public static synchronized List<String> reports() {
        return new ArrayList<>(REPORTS);
    }

    public static void init(Context context) {
        report("init");
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        report("onEvent " + eventId + " " + new TreeMap<>(map));
        MobclickAgent.onEvent(context, eventId, map);
    }

    public static void onProfileSignIn(String puid) {
        report("onProfileSignIn " + puid);
    }

    public static void onProfileSignIn(String provider, String puid) {
        report("onProfileSignIn " + provider + " " + puid);
    }

    public static void onProfileSignOff() {
        report("onProfileSignOff");
    }

    public static void pay(double money, double coin, int source) {
        report("pay " + money + " " + coin + " " + source);
    }

    public static void buy(String item, int number, double price) {
        report("buy " + item + " " + number + " " + price);
    }

    public static void use(String item, int number, double price) {
        report("use " + item + " " + number + " " + price);
    }

    public static void bonus(double coin, int trigger) {
        report("bonus " + coin + " " + trigger);
    }

    public static void bonus(String item, int number, double price, int trigger) {
        report("bonus " + item + " " + number + " " + price + " " + trigger);
    }

    public static void setPlayerLevel(int level) {
        report("setPlayerLevel " + level);
    }
}
