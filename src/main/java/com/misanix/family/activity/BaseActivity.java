/*
 * Base activity for the app's screens; it only forwards onCreate and sets no layout, so each
 * subclass calls setContentView itself.
 */
package com.misanix.family.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 所有页面的基类；不设置布局，由子类自己 setContentView（SchoolBusActivity 要先 requestWindowFeature）。
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
