package cn.ss911.android.poststate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ss911.android.MainActivity;
import cn.ss911.android.R;
import cn.ss911.android.Utils;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest {
    private MainActivity game;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("ss911_sp", Context.MODE_PRIVATE).edit()
                .putBoolean("isAgreePrivate", true).commit();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptSide.clear();
    }

    private String photo(String name, int size) throws Exception {
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Runs what the static opener posted and starts the screen it asked for. */
    private <T extends Activity> T opened(Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static Intent picked(String key, Object value) {
        Intent data = new Intent();
        if (value instanceof String) {
            data.putExtra(key, (String) value);
        } else {
            data.putStringArrayListExtra(key, new ArrayList<>(Arrays.asList((String[]) value)));
        }
        return data;
    }

    private static Bitmap shown(RecyclerView grid, int position) {
        ImageView cell = (ImageView) grid.findViewHolderForAdapterPosition(position).itemView;
        return ((BitmapDrawable) cell.getDrawable()).getBitmap();
    }

    @Test
    public void postStateShowsThePickedPhotosAndPreviewsOnTap() throws Exception {
        PostStateActivity.showPostStateActivity();
        PostStateActivity screen = opened(PostStateActivity.class);
        screen.findViewById(R.id.ssbtn_take_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PostStateActivity.REQUEST_CODE, pick.requestCode);
        assertEquals("me.iwf.photopicker.PhotoPickerActivity", pick.intent.getComponent().getClassName());
        assertEquals(9, pick.intent.getIntExtra("MAX_COUNT", 0));
        assertTrue(pick.intent.getBooleanExtra("SHOW_CAMERA", false));
        assertTrue(pick.intent.getBooleanExtra("SHOW_GIF", false));

        String big = photo("big.png", 800);
        String missing = new File(game.getFilesDir(), "missing.png").getAbsolutePath();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                picked("SELECTED_PHOTOS", new String[] {big, missing}));
        RecyclerView grid = screen.findViewById(R.id.ssview_recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        // decoded halved while it still covers its cell (a quarter of the grid's width)
        Bitmap shown = shown(grid, 0);
        assertTrue(shown.getWidth() >= grid.getWidth() / 4 && shown.getWidth() < grid.getWidth() / 2);
        assertNull(shown(grid, 1));

        grid.getChildAt(1).performClick();
        ShadowActivity.IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PostStateActivity.REQUEST_CODE, preview.requestCode);
        assertEquals("me.iwf.photopicker.PhotoPagerActivity", preview.intent.getComponent().getClassName());
        assertEquals(1, preview.intent.getIntExtra("current_item", -1));
        assertEquals(Arrays.asList(big, missing), preview.intent.getStringArrayListExtra("photos"));

        shadowOf(screen).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        shadowOf(screen).receiveResult(preview.intent, Activity.RESULT_OK, picked("SELECTED_PHOTOS", new String[] {big}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void headPictureIsCroppedAndItsPathReachesLua() throws Exception {
        Utils.setLuaHandler(7);
        TakeHeadActivity.takeHeadPic();
        TakeHeadActivity screen = opened(TakeHeadActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TakeHeadActivity.PIC_SELECT, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra("HEAD_PIC", false));

        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked("SELECTED_HEAD_PIC", photo("head.png", 300)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        File out = new File(screen.getFilesDir(), TakeHeadActivity.CROP_NAME);
        assertEquals(Uri.fromFile(out), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        for (int i = 0; i < 500 && !cropScreen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        assertTrue(out.length() > 0);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        String call = ScriptSide.await("callLuaFunctionWithString", 2000);
        assertTrue(call, call.startsWith("callLuaFunctionWithString(7, ") && call.contains("\"cmd\":\"cropedPath\""));
        assertTrue(call, call.replace("\\/", "/").contains(out.getAbsolutePath()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelAnywhereClosesTheHeadScreen() throws Exception {
        TakeHeadActivity picking = Robolectric.buildActivity(TakeHeadActivity.class).setup().get();
        shadowOf(picking).receiveResult(shadowOf(picking).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(picking.isFinishing());

        TakeHeadActivity emptyPick = Robolectric.buildActivity(TakeHeadActivity.class).setup().get();
        shadowOf(emptyPick).receiveResult(shadowOf(emptyPick).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        assertTrue(emptyPick.isFinishing());

        TakeHeadActivity cropping = Robolectric.buildActivity(TakeHeadActivity.class).setup().get();
        shadowOf(cropping).receiveResult(shadowOf(cropping).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked("SELECTED_HEAD_PIC", photo("head.png", 50)));
        shadowOf(cropping).receiveResult(shadowOf(cropping).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cropping.isFinishing());
        assertTrue(ScriptSide.calls().isEmpty());
    }
}
