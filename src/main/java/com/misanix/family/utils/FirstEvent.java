/*
 * Holds a list of Photos together with a Context; both are set once in the constructor and are
 * only read back through the getters.
 */
package com.misanix.family.utils;

import android.content.Context;

import com.misanix.family.bean.Photos;

import java.util.List;

/* ****************************************
 *         选图完成事件：选中的图片和选图页面
 *
 ****************************************/
public class FirstEvent {

    private List<Photos> photo;
    private Context context;

    public FirstEvent(List<Photos> photo, Context context) {
        this.photo = photo;
        this.context = context;
    }

    public List<Photos> getPhoto() {
        return photo;
    }

    public Context getContext() {
        return context;
    }
}
