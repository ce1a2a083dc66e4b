/*
 * Checks that the QuickAd entry points turn JSON strings into Umeng game reports, and that a
 * Weixin pay call starts no activity in this environment. Each QuickAd check runs its call through
 * newReports, which keeps only the reports that call added. Earlier entries in the shared
 * UMGameAgent log therefore never affect a comparison.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.umeng.analytics.game.UMGameAgent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PayAndStatsTest {
    /**
     * Returns only what call appended: the log size is read first and the tail from that index is
     * sliced off, so a log of 5 that grows to 7 yields entries 5 and 6.
     */
    private static List<String> newReports(Runnable call) {
        int before = UMGameAgent.reports().size();
        call.run();
        List<String> all = UMGameAgent.reports();
        return all.subList(before, all.size());
    }

    @Test
    public void quickAdCallsReachUmeng() {
        // isTuiguang is static and appears in login and register events as tuiguang=0 or 1, so it
        // is set before each group of calls.
        UMengStat.isTuiguang = false;
        // With an isInit key present the sign-in carries the ss911 provider; the next call drops
        // that key and the provider disappears, while the login event stays the same.
        assertEquals(List.of("onProfileSignIn ss911 u1", "onEvent login {tuiguang=0, userId=u1}"), newReports(() ->
                QuickAdUtils.active("{\"userID\":\"u1\",\"userName\":\"ann\",\"roleID\":\"r9\",\"isInit\":0}")));
        assertEquals(List.of("onProfileSignIn u1", "onEvent login {tuiguang=0, userId=u1}"), newReports(() ->
                QuickAdUtils.active("{\"userID\":\"u1\",\"userName\":\"ann\",\"roleID\":\"r9\"}")));
        UMengStat.isTuiguang = true;
        assertEquals(List.of("onEvent register {tuiguang=1, userId=u2}"), newReports(() ->
                QuickAdUtils.account("{\"userID\":\"u2\",\"userName\":\"bo\"}")));
        assertEquals(List.of("onEvent role {level=3, roleName=mage}"), newReports(() ->
                QuickAdUtils.role("{\"roleName\":\"mage\",\"level\":3}")));
        // Integer cash and coin come back as doubles (6.0, 60.0), while source stays an integer.
        assertEquals(List.of("pay 6.0 60.0 2"), newReports(() ->
                QuickAdUtils.pay("{\"cash\":6,\"coin\":60,\"source\":2}")));

        // missing keys and bad JSON are dropped
        assertEquals(List.of(), newReports(() -> {
            // Each call lacks something: active has no roleID, account has no userName, and role
            // and pay get unparsable JSON. None of them may add a report, and a throw here would
            // fail the test.
            QuickAdUtils.active("{\"userID\":\"u1\",\"userName\":\"ann\"}");
            QuickAdUtils.account("{\"userID\":\"u2\"}");
            QuickAdUtils.role("not json");
            QuickAdUtils.pay("{");
        }));
    }

    @Test
    public void weixinPayNeedsAFullOrderAndWeixin() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Forgets activities started during setup, so the final check sees only what the pay calls
        // launch.
        Shadows.shadowOf(activity).clearNextStartedActivities();
        // The first order has every field and the second only nonceStr and prepayId; the test
        // expects neither to open an activity.
        PayWeixin.pay("{\"nonceStr\":\"n1\",\"prepayId\":\"wx20\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"ab12\"}");
        PayWeixin.pay("{\"nonceStr\":\"n1\",\"prepayId\":\"wx20\"}");
        // Runs work posted to the main thread before checking, so a launch queued by pay would be
        // seen.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
