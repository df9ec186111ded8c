/*
 * Lazy singleton around one single-thread executor; getInstance is synchronized so that concurrent
 * first calls still create only one instance.
 */
package com.misanix.family.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程：addThread 的任务在调用者之外的一个线程上按提交的顺序逐个运行，没有人等它。
 * 聊天帧（Connect、ChatActivity 的回调）因此按到达顺序处理，不会并发改同一个对象和数据库。
 */
public class ThreadHelper {

    private static ThreadHelper threadHelper;
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static synchronized ThreadHelper getInstance() {
        if (threadHelper == null) {
            threadHelper = new ThreadHelper();
        }
        return threadHelper;
    }

    public void addThread(Runnable runnable) {
        // A task that throws ends its worker thread, but the executor starts a new one for later
        // tasks, so the queue keeps running.
        pool.execute(runnable);
    }
}
