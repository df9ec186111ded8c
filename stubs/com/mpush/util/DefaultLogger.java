package com.mpush.util;

/**
 * Stand-in for the MPush client's default logger (not served by any registry): prints when enabled.
 */
public class DefaultLogger {

    private boolean enabled;

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void d(String format, Object... args) {
        if (enabled) {
            System.out.println("[MPush] " + String.format(format, args));
        }
    }
}
