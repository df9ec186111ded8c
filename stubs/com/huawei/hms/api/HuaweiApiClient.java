/*
 * Nothing reaches an HMS service on the device, as the real client does: connect fails only when
 * no API was added, giving each failure listener an empty ConnectionResult; disconnect just clears
 * the flag, and onConnectionSuspended is never called.
 */
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Huawei HMS client (not served by any registry); the HMS service is not rebuilt.
 * connect() connects at once and tells the connection callbacks on the main thread.
 */
public class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Object> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failed = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failed.add(listener);
            return this;
        }

        public HuaweiApiClient build() {
            return new HuaweiApiClient(this);
        }
    }

    private final Builder builder;
    private volatile boolean connected;

    private HuaweiApiClient(Builder builder) {
        this.builder = builder;
    }

    public Context getContext() {
        return builder.context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.apis.isEmpty()) {
                    for (OnConnectionFailedListener listener : builder.failed) {
                        listener.onConnectionFailed(new ConnectionResult());
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : builder.callbacks) {
                    callback.onConnected();
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
