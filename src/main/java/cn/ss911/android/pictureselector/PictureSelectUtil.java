package cn.ss911.android.pictureselector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import cn.ss911.android.PictureUtil;

import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.engine.ImageEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * 图片选择：打开相册，结果由 MainActivity.onActivityResult (188) 交给脚本
 */
public class PictureSelectUtil {
    // Size limits of the pictures handed to the script; MainActivity resets them after each result.
    public static int maxWidth = 0;
    public static int maxHeight = 0;

    // The selector needs an image engine: the pictures are shown straight from their path or uri.
    private static final ImageEngine IMAGE_ENGINE = new ImageEngine() {
        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            imageView.setImageURI(Uri.parse(url));
        }

        // The size arguments are ignored; the image is set at its own size.
        @Override
        public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
            imageView.setImageURI(Uri.parse(url));
        }

        @Override
        public void loadAlbumCover(Context context, String url, ImageView imageView) {
            imageView.setImageURI(Uri.parse(url));
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            imageView.setImageURI(Uri.parse(url));
        }

        // Nothing is queued, so pausing and resuming have nothing to do.
        @Override
        public void pauseRequests(Context context) {
        }

        @Override
        public void resumeRequests(Context context) {
        }
    };

    /**
     * 打开相册选择最多 maxNum 张图片；width、height 都大于 0 时结果缩小到这个范围内
     */
    public static void selectPicture(final int maxNum, int width, int height) {
        // Kept in static fields so the result handler can read them after the gallery returns. A
        // new call overwrites the previous limits.
        maxWidth = width;
        maxHeight = height;
        final Activity activity = Cocos2dxHelper.getActivity();
        // The selector is opened on the UI thread because this may be called from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PictureSelector.create(activity)
                        .openGallery(SelectMimeType.ofImage())
                        .setSelectorUIStyle(PictureUtil.getStyle(activity))
                        .setImageEngine(IMAGE_ENGINE)
                        .setMaxSelectNum(maxNum)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        });
    }

    /**
     * 缩小图片：返回按比例缩小到 maxWidth x maxHeight 以内的副本路径；
     * 本来就不超出、限制不大于 0 或读不出图片时返回原路径
     */
    public static String donwSize(String path, int maxWidth, int maxHeight) {
        Context ctx = Cocos2dxActivity.getContext();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size and mime type; no pixels are decoded.
        decode(ctx, path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return path;
        }
        // E.g. 4000x3000 into 1080x1080: min(0.27, 0.36) = 0.27 gives 1080x810.
        float scale = Math.min((float) maxWidth / options.outWidth, (float) maxHeight / options.outHeight);
        if (scale >= 1) {
            return path;
        }
        // max(1, ...) keeps a very thin image from rounding a side to 0.
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        // decode at the largest power-of-two reduction that still covers the target size
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // In the example, 4000/2 = 2000 ≥ 1080 and 3000/2 = 1500 ≥ 810 give 2. Then 4000/4 = 1000
        // < 1080 stops, so a 2000x1500 bitmap is decoded.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        // Read from the bounds pass. PNG stays PNG, which keeps transparency; everything else is
        // written as JPEG.
        boolean png = "image/png".equals(options.outMimeType);
        Bitmap bitmap = decode(ctx, path, options);
        if (bitmap == null) {
            return path;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The nanoTime name keeps repeated calls from overwriting earlier copies. Files go to the
        // cache dir and are not deleted here.
        File out = new File(ctx.getCacheDir(), "donwsize_" + System.nanoTime() + (png ? ".png" : ".jpg"));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception e) {
            // On a write failure the original path is returned and the partial file is left
            // behind.
            return path;
        }
        return out.getAbsolutePath();
    }

    // The picker gives file paths or content uris.
    private static Bitmap decode(Context ctx, String path, BitmapFactory.Options options) {
        try (InputStream in = path.startsWith("content://")
                ? ctx.getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        }
    }
}
