/*
 * Robolectric tests for PictureSelectUtil: opening the image gallery for a result, and shrinking a
 * picture, given as a file path or a content URI, to fit width and height limits. setUp builds a
 * fresh Cocos2dxActivity for each test. The helpers encode a blank bitmap as PNG or JPEG bytes,
 * write them under that activity's files folder, and read back only a file's size and mime type.
 * The results are checked through Robolectric shadows and through the selector library's shared
 * config.
 */
package cn.ss911.android.pictureselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * NATIVE graphics makes Robolectric really encode and decode bitmaps, so compress writes real
 * image bytes and the bounds decode reports true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSelectUtilTest {
    /**
     * The gallery test reads the started intent from this activity's shadow.
     */
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
    }

    /**
     * The pixels are blank, so only the size and format matter; the quality of 90 only changes
     * JPEG output, since PNG is lossless.
     */
    private byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * Returns an absolute path, the form that donwSize is given and returns.
     */
    private String file(String name, byte[] data) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    /**
     * With inJustDecodeBounds set, decodeStream loads no pixels and only fills outWidth, outHeight
     * and outMimeType.
     */
    private BitmapFactory.Options bounds(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    @Test
    public void openerStartsTheGalleryForResult188() {
        // the selector ignores a call within 600 ms of the clock's start (a double click)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        PictureSelectUtil.selectPicture(3, 640, 480);
        assertEquals(640, PictureSelectUtil.maxWidth);
        assertEquals(480, PictureSelectUtil.maxHeight);

        // This takes the next recorded startActivityForResult from the activity; the request code
        // must be the library's CHOOSE_REQUEST.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PictureConfig.CHOOSE_REQUEST, started.requestCode);
        assertEquals(PictureSelectorSupporterActivity.class.getName(), started.intent.getComponent().getClassName());
        // The options chosen by selectPicture are read back from the library's process-wide
        // SelectorProviders singleton.
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        assertEquals(3, config.maxSelectNum);
        assertEquals(SelectMimeType.ofImage(), config.chooseMode);
        assertTrue(config.selectorStyle.getSelectMainStyle().isSelectNumberStyle());

        // Building the gallery from the started intent checks that the intent really opens a
        // screen whose first fragment has a view.
        PictureSelectorSupporterActivity gallery =
                Robolectric.buildActivity(PictureSelectorSupporterActivity.class, started.intent).setup().get();
        assertNotNull(gallery.getSupportFragmentManager().getFragments().get(0).getView());
    }

    @Test
    public void largePicturesAreScaledIntoTheLimitsKeepingProportions() throws Exception {
        // Fitting 400x200 into 100x100 scales by min(100/400, 100/200) = 0.25, which gives 100x50;
        // the result is a new file that is still PNG.
        String path = file("large.png", picture(400, 200, Bitmap.CompressFormat.PNG));
        String copy = PictureSelectUtil.donwSize(path, 100, 100);
        assertNotEquals(path, copy);
        BitmapFactory.Options options = bounds(copy);
        assertEquals(100, options.outWidth);
        assertEquals(50, options.outHeight);
        assertEquals("image/png", options.outMimeType);
        // The source file must stay untouched at 400 pixels wide.
        assertEquals(400, bounds(path).outWidth);

        // For the content URI, the resolver serves the JPEG bytes below. Fitting 90x300 into
        // 120x150 scales by min(1.33, 0.5) = 0.5, which gives 45x150: the height limit decides,
        // even though the width already fits.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = picture(90, 300, Bitmap.CompressFormat.JPEG);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg));
        options = bounds(PictureSelectUtil.donwSize(uri.toString(), 120, 150));
        assertEquals(45, options.outWidth);
        assertEquals(150, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void smallOrUnreadablePicturesAndZeroLimitsKeepThePath() throws Exception {
        // A picture exactly at the limits, zero limits, bytes that are not an image and a file
        // that does not exist all give back the input path unchanged.
        String small = file("small.jpg", picture(50, 40, Bitmap.CompressFormat.JPEG));
        assertEquals(small, PictureSelectUtil.donwSize(small, 50, 40));
        assertEquals(small, PictureSelectUtil.donwSize(small, 0, 0));
        String broken = file("broken.jpg", "not a picture".getBytes());
        assertEquals(broken, PictureSelectUtil.donwSize(broken, 10, 10));
        String missing = new File(activity.getFilesDir(), "missing.jpg").getAbsolutePath();
        assertEquals(missing, PictureSelectUtil.donwSize(missing, 10, 10));
    }
}
