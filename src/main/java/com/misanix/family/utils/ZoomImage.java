/*
 * Image helper used through a lazily created singleton. It downloads bytes over HTTP and hands
 * them to one registered listener. It also converts between bitmaps and JPEG bytes, writes JPEGs
 * into a DDWX/.nomedia folder, and copies files into the public Pictures folder. The listener is
 * held by the single shared instance, so each new registration replaces the earlier one for every
 * caller.
 */
package com.misanix.family.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：下载、转换、保存、导出图片，保存视频最后一帧作为摄像头缩略图。
 */
public class ZoomImage {

    private static ZoomImage zoomImage;
    /**
     * Single slot; GetImage delivers the bytes to whichever listener is set when the download
     * finishes.
     */
    private onZoomImageListener listener;

    public interface onZoomImageListener {
        void byteCallBack(byte[] bytes);
    }

    public static synchronized ZoomImage getInstance() {
        if (zoomImage == null) {
            zoomImage = new ZoomImage();
        }
        return zoomImage;
    }

    public void ZoomImageListener(onZoomImageListener listener) {
        this.listener = listener;
    }

    /**
     * 下载图片，返回前把字节交给回调。
     */
    public void GetImage(String path) {
        // The network I/O runs on the calling thread, so this must be called off the Android main
        // thread.
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only a 200 response reaches the listener; other status codes and exceptions end
            // without any callback.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] bytes = readAll(conn.getInputStream());
                if (listener != null) {
                    listener.byteCallBack(bytes);
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bitmap byteTobitmap(byte[] bytes) {
        // Returns null when bytes is null or when BitmapFactory cannot decode the bytes.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public byte[] bmToby(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 80, so any transparency is lost and each call re-encodes with
        // loss.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * 保存到 DDWX/.nomedia，返回文件，失败返回 null。
     */
    public File saveImage(Bitmap bitmap) {
        // The name is a millisecond timestamp, so two saves in the same millisecond write to the
        // same file.
        return save(bitmap, System.currentTimeMillis() + "");
    }

    /**
     * 视频停止时保存最后一帧，摄像头列表从 DDWX/.nomedia/<cameraId>.jpg 读缩略图。
     */
    public void Play_back_save(Bitmap bitmap, String cameraId) {
        // Uses the camera id as the file name, so each save replaces the earlier frame for that
        // camera.
        save(bitmap, cameraId);
    }

    /**
     * 摄像头列表的缩略图：按 16:9 缩放到 320 宽。
     */
    public Bitmap big(Bitmap bitmap) {
        // The fixed 320x180 size ignores the source's shape; for example, a 640x480 frame is
        // scaled by 0.5 across and 0.375 down.
        return Bitmap.createScaledBitmap(bitmap, 320, 180, true);
    }

    /**
     * 导出：把本地图片复制到相册目录。
     */
    public boolean export(String path) {
        File src = new File(path);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Returns false early when the source is not a regular file, or when the Pictures folder
        // neither exists nor can be created.
        if (!src.isFile() || !(dir.isDirectory() || dir.mkdirs())) {
            return false;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + "_" + src.getName()))) {
            out.write(readAll(in));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private File save(Bitmap bitmap, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DDWX/.nomedia");
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Closes the stream it was given, so callers cannot read from it afterwards.
        in.close();
        return out.toByteArray();
    }
}
