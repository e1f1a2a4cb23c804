package com.dev.downloader.thread;

import android.os.HandlerThread;
import android.os.Process;

/**
 * Handler thread of the library; in energy mode "low" it runs at background priority.
 */
public class DlHandlerThread extends HandlerThread {
    public static boolean boundToLowerCpu = false;

    public DlHandlerThread(String name) {
        super(name, boundToLowerCpu ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DEFAULT);
    }
}
