/*
 * Classifies the device as one of the CommonConstantUtils codes MeiZu, XiMi, HuaWei or JiGuang. It
 * checks the manufacturer string, then the MIUI and EMUI system properties, and last model-name
 * prefixes. getSystemProperty reads a property by running the getprop command. getEmuiVersion
 * reads one through the hidden SystemProperties class by reflection.
 */
package com.misanix.family.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class PhoneModelUtils {
    private static final String TAG = "PhoneModelUtils";

    /**
     * Checks in a fixed order, and the first match wins: Meizu manufacturer, then a MIUI property,
     * then an EMUI version or Huawei manufacturer, then model prefixes, with JiGuang as the
     * default.
     */
    public static int phoneModel() {
        if (isMeiZuRom()) {
            return CommonConstantUtils.MeiZu;
        } else if (isMiuiRom()) {
            return CommonConstantUtils.XiMi;
        } else if (!getEmuiVersion().isEmpty() || isHuaweiRom()) {
            return CommonConstantUtils.HuaWei;
        } else {
            // The model is lowercased and Huawei prefixes are tried before Xiaomi ones. Example:
            // "EVA-AL10" starts with "eva" and gives HuaWei, and "Redmi Note 4" starts with
            // "redmi" and gives XiMi.
            int index;
            String model = getSystemModel();
            String[] huaweiModels = new String[]{"huawei", "h60", "eva"};
            String[] xiaomiModels = new String[]{"mi", "redmi", "hm", "2014011", "2014501", "2014813"};
            for (index = 0; index < huaweiModels.length; index++) {
                if (model.toLowerCase().startsWith(huaweiModels[index])) {
                    return CommonConstantUtils.HuaWei;
                }
            }
            for (index = 0; index < xiaomiModels.length; index++) {
                if (model.toLowerCase().startsWith(xiaomiModels[index])) {
                    return CommonConstantUtils.XiMi;
                }
            }
            return CommonConstantUtils.JiGuang;
        }
    }

    public static String model() {
        return Build.MANUFACTURER;
    }

    public static boolean isHuaweiRom() {
        String manufacturer = Build.MANUFACTURER;
        // The match is case-sensitive, so a manufacturer reported in lower case returns false
        // here.
        if (TextUtils.isEmpty(manufacturer) || !manufacturer.contains("HUAWEI")) {
            return false;
        }
        return true;
    }

    public static boolean isMeiZuRom() {
        String manufacturer = Build.MANUFACTURER;
        // Case-sensitive like isHuaweiRom: only a manufacturer containing "Meizu" exactly matches.
        if (TextUtils.isEmpty(manufacturer) || !manufacturer.contains("Meizu")) {
            return false;
        }
        return true;
    }

    public static boolean isMiuiRom() {
        // A null from getSystemProperty, or an empty line, counts as not MIUI.
        if (TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first line printed by getprop, or null when the command can't be run or read;
     * any other Throwable is rethrown after the reader is closed.
     */
    private static String getSystemProperty(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        } catch (IOException e2) {
            Log.e(TAG, "Unable to read sysprop " + propName, e2);
            line = null;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e3) {
                    Log.e(TAG, "Exception while closing InputStream", e3);
                }
            }
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e4) {
                    Log.e(TAG, "Exception while closing InputStream", e4);
                }
            }
            throw th;
        }
        return line;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 获取华为手机emui版本号
     */
    public static String getEmuiVersion() {
        String emuiVersion = "";
        Class<?> classType = null;
        Class<?>[] clientClass = new Class[1];
        Object[] clientParams = new Object[1];
        clientClass[0] = String.class;
        clientParams[0] = "ro.build.version.emui";
        try {
            classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", clientClass);
            // SystemProperties.get is static, so the Class object passed as receiver is ignored;
            // any failure is logged and "" is returned, which phoneModel reads as no EMUI.
            emuiVersion = (String) getMethod.invoke(classType, clientParams);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, " getEmuiVersion wrong, ClassNotFoundException");
        } catch (LinkageError e) {
            Log.e(TAG, " getEmuiVersion wrong, LinkageError");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, " getEmuiVersion wrong, NoSuchMethodException");
        } catch (NullPointerException e) {
            Log.e(TAG, " getEmuiVersion wrong, NullPointerException");
        } catch (Exception e) {
            Log.e(TAG, " getEmuiVersion wrong");
        }
        return emuiVersion;
    }
}
