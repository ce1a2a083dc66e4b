/*
 * Robolectric tests of the edit box that the Cocos2d-x activity lays over the game for text input.
 * They cover the input type, length limits and placement set by showEditText, and the keyboard
 * height and final text reported to the script through ScriptSide. keyboard() imitates the soft
 * keyboard by laying the decor view out taller and firing a global-layout pass, which the box
 * reacts to. The box is found through its tag, and it is gone once closed.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout.LayoutParams;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** 640 pixels wide: two pixels to each of the 320 design units. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h960dp")
public class Cocos2dxEditBoxLayerTest {
    private Cocos2dxActivity activity;
    /**
     * Relaid out by keyboard() to imitate the keyboard opening and closing.
     */
    private View root;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        root = activity.getWindow().getDecorView();
        // Cleared so that only the edit box's calls from this test are seen.
        ScriptSide.clear();
    }

    private ViewGroup layer() {
        // Returns null once the box has been closed and removed.
        return activity.findViewById(android.R.id.content).findViewWithTag(Cocos2dxEditBoxLayer.TAG);
    }

    private EditText show(String text) {
        Cocos2dxEditBoxLayer.showEditText(activity, "name", text, 2, 0, 1, 10, 160, 100, 100, 20, 0x8000ff00);
        // The box is added from posted work, so the looper must run before the layer exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) layer().getChildAt(0);
    }

    /** A layout pass with the keyboard covering the window's bottom (0: keyboard closed). */
    private void keyboard(int height) {
        root.layout(0, 0, root.getWidth(), 960 + height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private boolean keyboardShown() {
        // The shadow input method manager tracks whether soft input is shown.
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void imeActionSendsTheTextAndClosesTheBox() {
        EditText edit = show(" 12 ");
        assertEquals("name", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE, edit.getImeOptions());
        // The expected margins fit a box 220 wide centred on x at 2 px per unit: 2 × 160 − 110 =
        // 210, and later 2 × 200 − 110 = 290.
        assertEquals(220, edit.getLayoutParams().width);
        assertEquals(210, ((LayoutParams) edit.getLayoutParams()).leftMargin);
        assertTrue(keyboardShown());

        keyboard(300);
        // A 300-pixel keyboard is reported as the text "300" with the keyboardHeight tag.
        assertEquals(Arrays.asList("setEditTextDialogResult(\"300\", true, true, \"keyboardHeight\")"), ScriptSide.calls());
        // The colour 0x8000ff00 was passed in, and the shown text colour has full alpha.
        assertEquals(0xff00ff00, edit.getCurrentTextColor());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(keyboardShown());
        keyboard(0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the Done action and the keyboard closing, the text is sent once, untrimmed and
        // with a null tag. The box is then removed, so closing the keyboard again returns false.
        assertEquals("setEditTextDialogResult(\" 12 \", true, true, null)", ScriptSide.calls().get(1));
        assertEquals(2, ScriptSide.calls().size());
        assertNull(layer());
        assertFalse(Cocos2dxEditBoxLayer.closeEditKeyboard());
    }

    @Test
    public void closedKeyboardSendsTrimmedTextOnce() {
        EditText edit = show("");
        edit.setText("abcdefghijkl");
        // The limit of 10 cuts 12 letters to 10. With Chinese text present it becomes 5, so
        // "ab中文cdefgh" keeps "ab中文c" and " 中" plus "123456" keeps " 中123".
        assertEquals("abcdefghij", edit.getText().toString());
        // a password box: the typed text stays out of the log
        assertFalse(ShadowLog.getLogs().toString().contains("abcdef"));
        // the length limit halves when the text holds Chinese
        edit.setText("ab中文cdefgh");
        assertEquals("ab中文c", edit.getText().toString());
        edit.setText(" 中");
        edit.append("123456");
        assertEquals(" 中123", edit.getText().toString());

        // Closing the keyboard while the box is open returns true. The text is sent only on the
        // next layout pass, trimmed and with false as its first flag, and exactly once.
        assertTrue(Cocos2dxEditBoxLayer.closeEditKeyboard());
        assertFalse(keyboardShown());
        Cocos2dxEditBoxLayer.setEditBoxPosition(200, 50);
        shadowOf(Looper.getMainLooper()).idle();
        keyboard(0);
        assertEquals(290, ((LayoutParams) edit.getLayoutParams()).leftMargin);
        assertEquals(70, ((LayoutParams) edit.getLayoutParams()).bottomMargin);
        assertEquals(Arrays.asList("setEditTextDialogResult(\"中123\", false, true, null)"), ScriptSide.calls());
    }
}
