/*
 * Covers the screens and helpers that MainActivity hosts: the web overlay and its bridge to Lua,
 * the web dialog, the Lua sender, clipboard, browser, push tags and orientation. Each test starts
 * MainActivity and clears the script calls. UI requests are posted to the main thread, so idle
 * runs them before views are looked up in the decor view. The overlay is found by
 * WebViewBridge.TAG: child 0 is the bar with the back button and title, and child 1 holds the
 * WebView.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;

import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewAndUtilsTest {
    private MainActivity activity;
    private ViewGroup root;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        root = (ViewGroup) activity.getWindow().getDecorView();
        ScriptSide.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup overlay(String url, String title) {
        // Opens the overlay for handler 7 with a Back label, runs the posted UI work and returns
        // the overlay, or null if none was added.
        WebViewBridge.openWebView(7, url, title, "Back");
        idle();
        return root.findViewWithTag(WebViewBridge.TAG);
    }

    @Test
    public void webOverlayShowsThePageAndSendsItsTitleToLua() throws Exception {
        ViewGroup lay = overlay("https://example.com/a", "Eleven char");
        ViewGroup bar = (ViewGroup) lay.getChildAt(0);
        assertEquals("Back", ((TextView) bar.getChildAt(0)).getText().toString());
        // An 11-character title is cut to its first 9 characters plus "...", while the
        // 10-character title further down is shown whole.
        assertEquals("Eleven ch...", ((TextView) bar.getChildAt(1)).getText().toString());
        WebView web = (WebView) ((ViewGroup) lay.getChildAt(1)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        assertEquals("https://example.com/a", page.getLastLoadedUrl());
        // The page is reported finished before onPageLoad, as in a real load; the title then
        // reaches handler 7 as a WebViewCallBack.
        page.getWebViewClient().onPageFinished(web, "https://example.com/a");
        ((WebViewBridge.WebJSInterfaceListener) page.getJavascriptInterface("HtmlViewer")).onPageLoad("Page A");
        assertEquals("callLuaFunctionWithString(7, \"{\"cmd\":\"WebViewCallBack\",\"obj\":\"Page A\"}\")",
                ScriptSide.await("callLua", 2000));
        // The back button removes the overlay from the window, as closeWebView does further down.
        bar.getChildAt(0).performClick();
        idle();
        assertNull(root.findViewWithTag(WebViewBridge.TAG));

        lay = overlay("https://example.com/b", "Ten chars!");
        assertEquals("Ten chars!", ((TextView) ((ViewGroup) lay.getChildAt(0)).getChildAt(1)).getText().toString());
        WebViewBridge.closeWebView();
        idle();
        assertNull(root.findViewWithTag(WebViewBridge.TAG));
    }

    @Test
    public void bridgeAnswersOnlyPagesOfTheOpenedOrigin() throws Exception {
        WebView web = (WebView) ((ViewGroup) overlay("https://example.com/a", "A").getChildAt(1)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        WebViewBridge.WebJSInterfaceListener bridge = (WebViewBridge.WebJSInterfaceListener) page.getJavascriptInterface("HtmlViewer");
        // onPageLoad from a page on another host is dropped, while a different path on the opened
        // origin is answered, so only the B call may be recorded.
        page.getWebViewClient().onPageStarted(web, "https://other.example.net/", null);
        bridge.onPageLoad("Other");
        page.getWebViewClient().onPageStarted(web, "https://example.com/b", null);
        bridge.onPageLoad("B");
        ScriptSide.await("callLua", 2000);
        assertEquals(List.of("callLuaFunctionWithString(7, \"{\"cmd\":\"WebViewCallBack\",\"obj\":\"B\"}\")"), ScriptSide.calls());
    }

    @Test
    public void webDialogOpensOverTheGameAndItsButtonClosesIt() {
        // The dialog goes into the game window itself, and its close button removes the web view
        // from it.
        WebViewDlg.showDlg("https://example.com/d");
        idle();
        assertEquals("https://example.com/d", shadowOf((WebView) root.findViewById(R.id.ss_webview)).getLastLoadedUrl());
        root.findViewById(R.id.ss_web_close_btn).performClick();
        assertNull(root.findViewById(R.id.ss_webview));
    }

    @Test
    public void luaUtilitiesReachLuaClipboardBrowserAndPush() throws Exception {
        // With the handler set to 0, a send with id 0 produces no call; the final list holds only
        // two entries.
        Utils.setLuaHandler(0);
        Utils.sendToLua(0, "none", "1");
        // After this, id 0 falls back to handler 9 and obj and obj2 carry the extra values. An
        // explicit id 4 is used as given, and a null value adds no obj key.
        Utils.setLuaHandler(9);
        Utils.sendToLua(0, "b", "2", "3");
        Utils.sendToLua(4, "c", null);
        // Waiting for the last call is enough, since the calls are compared in order.
        ScriptSide.await("callLuaFunctionWithString(4", 2000);
        assertEquals(List.of("callLuaFunctionWithString(9, \"{\"obj\":\"2\",\"obj2\":\"3\",\"cmd\":\"b\"}\")",
                "callLuaFunctionWithString(4, \"{\"cmd\":\"c\"}\")"), ScriptSide.calls());

        // The copy is posted to the main thread, so the looper is idled before the clipboard is
        // read.
        Utils.copyToPasteboard("room 42");
        idle();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 42", clip.getPrimaryClip().getItemAt(0).getText().toString());
        Utils.openBrowser("https://example.com/x");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.com/x", browse.getDataString());
        // Tags behave as a set: deleting vip leaves only lv9.
        Utils.setXGPushTag("vip");
        Utils.setXGPushTag("lv9");
        Utils.delXGPushTag("vip");
        assertEquals(Set.of("lv9"), XGPushManager.tags());
    }

    @Test
    public void orientationTagsTurnTheGameActivity() {
        // Tags 1 and 3 both give landscape, and 2 gives portrait.
        Orientation.setScreenOrientationByTag(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Orientation.setScreenOrientationByTag(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Orientation.setScreenOrientationByTag(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
