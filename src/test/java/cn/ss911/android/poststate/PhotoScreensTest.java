/*
 * End-to-end Robolectric tests for the game's photo screens. One is a post screen that picks
 * photos into a grid and removes one in a preview pager. The other is a head-picture screen that
 * picks a photo, crops it and passes the cropped file's path to the Lua side. The Media provider
 * stands in for the device media store that the picker queries. Robolectric does not launch
 * started activities, so opened() builds each requested screen from its intent, and answered()
 * returns a finished screen's result to the screen that opened it. The calls made toward the
 * script are read from ScriptSide, which setUp clears.
 */
package cn.ss911.android.poststate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ss911.android.MainActivity;
import cn.ss911.android.R;
import cn.ss911.android.Utils;

import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.iwf.photopicker.PhotoPagerActivity;
import me.iwf.photopicker.PhotoPickerActivity;

import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest {
    /**
     * Built fresh for each test; the post and head screens are started from it through static
     * calls.
     */
    private MainActivity game;
    /**
     * A date_added counter: each photo() call gives 1, 2, ..., so each photo is newer than the one
     * before.
     */
    private int added;

    /** The device's media store, as far as the picker reads it. */
    public static class Media extends ContentProvider {
        /**
         * Passing null to create gives an in-memory database, which is empty for each test run.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("CREATE TABLE images (_data TEXT, date_added INTEGER)");
            return true;
        }
        /**
         * Every URI reads the single images table; insert appends the new row id to the URI it was
         * given.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("images", columns, where, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Written before MainActivity is built, so the flag is already stored when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ss911_sp", Context.MODE_PRIVATE).edit()
                .putBoolean("isAgreePrivate", true).commit();
        // Granted up front, so reading images needs no runtime permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registered under MediaStore.AUTHORITY, so resolver calls on media URIs such as
        // EXTERNAL_CONTENT_URI reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after MainActivity has started, so any calls made during its startup are not
        // counted.
        ScriptSide.clear();
    }

    /** Saves a photo and adds it to the media store, newer than the last; returns its path. */
    private String photo(String name, int size) throws Exception {
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DATE_ADDED, ++added);
        game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getAbsolutePath();
    }

    /** Starts the screen that from asked for, as the system would. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Running the main looper first lets any posted work that starts the screen run. The
        // screen is then built with its starting intent, so it gets that intent's extras.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Hands the closed screen's answer to the one that opened it. */
    private static void answered(Activity to, Activity closed) {
        // The closed screen must have finished. Its result code and data are delivered to the
        // opener through onActivityResult, and the looper is run again for any work posted in
        // response.
        assertTrue(closed.isFinishing());
        shadowOf(to).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity picker, int position) {
        // The picker lists photos in a ListView with the id android.R.id.list; the position is
        // that row's index.
        shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(position);
    }

    @Test
    public void postStateShowsThePickedPhotosAndDropsOneInThePreview() throws Exception {
        String big = photo("big.png", 800);
        photo("small.png", 100);
        PostStateActivity.showPostStateActivity();
        PostStateActivity screen = opened(game, PostStateActivity.class);
        screen.findViewById(R.id.ssbtn_take_photo).performClick();
        PhotoPickerActivity picker = opened(screen, PhotoPickerActivity.class);
        tap(picker, 0);
        tap(picker, 1);
        picker.findViewById(android.R.id.button1).performClick();
        answered(screen, picker);
        RecyclerView grid = screen.findViewById(R.id.ssview_recycler);
        // Two picked photos give two grid cells.
        assertEquals(2, grid.getChildCount());
        // decoded halved while it still covers its cell (a quarter of the grid's width)
        Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap();
        // Example: if the grid is 1000 wide, a cell is 250. The 800 photo halved once is 400,
        // which still covers 250; halving again gives 200, which would not. So 400 is expected,
        // which lies in [250, 500).
        assertTrue(shown.getWidth() >= grid.getWidth() / 4 && shown.getWidth() < grid.getWidth() / 2);

        grid.getChildAt(0).performClick();
        PhotoPagerActivity pager = opened(screen, PhotoPagerActivity.class);
        pager.findViewById(android.R.id.button1).performClick();
        pager.onBackPressed();
        // Removing the first cell's photo leaves only big.png, so the first cell is expected to
        // hold small.png, the newer photo.
        assertEquals(Arrays.asList(big), shadowOf(pager).getResultIntent().getStringArrayListExtra("SELECTED_PHOTOS"));
        answered(screen, pager);
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void headPictureIsCroppedAndItsPathReachesLua() throws Exception {
        photo("head.png", 300);
        // Handler 7 is the first argument expected in the callLuaFunctionWithString call below.
        Utils.setLuaHandler(7);
        TakeHeadActivity.takeHeadPic();
        TakeHeadActivity screen = opened(game, TakeHeadActivity.class);
        PhotoPickerActivity picker = opened(screen, PhotoPickerActivity.class);
        tap(picker, 0);
        answered(screen, picker);

        CropImageActivity crop = opened(screen, CropImageActivity.class);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        // Saving the crop may finish off the main thread, so this polls up to 500 × 20 ms = 10 s,
        // running the main looper each round until the crop screen finishes.
        for (int i = 0; i < 500 && !crop.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        answered(screen, crop);
        File out = new File(screen.getFilesDir(), TakeHeadActivity.CROP_NAME);
        assertTrue(out.length() > 0);
        // Waits up to 2000 ms for the call, since it may arrive after the crop result is handled.
        String call = ScriptSide.await("callLuaFunctionWithString", 2000);
        assertTrue(call, call.startsWith("callLuaFunctionWithString(7, ") && call.contains("\"cmd\":\"cropedPath\""));
        // The path is compared after unescaping, because Android's JSON writer escapes '/' as
        // '\/'.
        assertTrue(call, call.replace("\\/", "/").contains(out.getAbsolutePath()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelAnywhereClosesTheHeadScreen() throws Exception {
        photo("head.png", 50);
        // Built without going through MainActivity; on start it is expected to open the picker by
        // itself.
        TakeHeadActivity picking = Robolectric.buildActivity(TakeHeadActivity.class).setup().get();
        PhotoPickerActivity picker = opened(picking, PhotoPickerActivity.class);
        // Back in the picker, and later back in the crop screen, act as a cancel: each one must
        // close the head screen, and neither may call the script.
        picker.onBackPressed();
        answered(picking, picker);
        assertTrue(picking.isFinishing());

        TakeHeadActivity cropping = Robolectric.buildActivity(TakeHeadActivity.class).setup().get();
        picker = opened(cropping, PhotoPickerActivity.class);
        tap(picker, 0);
        answered(cropping, picker);
        CropImageActivity crop = opened(cropping, CropImageActivity.class);
        crop.onBackPressed();
        answered(cropping, crop);
        assertTrue(cropping.isFinishing());
        assertTrue(ScriptSide.calls().isEmpty());
    }
}
