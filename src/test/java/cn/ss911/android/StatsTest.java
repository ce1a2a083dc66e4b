/*
 * Checks that BaiduStat and UMengStat pass well-formed calls to the SDKs and drop or patch
 * malformed ones. Baidu calls are read back from StatSDKService's report log for APP_KEY, Umeng
 * game calls from UMGameAgent's log, and the other MobclickAgent calls from the Mobclick shadow's
 * list. Each test starts MainActivity before calling the wrappers.
 */
package cn.ss911.android;

import static cn.ss911.android.BaiduStat.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.baidu.mtjstatsdk.StatSDKService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StatsTest.Mobclick.class, instrumentedPackages = "com.umeng.analytics.MobclickAgent")
public class StatsTest {
    /** Umeng's MobclickAgent as seen by the test: the calls it gets. */
    @Implements(MobclickAgent.class)
    public static class Mobclick {
        /**
         * Each intercepted call is appended as text, in order of arrival.
         */
        static final List<String> CALLS = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String id) {
            CALLS.add("onEvent " + id);
        }

        @Implementation
        protected static void onEventValue(Context context, String id, Map<String, String> map, int value) {
            CALLS.add("onEventValue " + id + " " + map + " " + value);
        }

        @Implementation
        protected static void onPageStart(String page) {
            CALLS.add("onPageStart " + page);
        }

        @Implementation
        protected static void onPageEnd(String page) {
            CALLS.add("onPageEnd " + page);
        }

        @Implementation
        protected static void onKillProcess(Context context) {
            // Records only whether the context passed is MainActivity.mSelf.
            CALLS.add("onKillProcess " + (context == MainActivity.mSelf));
        }
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws on the last key.
     */
    private static HashMap<String, String> dict(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void baiduCallsReachTheSdkWithTheirNumbers() {
        Robolectric.setupActivity(MainActivity.class);
        // init alone produces four reports: the switch on, game init, channel ch7 and debug off.
        init("ch7");
        setAppVersionName("1.4");
        setLogSenderDelayed(30);
        setAccountID("u1");
        setAccountName("ann");
        setAccountType(2);
        setLevel(12);
        setGender(1);
        setAge(20);
        setServer("s1");
        // The o2 request, with 60.0 where o1 has 60, is missing from the expected reports. So are
        // the purchase priced 3.5, the use with an empty amount, the event valued many and the
        // duration 1.2s.
        onRecharegeRequest("o1", "gem", "6.5", "60", "2");
        onRecharegeRequest("o2", "gem", "6", "60.0", "2");
        onRechargeSuccess("o1");
        onPurchase("sword", "2", "30");
        onPurchase("sword", "2", "3.5");
        onUse("potion", "1");
        onUse("potion", "");
        onTaskStart("t1");
        onTaskFinished("t1");
        onTaskFailed("t2", "died");
        onPageStart("hall");
        onPageEnd("hall");
        onEvent("click", "shop");
        onEvent("click", "shop", "3");
        onEvent("click", "shop", "many");
        onEventStart("match", "m1");
        onEventEnd("match", "m1");
        onEventDuration("match", "m1", "1200");
        onEventDuration("match", "m1", "1.2s");
        assertEquals(List.of("setOn 1", "initGame", "setAppChannel ch7 true", "setDebugOn false",
                "setAppVersionName 1.4", "setLogSenderDelayed 30", "setAccount u1", "setAccountName ann",
                "setAccountType 2", "setLevel 12", "setGender 1", "setAge 20", "setServer s1",
                "onRechargeRequest o1 gem 6.5 60 2", "onRechargeSuccess o1", "onPurchase sword 2 30", "onUse potion 1",
                "onTaskStart t1", "onTaskFinished t1", "onTaskFailed t2 died", "onPageStart hall", "onPageEnd hall",
                "onEvent click shop", "onEvent click shop 3", "onEventStart match m1", "onEventEnd match m1",
                "onEventDuration match m1 1200"), StatSDKService.reports(BaiduStat.APP_KEY));
        // The device id is 32 characters long and the same on each call.
        assertEquals(32, getCuid().length());
        assertEquals(getCuid(), getCuid());
    }

    @Test
    public void umengCallsReachUmengWithTheirFallbacks() {
        Robolectric.setupActivity(MainActivity.class);
        int before = UMGameAgent.reports().size();
        // The sign-in carries the provider only when one is given, as in qq p1.
        UMengStat.profileSignInWithPUID(dict("puid", "p1"));
        UMengStat.profileSignInWithPUID(dict("puid", "p1", "provider", "qq"));
        UMengStat.profileSignOff();
        // A coin of x and an absent source both come out as -7211111. The same value fills the
        // missing price of use.
        UMengStat.pay(dict("cash", "6", "coin", "x"));
        UMengStat.buy(dict("item", "gem", "amount", "3", "price", "10"));
        UMengStat.use(dict("item", "gem", "amount", "1"));
        // bonus picks its form by keys: coin and source give the coin form, while item with amount
        // and price gives the item form.
        UMengStat.bonus(dict("coin", "50", "source", "1", "item", "gem"));
        UMengStat.bonus(dict("item", "gem", "amount", "2", "price", "5", "source", "1"));
        UMengStat.setUserLevelId(dict("level", "12"));
        List<String> reports = UMGameAgent.reports();
        assertEquals(List.of("onProfileSignIn p1", "onProfileSignIn qq p1", "onProfileSignOff",
                "pay 6.0 -7211111.0 -7211111", "buy gem 3 10.0", "use gem 1 -7211111.0", "bonus 50.0 1",
                "bonus gem 2 5.0 1", "setPlayerLevel 12"), reports.subList(before, reports.size()));

        // With a label, the event goes out as onEventValue with the label map and the millisecond
        // value, or with 1 when millisecond is absent. Without a label, lose goes out as a plain
        // onEvent and its millisecond is not passed.
        UMengStat.event(dict("eventId", "win", "label", "pvp", "millisecond", "800"));
        UMengStat.event(dict("eventId", "win", "label", "pvp"));
        UMengStat.event(dict("eventId", "lose", "millisecond", "800"));
        UMengStat.beginLogPageView(dict("pageName", "hall"));
        // An empty map still ends a page view, with an empty name.
        UMengStat.endLogPageView(dict());
        UMengStat.onKillProcess();
        assertEquals(List.of("onEventValue win {label=pvp} 800", "onEventValue win {label=pvp} 1",
                "onEvent lose", "onPageStart hall", "onPageEnd ", "onKillProcess true"),
                Mobclick.CALLS);
    }
}
