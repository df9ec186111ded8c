/*
 * On a new background thread, downloads a URL to Family.apk at the external storage root and
 * reports to the caller's Handler. It sends message 11 with the percentage in arg1 during the
 * transfer, 200 when the transfer is finished, and 6 on any failure. The singleton holds no
 * download state; each call starts its own thread.
 */
package com.misanix.family.version_update;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本到 SD 卡的 Family.apk：进度发 11（arg1 为百分比），完成发 200，失败发 6
 */
public class Download {

    private static Download download;

    public static synchronized Download getInstance() {
        if (download == null) {
            download = new Download();
        }
        return download;
    }

    public void loadFile(final String url, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory(), "Family.apk");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    // A non-200 status is turned into an exception, so it goes through the same
                    // cleanup path as I/O errors.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    }
                    // getContentLength returns -1 when the server sends no length; in that case no
                    // progress messages are sent, only 200 at the end.
                    long length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int percent = -1;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        done += len;
                        // 只在百分比变化时通知
                        if (length > 0 && done * 100 / length != percent) {
                            // Integer division rounds down, so 1500 of 4000 bytes gives 37, and
                            // 100 is sent only when the last byte arrives.
                            percent = (int) (done * 100 / length);
                            handler.sendMessage(Message.obtain(handler, 11, percent, 0));
                        }
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                    // Sent only after the streams are closed, so the file is complete by the time
                    // 200 arrives.
                    handler.sendEmptyMessage(200);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the partial file so that no incomplete download is left at that
                    // path.
                    file.delete();
                    handler.sendEmptyMessage(6);
                }
            }
        }.start();
    }
}
