/*
 * Scales a bitmap to w×h and returns a new ARGB bitmap where only a centred circle holds the
 * picture and the area outside it stays transparent.
 */
package com.misanix.family.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapCut {

    /**
     * 把图片缩放成 w×h 的圆形图片；src 为空时返回 null。
     */
    public static Bitmap getRoundBitmap(Bitmap src, int w, int h) {
        if (src == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, w, h, true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The radius is half the shorter side, so w=200, h=100 gives radius 50 centred at (100,
        // 50).
        new Canvas(out).drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        return out;
    }
}
