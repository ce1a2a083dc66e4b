/*
 * Overlays the activity with a transparent full-screen layer holding one EditText that serves an
 * engine edit box. showEditText adds the layer under TAG and requests the keyboard. The
 * constructor places the field from engine coordinates scaled by screen width over 320, and init
 * maps the engine's mode, flag and return-type codes onto input types and IME options. A
 * global-layout listener compares the root height with the visible frame. The keyboard's first
 * appearance reveals the text and reports its height; a zero difference reports the text, removes
 * the layer and refocuses Cocos2dxActivity. Static helpers find the layer by TAG.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.cocos2dx.utils.IsChinese;

@SuppressLint("NewApi")
public class Cocos2dxEditBoxLayer extends RelativeLayout {
    private EditText mInputEditText;
    /**
     * Engine input-mode codes matched in init; the values must equal the integers the caller
     * passes.
     */
    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;

    // kEditBoxInputFlag
    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

    // kKeyboardReturnType
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;
    private Activity mActivity;
    private final String mTitle;
    private final String mMessage;
    private final int mInputMode;
    private final int mInputFlag;
    private final int mReturnType;
    /**
     * Length cap for AdnNameLengthFilter; zero or a negative value installs no filter.
     */
    private final int mMaxLength;
    private boolean mIsMultiline;
    /**
     * Box size in engine units plus 10 of padding; it is scaled to pixels only where it is used.
     */
    private int mInputWidth;
    private int mInputHeight;
    /**
     * Pixels per engine unit, from a 320-unit design width: a 720-pixel-wide display gives 2.25.
     */
    private final float mScaleFactor;
    private int mInputModeContraints;
    private int mInputFlagConstraints;
    /**
     * Counts global-layout callbacks so the listener ignores the first two before it measures the
     * keyboard.
     */
    private int mInitCount = 0;
    /**
     * Set on the first nonzero keyboard height, so the text is revealed and the height reported
     * once per layer.
     */
    private boolean mIsInitHeightDiff = false;
    /**
     * Opaque text colour, applied only once the keyboard appears; until then the text is drawn
     * fully transparent.
     */
    private int mTextColor = 0;
    /**
     * Weak, so the static helpers don't keep the activity alive; each showEditText reassigns it.
     */
    private static WeakReference<Activity> staticActivityRef;

    /**
     * Tags the layer with TAG so the static helpers can find it through findViewWithTag. The
     * openKeyboard call here is repeated by the constructor's posted runnable once the field is
     * laid out and focused.
     */
    public static void showEditText(Activity activity, String pTitle,
                                    String pMessage, int pInputMode, int pInputFlag,
                                    int pReturnType, int pMaxLength, int x, int y, int boxWidth, int boxHeight, int color) {
        staticActivityRef = new WeakReference<Activity>(activity);
        Cocos2dxEditBoxLayer layer=new Cocos2dxEditBoxLayer(activity,pTitle,pMessage,pInputMode,pInputFlag,pReturnType,pMaxLength,x,y,boxWidth,boxHeight,color);
        layer.setTag(TAG);
        // At full-parent size the transparent layer spans the content area, so the field's left
        // and bottom margins are measured from that area's edges.
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layer.openKeyboard();
    }

    /**
     * Must follow showEditText, the only place staticActivityRef is assigned. The new margins
     * centre the field on (x, y) in engine units, measured from the left and bottom edges.
     */
    public static void setEditBoxPosition(final int x,final int y) {
        Activity sActivity = staticActivityRef.get();
        if (sActivity != null) {
            ViewGroup rootView = (ViewGroup) sActivity.findViewById(android.R.id.content);
            final Cocos2dxEditBoxLayer self = (Cocos2dxEditBoxLayer) rootView.findViewWithTag(TAG);
            if (self != null) {
                // post queues the layout change on the view's UI thread, so the caller need not be
                // on that thread.
                self.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams editTextParams = (android.widget.RelativeLayout.LayoutParams) (self.mInputEditText.getLayoutParams());

                        // mInputWidth/2 is integer division done before widening: x=200 and
                        // mInputWidth=110 give 145, which scales by 2.25 to a 326-pixel margin.
                        float leftMargin = x-self.mInputWidth/2;
                        Log.e(TAG, "leftMargin:"+leftMargin + " w:"+self.mInputWidth+" x:"+x);
                        float bottomMargin = y-self.mInputHeight/2;
                        editTextParams.leftMargin = self.convertDipsToPixels(leftMargin);
                        editTextParams.bottomMargin = self.convertDipsToPixels(bottomMargin);

                        self.mInputEditText.setLayoutParams(editTextParams);
                    }
                });
            }
        }
    }
    /**
     * Removal is posted on the content root, so it runs on a later UI pass, outside the layout
     * callback that calls this.
     */
    private static void removeSelf(){
        Activity act = staticActivityRef.get();
        if(act != null){
            ViewGroup rootView = (ViewGroup) act.findViewById(android.R.id.content);
            final ViewGroup self = (ViewGroup) rootView.findViewWithTag(TAG);
            if(self != null){
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.removeView(self);
                        self.destroyDrawingCache();
                    }
                });
            }
        }
    }
    /**
     * Uses Cocos2dxActivity.getContext() rather than the weak reference. Returns true when a layer
     * exists and hiding was requested, and false when none is found or any step throws. The layer
     * itself is torn down by the layout listener once the keyboard is gone.
     */
    public static boolean closeEditKeyboard() {
        try {
            Activity act = (Activity) Cocos2dxActivity.getContext();
            ViewGroup rootView = (ViewGroup) act.findViewById(android.R.id.content);

            final ViewGroup self = (ViewGroup) rootView.findViewWithTag(TAG);
            if (self != null) {
                Cocos2dxEditBoxLayer cl = (Cocos2dxEditBoxLayer) self;
                cl.closeKeyboard();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * @param x 横坐标
     * @param y 纵坐标
     * @param boxWidth 编辑框宽度
     * @param boxHeight 编辑框高度
     * @param color 编辑框字体颜色
     */
    public Cocos2dxEditBoxLayer(Activity pActivity, String pTitle,
                                String pMessage, int pInputMode, int pInputFlag,
                              int pReturnType, int pMaxLength,int x,int y,int boxWidth,int boxHeight,int color) {
        super(pActivity);
        mActivity=pActivity;
        mTitle=pTitle;
        mMessage=pMessage;
        mInputMode=pInputMode;
        mInputFlag=pInputFlag;
        mReturnType=pReturnType;
        mMaxLength=pMaxLength;
        mInputWidth=boxWidth+10;
        mInputHeight=boxHeight+10;
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        mScaleFactor = (float) width / 320;

        mInputEditText=new EditText(getContext());
        // The cursor stays hidden and the text fully transparent until the layout listener first
        // sees the keyboard, so the field shows nothing before then.
        mInputEditText.setCursorVisible(false);
        mInputEditText.setTextColor(Color.argb(0, 0, 0, 0));
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
            mInputEditText.setBackgroundDrawable(null);
        else
            mInputEditText.setBackground(null);
        Log.d("--", "show editText");
        // Keeps only the RGB bytes and forces full opacity: 0x80FF0000 becomes opaque red.
        mTextColor = Color.rgb((color >> 16) & 0xff,(color >> 8) & 0xff,color & 0xff);
        // The text height is half the unpadded box height: boxHeight 40 at scale 2.25 gives 45
        // pixels.
        mInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertDipsToPixels(boxHeight * 0.5f));
        RelativeLayout.LayoutParams editTextParams = new android.widget.RelativeLayout.LayoutParams(
                convertDipsToPixels(mInputWidth),LayoutParams.WRAP_CONTENT);
        // Anchored bottom-left, so leftMargin and bottomMargin measure from the layer's left and
        // bottom edges, and y counts upward from the bottom.
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        float leftMargin = x-mInputWidth/2;
        Log.e(TAG, "leftMargin:"+leftMargin + " w:"+mInputWidth+" x:"+x);
        float bottomMargin = y-mInputHeight/2;
        editTextParams.leftMargin = convertDipsToPixels(leftMargin);
        editTextParams.bottomMargin = convertDipsToPixels(bottomMargin);
        // Runs after the first layout, when the field's real height is known. The bottom margin is
        // redone so the field's centre sits at y: y=100 at scale 2.25 with h=60 gives 225-30=195
        // pixels. The caret is then put at the end of the preset text, and focus and the keyboard
        // are requested.
        mInputEditText.post(new Runnable() {
            @Override
            public void run() {
                int h = mInputEditText.getHeight();
                RelativeLayout.LayoutParams editTextParams =  (LayoutParams) mInputEditText.getLayoutParams();
                editTextParams.bottomMargin = convertDipsToPixels(y)-h/2;
                mInputEditText.setLayoutParams(editTextParams);
                mInputEditText.setSelection(mInputEditText.length());
                mInputEditText.setFocusable(true);
                mInputEditText.setFocusableInTouchMode(true);
                mInputEditText.requestFocus();
                openKeyboard();
            }
        });
        this.setBackgroundColor(Color.parseColor("#00000000"));

        this.addView(mInputEditText,editTextParams);
        Log.d("--","new obj");
        this.init();
    }
    private void init() {
         ViewTreeObserver observer = getViewTreeObserver();
        mInitCount = 0;
        Log.d(TAG, "init layer----");
        // The listener stays registered until it sees a zero height difference.
        observer.addOnGlobalLayoutListener(onGlobalLayoutListener);
        if (this.mTitle != null) {
            this.mInputEditText.setHint(this.mTitle);
        }

        this.mInputEditText.setText(this.mMessage);

        int oldImeOptions = this.mInputEditText.getImeOptions();
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from using its full-screen extract editor, so
        // this field stays the visible one.
        this.mInputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|oldImeOptions);

        // Re-read so every return-type option below keeps the no-extract flag.
        oldImeOptions = this.mInputEditText.getImeOptions();

        // A code outside 0–6 leaves mInputModeContraints at 0.
        switch (this.mInputMode) {
            case kEditBoxInputModeAny:
                // Mode Any is multi-line, while mode SingleLine is plain text.
                this.mInputModeContraints = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;

            case kEditBoxInputModeEmailAddr:
                this.mInputModeContraints = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;

            case kEditBoxInputModeNumeric:
                this.mInputModeContraints = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;

            case kEditBoxInputModePhoneNumber:
                this.mInputModeContraints = InputType.TYPE_CLASS_PHONE;
                break;

            case kEditBoxInputModeUrl:
                this.mInputModeContraints = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_URI;
                break;

            case kEditBoxInputModeDecimal:
                this.mInputModeContraints = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;

            case kEditBoxInputModeSingleLine:
                this.mInputModeContraints = InputType.TYPE_CLASS_TEXT;
                break;
        }

        if (this.mIsMultiline) {
            this.mInputModeContraints = this.mInputModeContraints
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // mInputFlagConstraints is still 0 here, so only the mode bits apply; the combined type is
        // set again after the flag switch.
        this.mInputEditText.setInputType(this.mInputModeContraints
                | this.mInputFlagConstraints);

        // Each flag code adds one variation or flag; an unmatched code leaves 0.
        switch (this.mInputFlag) {
            case kEditBoxInputFlagPassword:
                this.mInputFlagConstraints = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;

            case kEditBoxInputFlagInitialCapsWord:
                this.mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;

            case kEditBoxInputFlagInitialCapsSentence:
                this.mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;

            case kEditBoxInputFlagInitialCapsAllCharacters:
                this.mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;

            case kEditBoxInputFlagSensitive:
                this.mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
        }

        this.mInputEditText.setInputType(this.mInputModeContraints
                | this.mInputFlagConstraints);

        // Unknown return types fall back to IME_ACTION_NONE, as Default does.
        switch (this.mReturnType) {
            case kKeyboardReturnTypeGo:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_GO);
                break;

            case kKeyboardReturnTypeDefault:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_NONE);
                break;

            case kKeyboardReturnTypeDone:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_DONE);
                break;

            case kKeyboardReturnTypeSend:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_SEND);
                break;

            case kKeyboardReturnTypeSearch:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_SEARCH);
                break;

            default:
                this.mInputEditText.setImeOptions(oldImeOptions
                        | EditorInfo.IME_ACTION_NONE);
                break;
        }

        if (mMaxLength > 0) {
            this.mInputEditText.setFilters(new InputFilter[] { new AdnNameLengthFilter(
                    mMaxLength) });
        }

        this.mInputEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Any IME action, or a key press delivered without one, submits the text
                        if (actionId != EditorInfo.IME_NULL
                                || (event != null && event
                                .getAction() == KeyEvent.ACTION_DOWN)) {
                            Cocos2dxHelper.setEditTextDialogResult(mInputEditText.getText().toString(),true,true,null);
                            // The "sended" tag tells the dismissal path that the text already went
                            // out, so it is not reported again. Hiding the keyboard then drives
                            // the layer's teardown through the layout listener.
                            mInputEditText.setTag("sended");
                            closeKeyboard();
                            return true;
                        }

                        return false;
                    }
                });

    }
   private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // The first two callbacks only count up (0→1, 1→2). Measurement starts on the third,
            // and mInitCount stays 2 afterwards.
            if (mInitCount == 2 ) {
                Rect r = new Rect();

                getWindowVisibleDisplayFrame(r);
                // This is the space hidden below the visible frame: a root height of 1920 with a
                // frame from 0 to 1100 gives 820.
                int heightDiff = getRootView().getHeight() - (r.bottom - r.top);
                Log.e("heightDiff=", "" + heightDiff);

                // Zero is taken as the keyboard being closed. The listener unregisters, the text
                // is reported unless already sent, the layer is removed and the engine activity is
                // refocused.
                if (heightDiff == 0) {
                    Log.d("--", "keyboard dismiss");
                    ViewTreeObserver observer = getViewTreeObserver();
                    if(observer!=null&&observer.isAlive()){
                        // Before API 16 the removal method has its older name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            observer.removeOnGlobalLayoutListener(this);
                        }
                    }
                    if (mInputEditText.getTag() == null) {
                        // This path trims the text and passes false as the second argument, unlike
                        // the editor-action path.
                        Cocos2dxHelper.setEditTextDialogResult(mInputEditText.getText().toString().trim(),false,true,null);
                        mInputEditText.setTag("sended");
                    }
                    mInitCount = 0;
                    Cocos2dxEditBoxLayer.this.removeSelf();
                    Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    context.focus();
                } else {
                    // First nonzero difference: the text gets its real colour, the cursor appears
                    // and the height is reported under "keyboardHeight".
                    if (!mIsInitHeightDiff) {
                        mIsInitHeightDiff = true;
                        mInputEditText.setTextColor(mTextColor);
                        mInputEditText.setCursorVisible(true);
                        Cocos2dxHelper.setEditTextDialogResult(""+heightDiff,true,true,"keyboardHeight");
                    }
                }

            } else {
                mInitCount++;
            }
        }
    };

    /**
     * Scales engine units by width/320 and rounds: 105 units at 2.25 gives 236.25, rounded to 236.
     */
    private int convertDipsToPixels(float pDIPs) {
        return Math.round(this.mScaleFactor * pDIPs);
    }

    private float convertPixels2Dips(int Pixels) {
        return Pixels / this.mScaleFactor;
    }

    private void openKeyboard() {
        InputMethodManager imm= (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
        imm.showSoftInput(this.mInputEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mInputEditText.getWindowToken(), 0);
    }

    /**
     * TAG is both the view tag the static helpers search for and the log tag.
     */
    public static final String TAG = "tag__edit__layer";
    /**
     * Caps the field's length at nMax characters, or at nMax/2 whenever IsChinese.isChinese
     * reports true for the existing text or the insertion.
     */
    public static class AdnNameLengthFilter implements InputFilter {
        private int nMax;

        public AdnNameLengthFilter(int nMax) {
            this.nMax = nMax;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Positions only: the text can be a password.
            Log.w("Android_12", "source(" + start + "," + end + "),dest(" + dstart + "," + dend + ")");
            int max = this.nMax;
            if (IsChinese.isChinese(dest.toString()) || IsChinese.isChinese(source.toString())) {
                // Integer halving: an nMax of 9 allows 4.
                max = this.nMax/2;
            }
            int dest_length = dest.length();   // 已经输入的字符长度
            dest_length = dest_length - (dend - dstart); // 扣除将被替换的字符
            // Room left after the replacement: nMax 20 and dest "abc" with nothing replaced give
            // 17.
            int keep_length = max - dest_length;

            if(keep_length <= 0){
                // No room, so the insertion is dropped entirely.
                return "";
            }else if(keep_length >= (end - start)){
                // null accepts the source unchanged.
                return null;
            }else{
                // Partial room: a 30-character paste with 17 left keeps its first 17 characters.
                return source.subSequence(start, start + keep_length);
            }
        }
    }
}
