/*
 * Keeps the app's custom permission names as string constants inside the nested permission class,
 * so code that checks or declares these permissions can name a field instead of repeating the
 * literal.
 */
package com.misanix.family;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE                                                     = "com.misanix.family.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE                                                   = "com.misanix.family.permission.JPUSH_MESSAGE";
        /**
         * 推送设置权限
         */
        public static final String MESSAGE                                                         = "com.misanix.family.push.permission.MESSAGE";
        /**
         * 小米推送设置
         */
        public static final String MIPUSH_RECEIVE                                                  = "com.misanix.family.permission.MIPUSH_RECEIVE";
    }
}
