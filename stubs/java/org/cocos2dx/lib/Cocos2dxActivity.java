/*
 * Stand-in for the Cocos engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine is not
 * rebuilt here: the content is a plain game view that overlays are added over, and the GL thread is
 * one worker thread. It loads the engine's native side (stubs/jni/cocos_native.c).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    static {
        ScriptSide.loadNative();
    }

    private static Cocos2dxActivity sContext;
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    protected FrameLayout mFrameLayout;
    private View mGameView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // another game activity started over a running task closes, as in the engine
        if (!isTaskRoot()) {
            finish();
            return;
        }
        sContext = this;
        Cocos2dxHelper.init(this);
        mFrameLayout = new FrameLayout(this);
        mGameView = new View(this);
        mGameView.setBackgroundColor(Color.rgb(20, 40, 60));
        mGameView.setFocusableInTouchMode(true);
        mFrameLayout.addView(mGameView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(Runnable runnable) {
        GL_THREAD.execute(runnable);
    }

    /** Gives the game view the input focus back, as after an overlay closes. */
    public void focus() {
        mGameView.requestFocus();
    }
}
