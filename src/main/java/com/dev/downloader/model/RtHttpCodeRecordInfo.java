/*
 * Tallies how many download items ended with each HTTP status and each return code, and keeps a
 * short sample of per-item descriptions for each code. append takes one finished ItemTask and
 * records up to two entries for it: its HTTP code and its mapped return code. appendResult later
 * writes the counts and samples into a JSON object. Both methods work on the two shared maps, and
 * neither is synchronized.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtHttpCodeRecordInfo {

    /**
     * Occurrences per code. HTTP codes and return codes share this map, and appendResult tells
     * them apart only by value: 100 and above counts as HTTP.
     */
    public final HashMap<Integer, Integer> cntMap = new HashMap<>();
    /**
     * For each code, the first FILES_MAX_CNT item descriptions recorded under it. Later ones are
     * dropped.
     */
    public final HashMap<Integer, List<String>> filesMap = new HashMap<>();
    private static final int FILES_MAX_CNT = 10;

    public void append(ItemTask task) {
        // An httpCode of 999 is neither counted nor sampled. Any other value is.
        if (task.httpCode != 999) {
            appendCnt(task.httpCode);
            appendFileRecord(task.httpCode, getHttpCodeContent(task));
        }
        // Cancel is recorded as JobCancel's code and Ready as Success's code. Both cancel outcomes
        // therefore share one counter, and so do both success outcomes.
        int rtcode = task.finishState.code;
        if (ErrorState.Cancel == task.finishState) {
            rtcode = ErrorState.JobCancel.code;
        }
        if (ErrorState.Ready.code == rtcode) {
            rtcode = ErrorState.Success.code;
        }
        // Items whose state is -100 or -1 get no return-code entry, although their HTTP code may
        // still have been recorded above.
        if (-100 != task.state && -1 != task.state) {
            appendCnt(rtcode);
            appendFileRecord(rtcode, getRtCodeContent(task));
        }
    }

    /**
     * Writes counts under "retcode_num" and "httpcode_num". Samples are written as
     * "httpcode_<code>_files" only for HTTP codes of 300 and above, and as "retcode_<code>_files"
     * only for non-zero return codes. For example, samples under 200 or 0 are omitted.
     */
    public void appendResult(JSONObject jsonObject) {
        // Any exception stops the fill part-way and leaves whatever keys were already put.
        try {
            JSONObject retRtcode = new JSONObject();
            JSONObject retHttpcode = new JSONObject();
            for (Map.Entry<Integer, Integer> entry : this.cntMap.entrySet()) {
                int code = entry.getKey();
                int num = entry.getValue();
                if (code >= 100) {
                    retHttpcode.putOpt(code + "", num);
                } else {
                    retRtcode.putOpt(code + "", num);
                }
            }
            jsonObject.putOpt("retcode_num", retRtcode);
            jsonObject.putOpt("httpcode_num", retHttpcode);
            for (Map.Entry<Integer, List<String>> entry : this.filesMap.entrySet()) {
                JSONArray jsonArray = new JSONArray();
                int code = entry.getKey();
                List<String> fileList = entry.getValue();
                for (String file : fileList) {
                    jsonArray.put(file);
                }
                if (code >= 100) {
                    if (code >= 300) {
                        jsonObject.putOpt("httpcode_" + code + "_files", jsonArray);
                    }
                } else {
                    if (code != 0) {
                        jsonObject.putOpt("retcode_" + code + "_files", jsonArray);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a code at 1 on first sight and otherwise adds one to it.
     */
    private void appendCnt(int code) {
        Integer cnt = cntMap.get(code);
        if (cnt == null) {
            cntMap.put(code, 1);
        } else {
            cntMap.put(code, cnt + 1);
        }
    }

    /**
     * Builds "[url#first#last#size#hash#localHash#tmpSize" followed by exMsg and "]". first is
     * left empty when negative. last is left empty unless it is positive and greater than first.
     */
    private String getRtCodeContent(ItemTask task) {
        DownFile downFile = task.downFile;
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(downFile.targeturl);
        builder.append("#");
        if (downFile.first >= 0) {
            builder.append(downFile.first);
        }
        builder.append("#");
        if (downFile.last > 0 && downFile.last > downFile.first) {
            builder.append(downFile.last);
        }
        builder.append("#");
        builder.append(downFile.size());
        builder.append("#");
        builder.append(downFile.hash);
        builder.append("#");
        // If a cached download hash exists, the size comes from the temp file. Otherwise the
        // original-file hash and fmFileLength are used. When neither hash exists, both the hash
        // and the size fields stay empty.
        long tmpSize = -1;
        String hash = downFile.cachedLocalDlHash;
        if (hash == null) {
            hash = downFile.cachedLocalOgHash;
        } else {
            tmpSize = downFile.tmpFileLength();
        }
        if (hash != null) {
            if (tmpSize < 0) {
                tmpSize = downFile.fmFileLength();
            }
            builder.append(hash);
        }
        builder.append("#").append(tmpSize >= 0 ? tmpSize : "");
        builder.append(task.exMsg.toString());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Builds "[url#ip#begin#end]" from the bracketed range. For example, "[0-1023]" becomes
     * "0#1023". An empty range "[]" yields "[url#ip##]", which keeps the same field count.
     */
    private String getHttpCodeContent(ItemTask task) {
        DownFile downFile = task.downFile;
        StringBuilder builder = new StringBuilder();
        String pickIp = task.pickIp;
        builder.append("[");
        builder.append(downFile.targeturl);
        builder.append("#");
        builder.append(pickIp);
        builder.append("#");
        String range = task.range;
        if ("[]".equals(range)) {
            builder.append("#");
        } else {
            range = range.substring(1, range.length() - 1);
            range = range.replace("-", "#");
            builder.append(range);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * The list is created on first use even for a code whose records will later be ignored. Once
     * it holds FILES_MAX_CNT entries, new records are discarded.
     */
    private void appendFileRecord(int code, String record) {
        List<String> fileList = filesMap.get(code);
        if (fileList == null) {
            fileList = new LinkedList<>();
            filesMap.put(code, fileList);
        }
        if (fileList.size() < FILES_MAX_CNT) {
            fileList.add(record);
        }
    }

}
