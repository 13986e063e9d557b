/*
 * Stand-in for the host platform: runs a task on a new non-daemon thread of the given name.
 */
package kd.bos.threads;

/**
 * 线程池（平台替身）。
 */
public class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        new Thread(task, name).start();
    }
}
