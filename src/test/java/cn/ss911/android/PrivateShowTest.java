/*
 * Drives the consent screen PrivateActiviety through its two exits. Agreeing stores both consent
 * flags and opens MainActivity; cancelling reveals an alternate entry that stores only
 * isAgreePrivate. The two links inside the consent text swap the panel for an in-screen web view,
 * and the back button swaps them back. Consent lives in the ss911_sp preferences, so a later
 * launch in the same test sees what an earlier one stored.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateShowTest {
    private PrivateActiviety launch() {
        // Runs the activity through its full startup, so its views exist and any redirect it makes
        // at start is already recorded.
        return Robolectric.buildActivity(PrivateActiviety.class).setup().get();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ss911_sp", Context.MODE_PRIVATE);
    }

    private void assertOpensGame(PrivateActiviety activity) {
        // A handoff to the game means the next started intent targets MainActivity and the consent
        // screen is finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titlesOpenTheirPagesAndAgreeStoresRealConsent() {
        PrivateActiviety activity = launch();
        View panel = activity.findViewById(R.id.SS9P_Private);
        View web = activity.findViewById(R.id.SS9P_WebContainer);
        // On a fresh start the consent panel shows, while the web container and the alternate
        // entry are hidden.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SS9P_FkLogin).getVisibility());

        TextView content = activity.findViewById(R.id.SS9P_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links are expected; the next two lines pin which title each covers, so index
        // 0 is the service agreement and index 1 the privacy policy.
        assertEquals(2, links.length);
        assertEquals("《用户服务协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《隐私保护政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        WebView webView = activity.findViewById(R.id.SS9P_Webview);
        links[1].onClick(content);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The privacy link loads privacyUrl and the agreement link below loads agreeUrl, both into
        // the same web view.
        assertEquals(PrivateShow.privacyUrl, shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.SS9P_Back).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        links[0].onClick(content);
        assertEquals(PrivateShow.agreeUrl, shadowOf(webView).getLastLoadedUrl());

        // Cleared first, so the later check proves that agreeing is what turns it on.
        HookUtils.isCanGetMac = false;
        activity.findViewById(R.id.SS9P_agree).performClick();
        assertTrue(prefs(activity).getBoolean("isAgreePrivateReal", false));
        assertTrue(prefs(activity).getBoolean("isAgreePrivate", false));
        assertTrue(HookUtils.isCanGetMac);
        assertOpensGame(activity);

        // A second launch after consent was stored goes straight to the game without waiting for
        // input.
        assertOpensGame(launch());
    }

    @Test
    public void cancelShowsTheAlternateEntryWhichStoresOnlyConsent() {
        PrivateActiviety activity = launch();
        // Cancel hides the panel and shows the alternate entry in its place.
        activity.findViewById(R.id.SS9P_Cancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.SS9P_Private).getVisibility());
        View entry = activity.findViewById(R.id.SS9P_FkLogin);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // This path stores isAgreePrivate but leaves isAgreePrivateReal false, which is what sets
        // it apart from agreeing.
        assertTrue(prefs(activity).getBoolean("isAgreePrivate", false));
        assertFalse(prefs(activity).getBoolean("isAgreePrivateReal", false));
        assertOpensGame(activity);
    }
}
