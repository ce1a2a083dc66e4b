/*
 * Lets native code pick files through the system document picker and receive copies of them. init
 * stores the Activity and create makes the helper that results go to. selectFile turns JSON
 * options into an ACTION_OPEN_DOCUMENT intent with MIME filters. The host activity must pass its
 * results to onActivityResult, which copies each chosen URI into the app's files dir. That method
 * then sends native code one "type`payload" message on the GL thread, where the payload is the
 * comma-joined copy paths or "cancel".
 */
package cn.belrelin.lib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHelper {
    private static final String TAG = "FileHelper";
    /**
     * Request code for the picker; onActivityResult returns at once for any other code, so other
     * results pass through untouched.
     */
    private static final int REQUEST_OPEN_FILE = 3000;

    /**
     * Set by init and shared by every helper; while it is null, selectFile reports cancel and
     * copies return null.
     */
    private static Activity mActivity;
    /**
     * The most recently created helper; onActivityResult reads its tag and bizType, so only the
     * latest create call receives results.
     */
    private static FileHelper current;

    private int tag;
    /**
     * Prefix of every callback message, e.g. "video`cancel"; selectFileImpl overwrites it from the
     * options' "type".
     */
    private String bizType = "file";

    // Native JNI
    private static native void onSelectFileCallback(int tag, String str);

    public static void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Posts the native call to the GL thread; it is skipped when no helper had been created at
     * posting time.
     */
    private static void notifyCallback(int tag, String msg) {
        final FileHelper helper = current;

        HYHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (helper != null) {
                    onSelectFileCallback(tag, msg);
                }
            }
        });
    }

    /**
     * Registers the new helper as current before returning it, so a later selectFile on an older
     * helper still reports to this tag.
     */
    public static FileHelper create(int tag) {
        FileHelper helper = new FileHelper();
        current = helper;
        helper.tag = tag;
        return helper;
    }

    // selectFilesJs: {"multi":false,"type":"video","exts":["mp4"]}
    public void selectFile(final String selectFilesJs) {
        // Returns at once; the intent is built and launched on the UI thread, and the outcome
        // arrives later through onActivityResult.
        HYHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectFileImpl(mActivity, selectFilesJs);
            }
        });
    }

    private void selectFileImpl(final Activity activity, final String selectFilesJs) {
        if (activity == null) {
            // Reports with the bizType left by any earlier pick, "file" by default.
            notifyCallback(tag, bizType + "`" + "cancel");
            return;
        }

        // Resets the type so that unparseable options report "file" rather than an earlier pick's
        // type.
        bizType = "file";

        boolean multi = false;
        List<String> mimeTypes = new ArrayList<>();
        boolean unsupported = false;

        try {
            // Null options count as "{}"; malformed JSON is caught below and leaves the defaults
            // of single selection and any file type.
            JSONObject options = new JSONObject(selectFilesJs != null ? selectFilesJs : "{}");
            bizType = options.optString("type", "file");
            multi = options.optBoolean("multi", false);

            JSONArray exts = options.optJSONArray("exts");
            if (exts != null) {
                for (int i = 0; i < exts.length(); i++) {
                    // Lowercased so "MP4" matches; a missing entry becomes "" and counts as
                    // unsupported.
                    String extension = exts.optString(i, "").toLowerCase();
                    String mimeType = extToMime(extension);
                    if (mimeType == null) {
                        unsupported = true;
                    } else if (!mimeTypes.contains(mimeType)) {
                        mimeTypes.add(mimeType);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "json parse failed: " + e.getMessage());
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The list is empty when exts is absent, empty or all unknown.
        if (mimeTypes.isEmpty() || unsupported) {
            // An unknown extension allows any type, so no MIME list narrows the picker.
            intent.setType("*/*");
        } else {
            // With all extensions known, the first MIME type becomes the intent type and all of
            // them go to EXTRA_MIME_TYPES, which the picker honors instead, e.g. ["mp4","mov"]
            // gives type video/mp4 plus extra [video/mp4, video/quicktime].
            intent.setType(mimeTypes.get(0));
            // A single known type sets only the intent type, with no extra list.
            if (mimeTypes.size() > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
        }

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);

        try {
            // A failed launch reports cancel so native code is not left waiting for a result.
            activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_OPEN_FILE);
        } catch (Exception e) {
            Log.e(TAG, "startActivityForResult failed: " + e.getMessage());
            notifyCallback(tag, bizType + "`" + "cancel");
        }
    }

    /**
     * Runs on the host activity's result callback and answers exactly once per picker result:
     * either cancel or the list of paths.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OPEN_FILE) {
            return;
        }

        FileHelper helper = current;
        if (helper == null) {
            return;
        }

        String currentType = helper.bizType;
        if (resultCode != Activity.RESULT_OK || data == null) {
            notifyCallback(helper.tag, currentType + "`" + "cancel");
            return;
        }

        List<Uri> uris = new ArrayList<>();
        // Several picks arrive as ClipData and a single pick as getData; ClipData is checked
        // first.
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        } else {
            notifyCallback(FileHelper.current.tag, currentType + "`" + "cancel");
            return;
        }

        // Starts at 1 and rises for each URI, even after a failed copy, so the third URI always
        // gets index 3.
        int tempIndex = 1; // temp filename index
        String resultFilePath;

        StringBuilder sb = new StringBuilder();
        for (Uri uri : uris) {
            // A URI whose copy fails returns null and is left out of the list.
            resultFilePath = copyUriToInternal(mActivity, uri, tempIndex);
            if (resultFilePath != null) {
                // Paths are joined with commas, e.g. "video`<files dir>/a.mp4,<files dir>/b.mov".
                if (sb.length() > 0) sb.append(",");
                sb.append(resultFilePath);
            }

            tempIndex++;
        }

        // Reports cancel when every copy failed.
        if (sb.length() == 0) {
            notifyCallback(FileHelper.current.tag, currentType + "`" + "cancel");
        } else {
            notifyCallback(FileHelper.current.tag, currentType + "`" + sb.toString());
        }
    }

    /**
     * Names the copy after the URI's display name, streams the content into the files dir and
     * returns the absolute path; any exception yields null.
     */
    private static String copyUriToInternal(Activity activity, Uri uri, int index) {
        if (activity == null) {
            return null;
        }

        try {
            ContentResolver resolver = activity.getContentResolver();

            String name = null;
            String ext = "dat";
            // Reads only the first row for its display name; the cursor is closed in finally even
            // if reading throws.
            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        String displayName = cursor.getString(nameIndex);
                        if (displayName != null && displayName.length() > 0) {
                            // keep only the last path segment so the copy stays inside the files dir
                            name = new File(displayName).getName();

                            // The extension is taken after the last dot and a trailing dot is
                            // ignored, e.g. "a.b.mp4" gives "mp4" but "clip." keeps "dat"; it is
                            // used only in the fallback name, when the name is missing or its last
                            // segment is empty.
                            int dotIndex = displayName.lastIndexOf('.');
                            if (dotIndex >= 0 && dotIndex < displayName.length() - 1) {
                                ext = displayName.substring(dotIndex + 1);
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            InputStream inputStream = resolver.openInputStream(uri);
            if (inputStream == null) {
                return null;
            }

            // A file already there under the same name is overwritten, because FileOutputStream
            // truncates it.
            File baseDir = activity.getFilesDir();
            // Without a display name the copy is named file_temp<index>.<ext>, so each pick has its
            // own file.
            String fileName = name != null && name.length() > 0 ? name : "file_temp" + index + "." + ext;
            File outFile = new File(baseDir, fileName);

            FileOutputStream outputStream = null;
            byte[] buffer = new byte[8192];
            int size;
            try {
                outputStream = new FileOutputStream(outFile);
                // Copies in 8 KB chunks until read returns -1.
                while ((size = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, size);
                }
            } finally {
                // Closes the output and then the input, ignoring close errors so the path is still
                // returned.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }

            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "copyUriToInternal failed: " + e.getMessage());
            return null;
        }
    }

    private static String extToMime(String ext) {
        if (ext == null) {
            return null;
        }

        switch (ext) {
            // image
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "webp":
            case "gif":
                // The image subtype is the extension itself, e.g. "png" yields "image/png".
                return "image/" + ext;

            // video
            case "mp4":
                return "video/mp4";
            case "mov":
                return "video/quicktime";

            // audio
            case "mp3":
            // Both "mp3" and "mpeg" map to the audio type.
            case "mpeg":
                return "audio/mpeg";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/wav";
            case "ogg":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            case "m4a":
                return "audio/mp4";

            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain";
            case "json":
                return "application/json";
        }

        return null;
    }
}
