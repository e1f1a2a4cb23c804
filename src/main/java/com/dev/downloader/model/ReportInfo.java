/*
 * Gathers the fields of one job's start and end reports. newInstance copies ids and settings from
 * the group and points every item's groupReport at the one shared RtHttpCodeRecordInfo, so each
 * item's final result is added to the same record. The group is held weakly, so a pending report
 * does not keep it alive. toJson flattens the fields into JSON for sending, while the record's
 * tallies are added by the end report.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * What the start and end reports of one job hold. Every item records its result codes into
 * the shared record. Used as a map key by identity (no equals/hashCode).
 */
public class ReportInfo {
    public WeakReference<GroupTask> groupRef;
    public final RtHttpCodeRecordInfo record = new RtHttpCodeRecordInfo();
    public String projectid, downloadid, type, orbitid, sessionid;
    public int priority;
    public int fileCount;

    public int localCheckTime;
    public short status;
    public int app_switch;
    public int network_lost;
    public short dl_retry;

    public String os_name, mobile_type, os_ver, transid, udid, network_isp, network, timezone, areazone,
            udt_ver, unisdk_ver, app_channel;

    public static ReportInfo newInstance(GroupTask group, JSONObject json) {
        ReportInfo info = new ReportInfo();
        info.groupRef = new WeakReference<>(group);
        info.projectid = group.base.projectid;
        info.downloadid = group.base.downloadid;
        info.type = group.base.getType();
        info.priority = group.base.priority;
        info.orbitid = group.orbitId.value();
        info.sessionid = group.sessionId.value();
        // Only items present when the report is made get the shared record; fileCount is 0 if
        // there are none.
        if (group.itemTasks != null) {
            info.fileCount = group.itemTasks.length;
            for (ItemTask task : group.itemTasks) {
                task.groupReport = info.record;
            }
        }
        return info;
    }

    /**
     * Every field as report JSON (the record's tallies are added by the end report).
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // Alternating key/value pairs, so each key stays next to its field; shorts are widened to
        // int for JSON.
        Object[] kv = {"projectid", projectid, "downloadid", downloadid, "type", type, "priority", priority,
                "orbitid", orbitid, "sessionid", sessionid, "file_count", fileCount, "local_check_time", localCheckTime,
                "status", (int) status, "app_switch", app_switch, "network_lost", network_lost, "dl_retry", (int) dl_retry,
                "os_name", os_name, "mobile_type", mobile_type, "os_ver", os_ver, "transid", transid, "udid", udid,
                "network_isp", network_isp, "network", network, "timezone", timezone, "areazone", areazone,
                "udt_ver", udt_ver, "unisdk_ver", unisdk_ver, "app_channel", app_channel};
        try {
            for (int i = 0; i < kv.length; i += 2) {
                // putOpt skips null values, so unset device fields are left out of the JSON rather
                // than written as null.
                o.putOpt((String) kv[i], kv[i + 1]);
            }
        } catch (Exception e) {
            LogUtil.e("ReportInfo", "" + e);
        }
        return o;
    }
}
