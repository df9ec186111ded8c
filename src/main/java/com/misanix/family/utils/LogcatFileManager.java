/*
 * Copies logcat output into a timestamped file under a given folder. A lazily created singleton
 * holds at most one running logcat process. start replaces any earlier process and starts a thread
 * that copies the process output to the file until the stream ends. stop destroys the process,
 * which ends that stream.
 */
package com.misanix.family.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把 logcat 的输出写进目录下的日志文件，start 开始，stop 结束
 */
public class LogcatFileManager {

    private static LogcatFileManager instance;
    private Process process;

    public static synchronized LogcatFileManager getInstance() {
        if (instance == null) {
            instance = new LogcatFileManager();
        }
        return instance;
    }

    public synchronized void start(String folderPath) {
        // Ends any earlier capture first, so two logcat processes do not run for one manager at
        // the same time.
        stop();
        try {
            File folder = new File(folderPath);
            folder.mkdirs();
            // The timestamp goes down to the second, so two starts within one second use the same
            // name and the second overwrites the first file.
            String name = "logcat-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date()) + ".log";
            final File file = new File(folder, name);
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
            final InputStream in = process.getInputStream();
            new Thread() {
                @Override
                public void run() {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            // Flushing after each chunk keeps the file current even when the
                            // process is killed without warning.
                            out.flush();
                        }
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
