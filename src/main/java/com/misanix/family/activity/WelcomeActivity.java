/*
 * Splash screen that counts down, optionally over an advertisement image, and then opens
 * LoginActivity. The ad JSON comes from MyApplication.welcomeData, or, when that is empty and a
 * token is stored, from HttpUtils.welcomeData, whose returned string is used directly in onCreate;
 * with neither, a plain countdown runs. A Timer sends a message to the Handler each second, and
 * the Handler updates the skip label and lowers time until it reaches 0. Tapping the label or
 * pressing back skips to login, and tapping the ad stops the countdown and opens its page in the
 * WebView.
 */
package com.misanix.family.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.misanix.family.R;
import com.misanix.family.application.MyApplication;
import com.misanix.family.bean.Advertisement_Icon;
import com.misanix.family.utils.DDWXUrl;
import com.misanix.family.utils.GsonUtils;
import com.misanix.family.utils.HttpUtils;
import com.misanix.family.utils.SPUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

/***************************************************
 *
 * 文件名：WelcomeActivity
 * 描    述：欢迎界面
 *
 ***************************************************/
@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    private TextView welcome_time;
    private ImageView welcome_icon;
    private WebView welcome_wv;
    private TimerTask task;
    private Timer timer;
    private Advertisement_Icon welcomeData;
    // Seconds left on the countdown: 3 by default, replaced by the ad's transition value when the
    // ad state is 1.
    private int time = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initView();
        // Data already held in MyApplication wins over a new request, so the network is asked only
        // when that is null or empty.
        if (MyApplication.welcomeData != null && !MyApplication.welcomeData.isEmpty()) {
            init(MyApplication.welcomeData);
        } else {
            String token = (String) SPUtils.get(this, "Token", "");
            // Without a stored token no request is made and the default 3 second countdown runs.
            if (!"".equals(token)) {
                String welcomeData = HttpUtils.welcomeData(DDWXUrl.app_url + "ad/ad", token);
                if (welcomeData != null && !welcomeData.isEmpty()) {
                    init(welcomeData);
                } else {
                    countDown();
                }
            } else {
                countDown();
            }
        }
    }


    // State 1 takes the ad's transition as the countdown seconds. Only type 0 shows the image; any
    // other type counts down without it.
    private void init(String welcomeData) {
        this.welcomeData = (Advertisement_Icon) GsonUtils.getInstance().analysis(welcomeData, Advertisement_Icon.class);
        if (this.welcomeData.getState() == 1) {
            // The value is copied before the type check, so a non-image ad also counts down for
            // its own number of seconds.
            time = this.welcomeData.getAd().getTransition();
            if (this.welcomeData.getAd().getType() == 0) {
                showAd();
            } else {
                countDown();
            }
        } else {
            countDown();
        }
    }


    private void showAd() {
        ImageLoader.getInstance().displayImage(welcomeData.getAd().getResource(), welcome_icon, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                ImageLoader.getInstance().displayImage("", welcome_icon);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });

        // The countdown starts at once and does not wait for the image to load, so a slow or
        // failed load doesn't delay login.
        countDown();
    }

    // Created during construction on the main thread, so messages sent from the Timer's thread run
    // here, where views may be changed.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With time 3: messages at 0.5, 1.5 and 2.5 seconds show 3, 2 and 1, and the one at
            // 3.5 seconds finds 0 and opens login.
            if (time == 0) {
                openLogin();
            } else {
                welcome_time.setText("跳过" + time + "s");
                time = time - 1;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        setListeners();
        // A countdown cancelled by onPause goes on from where it stopped; one the ad page stopped
        // (its text hidden) stays stopped.
        if (timer == null && welcome_time.getVisibility() == View.VISIBLE) {
            countDown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the countdown again.
        cancelTask();
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
            // Fields are nulled so onResume's timer == null test knows the countdown was
            // cancelled.
            task = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // 倒计时
    private void countDown() {
        // Making the label visible is what lets onResume restart this countdown after a pause.
        welcome_time.setVisibility(View.VISIBLE);
        // Setting timer here stops the first onResume after onCreate from starting a second timer,
        // since its test needs timer to be null.
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // First tick after 500 ms, then one every 1000 ms on the Timer's own thread.
        timer.schedule(task, 500, 1000);
    }

    private void openLogin() {
        try {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // finish removes the splash from the back stack; the catch keeps a failed start from
            // crashing the screen.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        welcome_time.setOnClickListener(this);
        welcome_icon.setOnClickListener(this);
    }

    private void initView() {
        welcome_wv = (WebView) findViewById(R.id.welcome_wv);
        welcome_time = (TextView) findViewById(R.id.welcome_time);
        welcome_icon = (ImageView) findViewById(R.id.welcome_icon);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回
            // Back skips the countdown and goes to login instead of leaving the app.
            openLogin();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_time:
                openLogin();
                break;
            case R.id.welcome_icon: // 点击图片
                // With no parsed ad, as in the plain countdown, a tap on the image does nothing.
                if (welcomeData != null && welcomeData.getAd().getUrl() != null) {
                    welcome_wv.setVisibility(View.VISIBLE);
                    welcome_icon.setVisibility(View.GONE);
                    // Hiding the label matters: onResume checks its visibility, so the countdown
                    // stays stopped while the page is shown.
                    welcome_time.setVisibility(View.GONE);
                    // Without this the running countdown would open login while the ad page is on
                    // screen.
                    cancelTask();// 取消计时
                    WebSettings webSettings = welcome_wv.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setSupportZoom(true);
                    // 设置DomStorage存储生效
                    webSettings.setDomStorageEnabled(true);
                    // 设置缓存的格式
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setSupportMultipleWindows(true);
                    webSettings.setBlockNetworkImage(false);
                    welcome_wv.setVerticalScrollBarEnabled(true);
                    welcome_wv.setHorizontalScrollBarEnabled(true);
                    welcome_wv.loadUrl(welcomeData.getAd().getUrl()); // 加载网络
                    // Loads every followed link in this same WebView instead of handing it to
                    // another app; the client is set right after loadUrl.
                    welcome_wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    });
                }

                break;
        }
    }
}
