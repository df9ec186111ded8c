package com.uzmap.pkg.openapi;

/**
 * Stand-in for the APICloud engine's listener of a named event sent by the H5 page.
 */
public abstract class Html5EventListener {

    private final String eventName;

    public Html5EventListener(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    /** provider is the page that sent the event, extra what it sent with it. */
    public abstract void onReceive(WebViewProvider provider, Object extra);
}
