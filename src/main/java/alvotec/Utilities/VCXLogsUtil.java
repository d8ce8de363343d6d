/*
 * Captures logcat output into two rotating files under the app's external storage and reads them
 * back. writeLogs measures the files and picks one to append to or clear. writeLogsFile dumps
 * logcat, keeps lines matching VCXConstant.LogId or "libjingle", appends them and then clears
 * logcat. A shared-preferences flag remembers which full file to recycle next, while the enable
 * switch is held only in memory.
 */
package alvotec.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.regex.Pattern;

public class VCXLogsUtil {

    /**
     * Single shared instance; the Context given on the first getInstance call fixes the file paths
     * and preferences used afterwards.
     */
    public static VCXLogsUtil vcxLogsUtil;
    /**
     * Starts false and is not persisted, so a new process has logging off until enableLogs(true)
     * is called.
     */
    boolean logsEnable;
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    private String filename_1 = "log_File_1.txt", filename_2 = "log_File_2.txt";
    private String filepath = "ALVOTEC";
    File outputFile_1, outputFile_2;
    /**
     * Sizes in whole kilobytes, refreshed only by sizeOfLogFile, so they can be stale between
     * calls.
     */
    long file_1_Size = 0, file_2_Size = 0;

    /**
     * Both log files sit in the "ALVOTEC" folder of the app's external files directory.
     */
    private VCXLogsUtil(Context context) {
        sharedPreferences = context.getSharedPreferences("sharedPerferences", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        outputFile_1 = new File(context.getExternalFilesDir(filepath), filename_1);
        outputFile_2 = new File(context.getExternalFilesDir(filepath), filename_2);
    }

    public static VCXLogsUtil getInstance(Context context) {
        if (vcxLogsUtil == null) {
            vcxLogsUtil = new VCXLogsUtil(context);
        }
        return vcxLogsUtil;
    }

    public void enableLogs(boolean logsEnable) {
        this.logsEnable = logsEnable;
    }

    public boolean getLogsEnable() {
        return logsEnable;
    }

    public void writeLogs() {
        // Two log files of up to 200 KB each; when both are full, alternate which one is cleared and rewritten.
        sizeOfLogFile(1);
        // Integer division truncates, so 204,799 bytes counts as 199 KB and is still appended to;
        // a file grows past 200 KB before it counts as full.
        if (file_1_Size < 200) {
            writeLogsFile(1);
        } else {
            sizeOfLogFile(2);
            if (file_2_Size < 200) {
                writeLogsFile(2);
            } else {
                // Defaults to false, so file 1 is recycled first; the flag flips after each
                // recycle so the older file goes next.
                boolean fileBoolean = sharedPreferences.getBoolean("fileBoolean", false);
                if (!fileBoolean) {
                    cleanLogsFile(1);
                    writeLogsFile(1);
                    editor.putBoolean("fileBoolean", true);
                    // commit writes synchronously, so the choice survives a restart.
                    editor.commit();
                } else {
                    cleanLogsFile(2);
                    writeLogsFile(2);
                    editor.putBoolean("fileBoolean", false);
                    editor.commit();
                }
            }
        }
    }

    public void sizeOfLogFile(int i) {
        if (i == 1) {
            long length = outputFile_1.length();
            file_1_Size = length / 1024;
        } else {
            long length = outputFile_2.length();
            file_2_Size = length / 1024;
        }
    }

    public void writeLogsFile(int i) {
        try {
            FileOutputStream out;
            if (i == 1) {
                out = new FileOutputStream(outputFile_1, true);
            } else {
                out = new FileOutputStream(outputFile_2, true);
            }
            // logcat -d prints the current buffer and exits, so the read loop below ends.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "", linesToWrite = "";
            Pattern pattern = null;
            // Without a tag nothing is written and logcat is left uncleared.
            if (VCXConstant.LogId == null) {
                process.destroy();
                out.close();
                return;
            } else {
                // LogId is used as a regular expression, so any regex characters in it act as
                // syntax; a line is kept if it contains a match for either alternative.
                pattern = Pattern.compile(VCXConstant.LogId + "|libjingle", 0);
            }
            while ((line = bufferedReader.readLine()) != null) {
                if ((pattern == null) || pattern.matcher(line).find()) {
                    linesToWrite = linesToWrite + line;
                    linesToWrite+='\n';
                }
            }
            process.destroy();
            try {
                OutputStreamWriter myOutWriter = new OutputStreamWriter(out);
                myOutWriter.append(linesToWrite);
                // Clearing after the dump means the next tick sees only newer lines, so the file
                // gets no duplicates; lines logged between dump and clear are lost.
                clearLogsOfLogcat();
                myOutWriter.close();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opening a PrintWriter on the file truncates it to zero length; printing the empty string
     * adds nothing.
     */
    public void cleanLogsFile(int i) {
        try {
            PrintWriter writer;

            if (i == 1) {
                writer = new PrintWriter(outputFile_1);
            } else {
                writer = new PrintWriter(outputFile_2);
            }
            writer.print("");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearLogsOfLogcat() {
        try {
            Process process = new ProcessBuilder()
                    .command("logcat", "-c")
                    .redirectErrorStream(true)
                    .start();
            // Blocks until the clear has finished.
            process.waitFor();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefixes file 1 lines with "A : " and file 2 lines with "AN : ". An IOException, such as
     * file 1 not existing yet, ends reading and returns what was gathered, skipping file 2.
     */
    public String readLogsFromFile() {
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(outputFile_1));
            String line;

            while ((line = br.readLine()) != null) {
                text.append("A : " + line);
                text.append('\n');
            }
            br.close();
            br = new BufferedReader(new FileReader(outputFile_2));
            while ((line = br.readLine()) != null) {
                text.append("AN : " + line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
        }

        return text.toString();
    }


}
