package com.mpush.client;

import com.mpush.api.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the MPush client (not served by any registry); the MPush server and its protocol are
 * not rebuilt. start() connects, shakes hands and binds the user, telling the listener on the client's
 * own thread. A run hands pushes and kicks to the started clients of a user (push, kick), which reach
 * the listener with their bytes and message id; acks and health checks are kept.
 */
public class MPushClient implements Client {

    private static final List<MPushClient> started = new CopyOnWriteArrayList<>();
    private static final int HEARTBEAT = 240000;

    private final ClientConfig config;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final List<Integer> acks = new CopyOnWriteArrayList<>();
    private volatile int healthChecks;
    private volatile boolean running;

    MPushClient(ClientConfig config) {
        this.config = config;
        if (config.logger != null) {
            config.logger.enable(config.logEnabled);
        }
    }

    @Override
    public void start() {
        running = true;
        started.add(this);
        thread.execute(new Runnable() {
            @Override
            public void run() {
                log("handshake: user %s, device %s, token %s", config.userId, config.deviceId, config.deviceToken);
                config.clientListener.onConnected(MPushClient.this);
                config.clientListener.onHandshakeOk(MPushClient.this, HEARTBEAT);
                if (config.userId != null) {
                    config.clientListener.onBind(true, config.userId);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (running) {
            running = false;
            started.remove(this);
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    config.clientListener.onDisConnected(MPushClient.this);
                }
            });
        }
    }

    @Override
    public void destroy() {
        stop();
        thread.shutdown();
    }

    @Override
    public void healthCheck() {
        healthChecks++;
    }

    @Override
    public void ack(int messageId) {
        acks.add(messageId);
    }

    private void log(String format, Object... args) {
        if (config.logger != null) {
            config.logger.d(format, args);
        }
    }

    /** The started clients bound to userId. */
    public static List<MPushClient> of(String userId) {
        List<MPushClient> list = new ArrayList<>();
        for (MPushClient client : started) {
            if (userId.equals(client.config.userId)) {
                list.add(client);
            }
        }
        return list;
    }

    /** The server pushes content to userId's clients; returns how many received it. */
    public static int push(String userId, final byte[] content, final int messageId) {
        List<MPushClient> clients = of(userId);
        for (final MPushClient client : clients) {
            client.thread.execute(new Runnable() {
                @Override
                public void run() {
                    client.config.clientListener.onReceivePush(client, content, messageId);
                }
            });
        }
        return clients.size();
    }

    /** The server kicks userId (another login took the account); returns how many clients were told. */
    public static int kick(String userId) {
        List<MPushClient> clients = of(userId);
        for (final MPushClient client : clients) {
            client.thread.execute(new Runnable() {
                @Override
                public void run() {
                    client.config.clientListener.onKickUser(client.config.deviceId, client.config.userId);
                }
            });
        }
        return clients.size();
    }

    public List<Integer> getAcks() {
        return new ArrayList<>(acks);
    }
}
