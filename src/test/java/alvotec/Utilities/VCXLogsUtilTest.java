/*
 * Checks VCXLogsUtil.writeLogs against logcat output. A line is logged, writeLogs runs, and write
 * waits until logcat no longer holds the message, the sign that the copy is done. setUp resets the
 * static LogId and util so each test starts with a fresh instance. The first test covers which
 * tags are copied. The second fills files to 200 KB to drive the switch between outputFile_1 and
 * outputFile_2 and the fileBoolean preference.
 */
package alvotec.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alvotec.RoomTest;

/** The rules that client logs rest on: what writeLogs copies from logcat, and into which file. */
@RunWith(RobolectricTestRunner.class)
public class VCXLogsUtilTest {
    private VCXLogsUtil logs;

    @Before
    public void setUp() {
        VCXConstant.LogId = null;
        VCXLogsUtil.vcxLogsUtil = null;
        logs = VCXLogsUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs a line under LogId, has writeLogs copy it, and waits until logcat is cleared of it. */
    private void write(String message) throws Exception {
        // Logged under the current LogId, which must already be set or the line is not copied.
        Log.d(VCXConstant.LogId, message);
        logs.writeLogs();
        // Reads logcat -d on each poll; the message's absence shows that writeLogs has taken it
        // and cleared the log.
        RoomTest.waitFor(() -> !new String(new ProcessBuilder("logcat", "-d").start().getInputStream()
                .readAllBytes()).contains(message));
    }

    /** Fills a log file to 200 KB. */
    private static void fill(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            // Appends 200 KB of zero bytes, which the test expects is enough to make writeLogs
            // switch files.
            out.write(new byte[200 * 1024]);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void writeLogsCopiesOnlyLinesOfLogIdOrLibjingleAndNothingWhileLogIdIsNull() throws Exception {
        Log.d("filter", "before");
        logs.writeLogs();
        // With LogId null nothing is written, yet "before" is copied once LogId matches, so it
        // stays in logcat until then.
        assertEquals(0, logs.outputFile_1.length());
        VCXConstant.LogId = "filter";
        Log.d("libjingle", "jingle");
        Log.d("other", "dropped");
        write("after");
        String file = read(logs.outputFile_1);
        assertTrue(file.contains("D/filter: before\n") && file.contains("D/libjingle: jingle\n"));
        assertTrue(file.contains("D/filter: after\n"));
        assertFalse(file.contains("dropped"));
    }

    @Test
    public void writeLogsFillsFileOneThenFileTwoThenAlternatesTheFileItClears() throws Exception {
        VCXConstant.LogId = "rotation";
        write("first");
        // With file 1 full, the next lines go to file 2.
        fill(logs.outputFile_1);
        write("second");
        assertTrue(read(logs.outputFile_1).startsWith("D/rotation: first\n"));
        assertEquals("D/rotation: second\n", read(logs.outputFile_2));
        fill(logs.outputFile_2);
        // With file 2 also full, writeLogs clears file 1, writes there, and sets fileBoolean true.
        write("third");
        assertEquals("D/rotation: third\n", read(logs.outputFile_1));
        assertTrue(logs.sharedPreferences.getBoolean("fileBoolean", false));
        fill(logs.outputFile_1);
        // With file 1 full again, file 2 is cleared and written, and fileBoolean turns false.
        write("fourth");
        assertEquals("D/rotation: fourth\n", read(logs.outputFile_2));
        assertFalse(logs.sharedPreferences.getBoolean("fileBoolean", true));
        // file 1 is read first, and its zero fill shows as a line of \x00 characters.
        assertTrue(logs.readLogsFromFile().matches("A : D/rotation: third\nA : \\x00+\nAN : D/rotation: fourth\n"));
    }
}
