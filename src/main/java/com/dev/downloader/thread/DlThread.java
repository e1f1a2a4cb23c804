package com.dev.downloader.thread;

import android.os.Process;

/**
 * Thread of the library's pools; in energy mode "low" it runs at background priority.
 */
public class DlThread extends Thread {
    public static boolean boundToLowerCpu = false;

    private final boolean lower;

    public DlThread(Runnable runnable, String name) {
        super(runnable, name);
        this.lower = boundToLowerCpu;
    }

    @Override
    public void run() {
        if (lower) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        super.run();
    }
}
