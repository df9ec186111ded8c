package com.huawei.hms.api;

/**
 * Stand-in for the Huawei HMS connection failure (not served by any registry).
 */
public class ConnectionResult {
}
