package cn.belrelin.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ScriptSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    private Cocos2dxActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Cocos2dxActivity.class);
        FileHelper.init(activity);
        // Clears the recorded script calls, so each test sees only its own.
        ScriptSide.clear();
    }

    private Intent pickerFor(String json) {
        FileHelper.create(5).selectFile(json);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 3000 is FileHelper's request code; the results below must carry the same code.
        assertEquals(3000, started.requestCode);
        // The started intent wraps the picker, which sits in EXTRA_INTENT.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pickedFilesAreCopiedAndReported() throws Exception {
        // Extensions match regardless of case and are deduplicated: MP4 and mp4 give one
        // video/mp4. The first mime type is also the intent's type.
        Intent picker = pickerFor("{\"multi\":true,\"type\":\"video\",\"exts\":[\"MP4\",\"mov\",\"mp4\"]}");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/mp4", picker.getType());
        assertArrayEquals(new String[] {"video/mp4", "video/quicktime"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // two documents whose provider gives no display name
        Uri one = Uri.parse("content://media/external/video/1");
        Uri two = Uri.parse("content://media/external/video/2");
        shadowOf(activity.getContentResolver()).registerInputStream(one, new ByteArrayInputStream("clip1".getBytes()));
        shadowOf(activity.getContentResolver()).registerInputStream(two, new ByteArrayInputStream("clip2".getBytes()));
        // Both uris go into ClipData, as a multi-select result delivers them.
        ClipData clips = ClipData.newRawUri("", one);
        clips.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clips);
        FileHelper.onActivityResult(3000, Activity.RESULT_OK, result);
        // The callback arrives asynchronously, so the test waits up to 2 s for it.
        String call = ScriptSide.await("FileHelper.onSelectFileCallback", 2000);
        // Without display names the copies are named file_temp<n>.dat in pick order, numbered from
        // 1.
        File first = new File(activity.getFilesDir(), "file_temp1.dat");
        File second = new File(activity.getFilesDir(), "file_temp2.dat");
        // 5 is the id from create(5). The payload is "type`paths" with the paths comma-joined.
        assertEquals("FileHelper.onSelectFileCallback(5, \"video`" + first + "," + second + "\")", call);
        assertEquals("clip1", new String(Files.readAllBytes(first.toPath())));
        assertEquals("clip2", new String(Files.readAllBytes(second.toPath())));
    }

    @Test
    public void unknownOrMissingExtensionsAllowAnyType() {
        Intent picker = pickerFor("{\"exts\":[\"xyz\",\"png\"]}");
        assertEquals("*/*", picker.getType());
        assertEquals(null, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(false, picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // Unparsable JSON falls back to the same unfiltered picker.
        picker = pickerFor("not json");
        assertEquals("*/*", picker.getType());
        assertEquals(null, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void cancelledPickIsReportedAsCancel() throws Exception {
        assertEquals("image/jpeg", pickerFor("{\"type\":\"image\",\"exts\":[\"jpg\"]}").getType());
        // A cancel is reported as "type`cancel".
        FileHelper.onActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertEquals("FileHelper.onSelectFileCallback(5, \"image`cancel\")",
                ScriptSide.await("FileHelper.onSelectFileCallback", 2000));
        // A result with another request code is ignored. The sleep gives a stray asynchronous call
        // time to arrive before the count is checked.
        FileHelper.onActivityResult(1234, Activity.RESULT_OK, new Intent());
        Thread.sleep(100);
        assertEquals(1, ScriptSide.calls().size());
    }
}
