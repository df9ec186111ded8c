package com.misanix.family.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池：addThread 的任务在调用者之外的线程上运行，没有人等它。
 */
public class ThreadHelper {

    private static ThreadHelper threadHelper;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static synchronized ThreadHelper getInstance() {
        if (threadHelper == null) {
            threadHelper = new ThreadHelper();
        }
        return threadHelper;
    }

    public void addThread(Runnable runnable) {
        pool.execute(runnable);
    }
}
