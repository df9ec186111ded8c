package com.uzmap.pkg.openapi;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the APICloud engine's page (the H5 pages themselves are not in the project). The page
 * is a WebView in its activity. What the activity sends to it (events, scripts, URLs) reaches the
 * WebView and is kept, in order, for whoever drives the page; the page sends its own events by name
 * with send, which hands them to the activity's listeners of that name.
 */
public class WebViewProvider {

    /** One thing the page received: kind is an event's name, "evaluateJavascript" or "loadUrl". */
    public static class Received {
        public final String kind;
        public final Object data;

        Received(String kind, Object data) {
            this.kind = kind;
            this.data = data;
        }

        @Override
        public String toString() {
            return kind + " " + data;
        }
    }

    private final ExternalActivity activity;
    private final WebView webView;
    private final List<Received> received = new ArrayList<>();

    WebViewProvider(ExternalActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void evaluateJavascript(String script) {
        keep("evaluateJavascript", script);
        webView.evaluateJavascript(script, null);
    }

    public void loadUrl(String url) {
        keep("loadUrl", url);
        webView.loadUrl(url);
    }

    /** The page sends the event NAME with extra to the activity's listeners of that name. */
    public void send(String name, Object extra) {
        activity.dispatch(this, name, extra);
    }

    /** Everything the page received so far, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** What the page received under kind (an event's name, "evaluateJavascript" or "loadUrl"). */
    public synchronized List<Object> received(String kind) {
        List<Object> list = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals(kind)) {
                list.add(r.data);
            }
        }
        return list;
    }

    synchronized void keep(String kind, Object data) {
        received.add(new Received(kind, data));
    }
}
