/*
 * Setters only store a value and return this; create() hands this same object to a new
 * MPushClient, which reads its fields live, so later setter calls still change that client, and a
 * missing clientListener fails only on start.
 */
package com.mpush.client;

import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.util.DefaultLogger;

/**
 * Stand-in for the MPush client's configuration (not served by any registry): the settings the app
 * makes, and create() gives the client.
 */
public class ClientConfig {

    String publicKey;
    String allotServer;
    String deviceId;
    String deviceToken;
    String osName;
    String osVersion;
    String clientVersion;
    String userId;
    DefaultLogger logger;
    boolean logEnabled;
    boolean enableHttpProxy;
    ClientListener clientListener;

    public static ClientConfig build() {
        return new ClientConfig();
    }

    public ClientConfig setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public ClientConfig setAllotServer(String allotServer) {
        this.allotServer = allotServer;
        return this;
    }

    public ClientConfig setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public ClientConfig setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    public ClientConfig setOsName(String osName) {
        this.osName = osName;
        return this;
    }

    public ClientConfig setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public ClientConfig setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    public ClientConfig setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public ClientConfig setLogger(DefaultLogger logger) {
        this.logger = logger;
        return this;
    }

    public ClientConfig setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public ClientConfig setEnableHttpProxy(boolean enableHttpProxy) {
        this.enableHttpProxy = enableHttpProxy;
        return this;
    }

    public ClientConfig setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
        return this;
    }

    public Client create() {
        return new MPushClient(this);
    }
}
