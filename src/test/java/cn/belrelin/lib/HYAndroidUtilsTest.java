/*
 * Robolectric tests of HYAndroidUtils's static helpers on a started Cocos2dxActivity. They cover
 * reading the channel values, the gate on calls into the script side, a clipboard copy read back,
 * and device queries: the effects of initCtx, a system property, the notch height and a
 * manufacturer check. ScriptSide records each script call as a string, so each test clears it and
 * then waits for a prefix of the call it expects.
 */
package cn.belrelin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class HYAndroidUtilsTest {
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        // ScriptSide keeps its recorded calls in static state, so clearing it keeps one test's
        // calls out of another's awaits.
        ScriptSide.clear();
    }

    @Test
    public void channelComesFromTheAssetAndOpensTheWayToTheScript() throws Exception {
        // isCanSendToJs is a static flag that outlives a test, so it is reset before the test
        // checks that an early send is dropped.
        HYAndroidUtils.isCanSendToJs = false;
        HYAndroidUtils.readChannel(activity);
        HYAndroidUtils.sendToJs("early", "dropped");
        // The sleep plus the 200 ms await give a dropped call time to appear; null means nothing
        // reached the script side.
        Thread.sleep(100);
        assertNull(ScriptSide.await("evalString", 200));

        assertEquals("ss911", HYAndroidUtils.getChannel());
        assertEquals("1001", HYAndroidUtils.getChannelId());
        assertEquals(0, HYAndroidUtils.getTuiguangId());
        HYAndroidUtils.sendToJs("hello", "world");
        String call = ScriptSide.await("evalString", 2000);
        assertTrue(call, call.contains("window.NativeCallback.onStaticNativeCallback("));
        // The command and message travel as JSON fields inside the call text, checked here by
        // substring.
        assertTrue(call, call.contains("\"cmd\":\"hello\"") && call.contains("\"msg\":\"world\""));

        HYAndroidUtils.setChannelID("42");
        assertEquals("42", HYAndroidUtils.getChannelId());
    }

    @Test
    public void clipboardKeepsWhatWasCopied() {
        HYAndroidUtils.copyToPasteboard("invite-code 7788");
        // readPasteboard has to run before getClipboardString gives back the copied text.
        HYAndroidUtils.readPasteboard();
        assertEquals("invite-code 7788", HYAndroidUtils.getClipboardString());
    }

    @Test
    public void deviceHelpersReadTheDevice() throws Exception {
        HYAndroidUtils.initCtx(activity);
        // initCtx is expected to call into the script and to make the window fullscreen.
        assertNotNull(ScriptSide.await("HYAndroidUtils.nativeInitCtx(", 1000));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The value is read from the emulated build; it is expected to be that build's SDK level.
        assertEquals("35", HYAndroidUtils.getSystemProperty("ro.build.version.sdk"));
        assertEquals(0, HYAndroidUtils.getNotchHeight());

        // The default emulated manufacturer fails the check; it passes once ShadowBuild sets the
        // manufacturer below.
        assertFalse(HYAndroidUtils.isVivoOppo());
        ShadowBuild.setManufacturer("OPPO");
        assertTrue(HYAndroidUtils.isVivoOppo());
    }
}
