/*
 * Only passes its two constructors through to CircleImageView, so it draws with the same circular
 * clip.
 */
package com.misanix.family.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像（摄像头列表的表头），画法同 CircleImageView。
 */
public class CircularImage extends CircleImageView {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
