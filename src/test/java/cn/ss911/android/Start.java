/*
 * Finds the launcher activity through the package manager instead of naming it, starts it with the
 * launch intent, then walks the visible view tree for text and draws the window into a PNG. The
 * only assertion is that some visible text was found.
 */
package cn.ss911.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on Robolectric as its host: the manifest's application and launcher activity
 * (the consent screen). Prints the screen's texts and leaves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("cn.ss911.android");
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        // The cast to Activity lets buildActivity take a class read from the manifest, and passing
        // the launch intent gives the activity the same intent a real start would.
        View root = Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch)
                .setup().get().getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Launched " + launcher.getName() + ", on screen:\n" + texts);

        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(texts.length() > 0);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view ends the walk for its whole subtree, since none of its children can be on
        // screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so each listed line is visible wording, indented by two
        // spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
