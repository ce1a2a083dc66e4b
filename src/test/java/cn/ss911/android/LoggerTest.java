/*
 * Checks Logger on shadowed, mounted external storage. Lines go to the newest existing log file
 * under game/logs, and lines below the configured level are dropped. Once the current file passes
 * about 1 KB, lines go to a new file. After the remembered file name is cleared, as on a restart,
 * the logger finds the newest file again.
 */
package cn.ss911.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** As after a restart: the current file is not known yet. */
    private static void restart() throws Exception {
        // Clears the static mCurLogFileName by reflection, so the next line must find its file
        // anew.
        Field name = Logger.class.getDeclaredField("mCurLogFileName");
        name.setAccessible(true);
        name.set(null, null);
    }

    @Test
    public void linesGoToTheNewestFileUntilItPassesTheSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(Environment.getExternalStorageDirectory(), "game/logs");
        logs.mkdirs();
        // Both files start empty; the second sorts later by name and is expected to receive the
        // lines.
        File older = new File(logs, "log_20240101120000100.log");
        File newest = new File(logs, "log_20240102120000100.log");
        older.createNewFile();
        newest.createNewFile();
        restart();
        // With level 1, info lines are written and debug lines are dropped.
        Logger.init("game", 1);

        Logger.i("hello");
        Logger.d("below the level");
        // Each line is the level padded to five characters, a yyyy-MM-dd/HH:mm:ss time and the
        // message, ended by CRLF.
        assertTrue(text(newest).matches("\\[level =  INFO\\]\\[time = \\d{4}-\\d\\d-\\d\\d/[\\d:]{8}\\]\\[INFO = hello\\]\r\n"));
        assertEquals(0, older.length());

        for (int i = 0; i < 20; i++) {
            Logger.w("line " + i);
        }
        String[] files = logs.list();
        Arrays.sort(files);
        // Twenty warnings create a third file that sorts after both existing names, so it is at
        // index 2.
        File rolled = new File(logs, files[2]);
        // The old file ends just past 1024 bytes: the line that crosses the limit stays in it, and
        // the next line goes to the new file.
        assertTrue(newest.length() > 1024 && newest.length() < 1100);
        assertTrue(text(rolled).startsWith("[level =  WARN]"));

        restart();
        // After the restart the rolled file is the newest, so the error line is appended to it.
        Logger.e("after the restart");
        assertTrue(text(rolled).endsWith("[ERROR = after the restart]\r\n"));
    }
}
