package com.uzmap.pkg.openapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the APICloud engine's activity that hosts the H5 app (the engine and its pages are not
 * rebuilt). It shows the page, a WebView; it keeps the listeners the activity adds and hands each
 * event the page sends to the listeners of that name; sendEventToHtml5 hands an event to the page,
 * on the main thread whatever thread calls it.
 */
public class ExternalActivity extends Activity {

    private final List<Html5EventListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebViewProvider page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        page = new WebViewProvider(this, webView);
    }

    public void addHtml5EventListener(Html5EventListener listener) {
        listeners.add(listener);
    }

    public void sendEventToHtml5(final String name, final JSONObject extra) {
        main.post(new Runnable() {
            @Override
            public void run() {
                page.keep(name, extra);
            }
        });
    }

    /** The page this activity shows. */
    public WebViewProvider getPage() {
        return page;
    }

    void dispatch(WebViewProvider provider, String name, Object extra) {
        for (Html5EventListener listener : new ArrayList<>(listeners)) {
            if (listener.getEventName().equals(name)) {
                listener.onReceive(provider, extra);
            }
        }
    }
}
