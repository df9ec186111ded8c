package com.mpush.api;

/**
 * Stand-in for the MPush client (not served by any registry).
 */
public interface Client {
    void start();

    void stop();

    void destroy();

    void healthCheck();

    void ack(int messageId);
}
