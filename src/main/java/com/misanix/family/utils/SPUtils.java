/*
 * Reads and writes values in one private SharedPreferences file named share_data. put chooses the
 * typed setter from the runtime class of the value and falls back to a string. get chooses the
 * typed getter from the class of the default. A value must therefore be read back with a default
 * of the same type it was stored with.
 */
package com.misanix.family.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置：一个 SharedPreferences 文件。取值的类型跟随默认值；String、Integer、Boolean、Long、Float
 * 之外的值（如 Double、File）按文本保存，读的地方都按 String 读。
 */
public class SPUtils {

    public static final String FILE_NAME = "share_data";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else {
            // Any other type, such as Double, is stored through toString; a null value stores a
            // null string.
            editor.putString(key, object == null ? null : object.toString());
        }
        // commit writes to disk before it returns.
        editor.commit();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        }
        // Also reached when the default is null or of any other type; for example, a Double
        // default of 1.5 becomes the string "1.5".
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
