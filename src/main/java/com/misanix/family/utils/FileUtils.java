/*
 * Appends one text line plus a newline to record.txt in a DDWX folder on external storage,
 * creating the folder when needed; write errors are only printed.
 */
package com.misanix.family.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    /**
     * 在 DDWX/record.txt 后面追加一行观看记录。
     */
    public static void record(String line) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DDWX");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "record.txt"), true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
