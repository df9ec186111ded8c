package com.huawei.hms.support.api.client;

/**
 * Stand-in for a Huawei HMS pending result (not served by any registry).
 */
public interface PendingResult<T> {
    /** Blocks until the result is there. */
    T await();
}
