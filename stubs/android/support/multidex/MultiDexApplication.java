package android.support.multidex;

import android.app.Application;

/**
 * Stand-in for the support library's MultiDexApplication (android.support.multidex, not served here).
 * The JVM host loads every class from one class path, so there is no secondary dex to install: it is a
 * plain Application.
 */
public class MultiDexApplication extends Application {
}
