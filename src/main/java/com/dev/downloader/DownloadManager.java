/*
 * Public entry point that queues download jobs and runs at most one at a time. Queue changes
 * happen in runnables and messages sent to the Worker client handler, which routes the negative
 * message codes to WorkerCallback. A job's path: start builds a GroupTask, rejects a duplicate id
 * or a failed check, enqueues it and sends -201, which starts the head of the queue if a slot is
 * free. When the task reports done, -202 removes it and starts the next one. The submit and cancel
 * calls log and return until init has run.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * api 只需要这个类即可
 * <p>
 * 使用步骤
 * 1 init(context)
 * 2 process(jsonString,domsg)
 * 2-or
 * start(jsonString,domsg);
 * cancelActive(domsg);
 * cancelPending(domsg);
 * cancelAll(domsg);
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * -201 refuses to start anything while ingJob holds this many tasks.
     */
    private static final int MAX_ING_CNT = 1;

    /**
     * Tasks taken from the waiting queue and started; removed by -202 when done or by -203 when
     * cancelled.
     */
    private static HashSet<GroupTask> ingJob;

    private static PriorityQueue<GroupTask> waitingQueue;

    // downloadids of queued and running tasks
    private static HashSet<String> idSet;

    /**
     * Higher priority comes first and ties go to the lower order, e.g. priorities 5 and 3 give 3 -
     * 5 = -2, so the priority-5 task polls first.
     */
    private final static Comparator<GroupTask> comparator = new Comparator<GroupTask>() {
        @Override
        public int compare(GroupTask o1, GroupTask o2) {
            int i = o2.base.priority - o1.base.priority;
            return (i == 0 ? o1.order - o2.order : i);
        }
    };

    /**
     * Returning false lets the Handler's own handleMessage run after this callback.
     */
    private static class WorkerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Task done: remove it, then fall into -201 so the freed slot is filled at once.
                case -202: {
                    GroupTask groupTask = (GroupTask) msg.obj;
                    ingJob.remove(groupTask);
                }
                // falls through to start the next waiting task
                case -201: {
                    // With a limit of 1, a -201 sent while a job runs does nothing; the queued
                    // task waits for that job's -202.
                    if (ingJob.size() >= MAX_ING_CNT) {
                        LogUtil.i(TAG, "max cnt reach");
                        return false;
                    }

                    GroupTask groupTask = waitingQueue.poll();
                    if (null != groupTask) {
                        ingJob.add(groupTask);
                        groupTask.start();
                    }
                }
                break;
                // Cancels running tasks whose state is not PENDING, removing them through the
                // iterator so the set can be changed while looping; if none match, the callback
                // gets Cancel_But_No_Downloading.
                case -203: {
                    Iterator<GroupTask> iterator = ingJob.iterator();
                    boolean hasOne = false;
                    while (iterator.hasNext()) {
                        GroupTask groupTask = iterator.next();
                        if (GroupTask.PENDING != groupTask.state) {
                            iterator.remove();
                            groupTask.cancel();
                            hasOne = true;
                        }
                    }
                    if (!hasOne) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Downloading);
                    }
                }
                break;
                // Drains the whole waiting queue, cancelling each task; an empty queue reports
                // Cancel_But_No_Waiting.
                case -204: {
                    boolean hasCancel = false;
                    while (!waitingQueue.isEmpty()) {
                        GroupTask poll = waitingQueue.poll();
                        if (null != poll) {
                            poll.cancel();
                            hasCancel = true;
                        }
                    }
                    if (!hasCancel) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Waiting);
                    }
                }
                break;
                // Passes an app switch on to every running task.
                case -205: {
                    for (GroupTask groupTask : ingJob) {
                        groupTask.appSwitch();
                    }
                }
                break;
                default: {

                }
                break;
            }
            return false;
        }
    }

    /**
     * Guards the one-time setup below; the debug flag is updated on every init call.
     */
    private static boolean init = false;

    public static void init(Context context) {
        init(context, false);
    }

    private static boolean debug = false;

    public static void init(Context context, boolean debug) {
        DownloadManager.debug = debug;
        if (!init) {
            ModulesManager.getInst().init(context);
            waitingQueue = new PriorityQueue<>(5, comparator);
            idSet = new HashSet<>();
            ingJob = new HashSet<>();

            // Every submit and cancel path checks init first, so this callback is in place before
            // any message reaches the handler.
            Worker.registerCallback(new WorkerCallback());

            ConnectivityUtil.init(context);
            NetworkTimeoutRetryUtil.getInstance();

            LogUtil.init(context);

            SpUtil.init(context);

            ContextRef.getInstance(context);
            LifeCycleUtil.registerLifeCycle(context);
            init = true;

            LogUtil.i(TAG, "OrbitSDK Version: " + getVersion());
            LogUtil.i(TAG, "base file folder: " + context.getExternalFilesDir(null));
        }
    }


    /**
     * core method for every thing
     */
    public static void process(String jsonStr, DownloadJobCallback callback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }

        // Parsing and routing run on the worker handler. The key falls back to "methodid", and
        // names match case-insensitively except downloadbound, which must match exactly. Unknown
        // names are ignored, and JSON errors are only printed, so the callback is not told.
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, jsonStr);
                    JSONObject jObj = new JSONObject(jsonStr);
                    String methodId = jObj.optString("methodId", jObj.optString("methodid"));
                    if ("download".equalsIgnoreCase(methodId)) {
                        start(jObj, callback);
                    } else if ("downloadcancel".equalsIgnoreCase(methodId)) {
                        cancelActive(callback);
                    } else if ("downloadqueueclear".equalsIgnoreCase(methodId)) {
                        cancelPending(callback);
                    } else if ("downloadcancelall".equalsIgnoreCase(methodId)) {
                        cancelAll(callback);
                    } else if ("downloadinit".equalsIgnoreCase(methodId)) {
                        initConfig(jObj, callback);
                    } else if ("downloadversion".equalsIgnoreCase(methodId)) {
                        dlVersion(jObj, callback);
                    } else if ("downloadbound".equals(methodId)) {
                        energyMode(jObj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A string that fails to parse is only printed; the callback is never called.
     */
    public static void start(String jsonStr, DownloadJobCallback callback) {
        try {
            start(new JSONObject(jsonStr), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(final JSONObject json, final DownloadJobCallback jsCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }

        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                // Building, checking for duplicates, validating and enqueuing all run in this one
                // runnable. The duplicate check covers ids of both queued and running tasks.
                final GroupTask groupTask = new GroupTask(json, jsCallback);
                if (idSet.contains(groupTask.base.downloadid)) {
                    groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
                    return;
                }

                ErrorState state = groupTask.check(false);
                if (ErrorState.Ready != state) {
                    groupTask.checkFail(groupTask.error, state);
                    return;
                }

                // The task is queued and its id reserved only after the check passes, so a
                // rejected task does not block its id.
                waitingQueue.add(groupTask);

                idSet.add(groupTask.base.downloadid);

                // Once the task is done, its id is freed, so the same downloadid can be submitted
                // again.
                groupTask.setTaskDoneCallback(new TaskDoneCallback() {
                    @Override
                    public void onDone() {
                        Message.obtain(Worker.getClientInstance(), -202, groupTask).sendToTarget();
                        idSet.remove(groupTask.base.downloadid);
                    }
                });
                Worker.getClientInstance().sendEmptyMessage(-201);
            }
        });
    }

    /**
     * The log does not stop the change: the mode switches even while jobs run, and any mode other
     * than "low" (any case) selects the normal mode.
     */
    public static void energyMode(JSONObject json) {
        if (!ingJob.isEmpty()) {
            LogUtil.e(TAG, "energy mode will not change when has job running");
        }

        Worker.changeMode("low".equalsIgnoreCase(json.optString("mode")));
    }

    /**
     * The callback hears only of a fallback to defaults, as CfgFileDownloadFailed; a successful
     * fetch reports nothing.
     */
    public static void initConfig(final JSONObject json, final DownloadJobCallback callback) {
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                ConfigModel2 configModel2 = ConfigModel2.createAndFetch(json);
                if (null != configModel2 && configModel2.useDefault) { //use default
                    CancelCallbackAdapter.callbackState(callback, ErrorState.CfgFileDownloadFailed);
                }
            }
        });
    }

    /**
     * Writes the version into the request object under both keys and returns that same object
     * through onFinish; a null callback does nothing.
     */
    public static void dlVersion(JSONObject json, DownloadJobCallback callback) throws JSONException {
        if (null != callback) {
            json.putOpt("version", getVersion());
            json.putOpt("filepath", getVersion());
            callback.onFinish(json);
        }
    }


    /**
     * The callback travels as the message object so -203 can report when nothing was running.
     */
    public static void cancelActive(DownloadJobCallback jsCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }

        Message.obtain(Worker.getClientInstance(), -203, jsCallback).sendToTarget();
    }

    public static void cancelPending(DownloadJobCallback jsCallback) {
        if (!init) {
            LogUtil.e(TAG, "not init");
            return;
        }

        Message.obtain(Worker.getClientInstance(), -204, jsCallback).sendToTarget();
    }

    /**
     * The queue is cleared before running tasks are cancelled, so a slot freed by the cancellation
     * finds no queued task to start. The callback may receive both "no waiting" and "no
     * downloading" states.
     */
    public static void cancelAll(DownloadJobCallback jsCallback) {
        cancelPending(jsCallback);
        cancelActive(jsCallback);
    }

    /**
     * Returns the session of the first running task not in PENDING, or "" before init or when
     * there is none.
     */
    public static String getCurrentSessionId() {
        if (null == ingJob) {
            return "";
        }

        for (GroupTask groupTask : ingJob) {
            if (GroupTask.PENDING != groupTask.state) {
                return groupTask.sessionId.value();
            }
        }

        return "";
    }

    public static boolean debugOpen() {
        return debug;
    }

    public static String getVersion() {
        return Version.value;
    }


}
