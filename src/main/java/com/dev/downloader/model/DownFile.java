/*
 * Describes one file to download and builds the list of them for a job, from the job JSON's
 * "downfile" array or from a separate list file. Relative paths are placed under the app's
 * external files folder, and each file gets a ".tmp" sibling that the download writes into. A
 * range file covers only [first, last) of its URL, and newPart cuts such ranges for split
 * downloads, each writing its own part file. The mirror index and mirror bits record which mirrors
 * have been tried. The finished and renew flags carry the local check's verdict to the tasks.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One file of a job. first/last (last exclusive) select a part of the remote file; the data is
 * written to tmpfilepath and moved to filepath once checked.
 */
public class DownFile {
    private static final String TAG = "DownFile";

    public final BaseModel base;
    public String targeturl;
    public String filepath;
    public String filepathOrigin;
    public String tmpfilepath;
    public String hash;
    /**
     * -1 in both first and last means the whole remote file; isFirstLastType needs first >= 0 and
     * last > first.
     */
    public long first = -1;
    public long last = -1;
    /**
     * Declared size from the JSON, 0 when absent; size() prefers the range length over it.
     */
    private long size;
    public String cachedLocalDlHash;
    public String cachedLocalOgHash;
    public int mirrorBit;
    /**
     * -1 means no mirror is in use; setMirrorIndex also records each index used in mirrorBit.
     */
    private short mirrorIndex = -1;
    private boolean renew;
    private boolean finished;

    public DownFile(BaseModel base) {
        this.base = base;
    }

    /**
     * Reads "downfile", or with a downlist filelist the entries offset..count-1 of that file
     * (a JSON array, or one object per line). Never returns null.
     */
    public static List<DownFile> newInstances(BaseModel base, JSONObject json) {
        List<DownFile> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("downfile");
        // Without a list file the whole "downfile" array is read; a missing array gives an empty
        // list.
        int from = 0;
        int to = array == null ? 0 : array.length();
        if (!TextUtils.isEmpty(base.dltFilelist)) {
            array = readList(base.dltFilelist);
            // dltValid records whether the list file could be read and parsed, so the job can tell
            // an empty selection from a bad file.
            base.dltValid = array != null;
            // dltCount bounds the end index, not the number of entries: with offset 5 and count 8
            // on a 20-entry list, entries 5, 6 and 7 are read.
            from = Math.max(0, base.dltOffset);
            to = array == null ? 0 : Math.min(array.length(), base.dltCount);
        }
        for (int i = from; i < to; i++) {
            JSONObject o = array.optJSONObject(i);
            // Non-object entries are skipped, so the list can be shorter than the selected range.
            if (o != null) {
                list.add(newInstance(base, o));
            }
        }
        return list;
    }

    private static JSONArray readList(String path) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(resolve(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            // The whole file is trimmed first, so a leading "[" anywhere after blank space selects
            // the array form.
            String s = text.toString().trim();
            if (s.startsWith("[")) {
                return new JSONArray(s);
            }
            // Any other text is read as JSON Lines, where each non-blank line must be one object;
            // one bad line makes the whole read fail.
            JSONArray array = new JSONArray();
            for (String l : s.split("\n")) {
                if (!l.trim().isEmpty()) {
                    array.put(new JSONObject(l));
                }
            }
            return array;
        } catch (Exception e) {
            LogUtil.e(TAG, "downlist [" + path + "]: " + e);
            return null;
        }
    }

    private static DownFile newInstance(BaseModel base, JSONObject o) {
        DownFile f = new DownFile(base);
        // "targeturl" wins; "url" is the fallback key.
        f.targeturl = o.optString("targeturl", o.optString("url"));
        f.filepathOrigin = o.optString("filepath");
        // A missing filepath stays "" so check() rejects the file, instead of resolving to the
        // external folder itself.
        f.filepath = TextUtils.isEmpty(f.filepathOrigin) ? "" : resolve(f.filepathOrigin);
        // For example, "a/b.zip" downloads into "a/b.zip.tmp".
        f.tmpfilepath = f.filepath + ".tmp";
        f.hash = o.optString("hash");
        f.size = o.optLong("size");
        f.first = o.optLong("first", -1);
        f.last = o.optLong("last", -1);
        f.renew = o.optBoolean("renew");
        return f;
    }

    /**
     * Part index of a split file: the absolute range [first, last) of the same URL and mirror,
     * written straight to its own part file (this tmp file + ".part" + index), no hash.
     */
    public DownFile newPart(int index, long first, long last) {
        DownFile part = new DownFile(base);
        part.targeturl = targeturl;
        part.filepathOrigin = filepathOrigin;
        // filepath equals tmpfilepath, so a part has no move step; its data stays where the
        // parent's join reads it.
        part.filepath = part.tmpfilepath = tmpfilepath + ".part" + index;
        // "NotMD5" makes isHashEquals accept any digest, since a part's data is checked only after
        // joining.
        part.hash = "NotMD5";
        part.first = first;
        part.last = last;
        // The part keeps the parent's mirror and tried mirrors so it fetches from the same host.
        part.mirrorIndex = mirrorIndex;
        part.mirrorBit = mirrorBit;
        return part;
    }

    /**
     * Relative paths land under the app's external files folder.
     */
    private static String resolve(String path) {
        Context context = ContextRef.get();
        // Without a context the relative path is returned unchanged.
        if (new File(path).isAbsolute() || context == null) {
            return path;
        }
        return new File(context.getExternalFilesDir(null), path).getPath();
    }

    /**
     * "" when the file's params are usable, else the message.
     */
    public String check() {
        if (TextUtils.isEmpty(targeturl)) {
            return "invalid param [targeturl], [targeturl] is required";
        }
        if (TextUtils.isEmpty(filepath)) {
            return "invalid param [filepath], [filepath] is required";
        }
        // A range given but not usable is rejected: first=10, last=10 fails, while first=-1,
        // last=-1 passes as a whole-file download.
        if ((first >= 0 || last >= 0) && !isFirstLastType()) {
            return "invalid param [first]/[last]: " + first + "/" + last;
        }
        return "";
    }

    /**
     * Identity string from URL, path and range, so two entries for the same range of the same file
     * give the same key.
     */
    public String simpleHashCode() {
        return targeturl + "#" + filepath + "#" + first + "#" + last;
    }

    public long size() {
        return isFirstLastType() ? last - first : size;
    }

    public boolean isFirstLastType() {
        return first >= 0 && last > first;
    }

    public boolean isListType() {
        return base.isListType();
    }

    public boolean isPatchType() {
        return base.isPatchType();
    }

    public boolean isOtherType() {
        return base.isOtherType();
    }

    /**
     * -1 when the final file is absent or not a regular file, which lets callers tell a missing
     * file from an empty one.
     */
    public long fmFileLength() {
        File f = new File(filepath);
        return f.isFile() ? f.length() : -1;
    }

    public long tmpFileLength() {
        File f = new File(tmpfilepath);
        return f.isFile() ? f.length() : -1;
    }

    /**
     * A tmp file that is not longer than the file can be resumed (equal length gets a 416).
     */
    public boolean dlParted() {
        // With an unknown size any non-empty tmp file counts as resumable; a tmp of 150 bytes for
        // a 100-byte file does not.
        long len = tmpFileLength();
        return len > 0 && (size() <= 0 || len <= size());
    }

    public boolean isRenew() {
        return renew;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public boolean dlFinished() {
        return finished;
    }

    public void setDlFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * An empty or "NotMD5" hash accepts any digest; otherwise the comparison ignores case.
     */
    public boolean isHashEquals(String other) {
        return TextUtils.isEmpty(hash) || "NotMD5".equals(hash) || hash.equalsIgnoreCase(other);
    }

    public short getMirrorIndex() {
        return mirrorIndex;
    }

    /**
     * mirrorBit collects every mirror tried: indexes 0 then 2 give bits 1 | 4 = 5, which the next
     * mirror choice can skip; -1 clears only the index.
     */
    public void setMirrorIndex(short index) {
        mirrorIndex = index;
        if (index >= 0) {
            mirrorBit |= 1 << index;
        }
    }

    /**
     * Creates the tmp file's parent folder so the write that follows can open the file.
     */
    public void onDlStart() {
        Untitles.mkdir(new File(tmpfilepath).getParentFile());
    }

    /**
     * A failed delete is only logged; the stale tmp file stays in place.
     */
    public void tryDeleteTmp() {
        File f = new File(tmpfilepath);
        if (f.exists() && !f.delete()) {
            LogUtil.w(TAG, "delete [" + tmpfilepath + "] fail");
        }
    }

    @Override
    public String toString() {
        return "DownFile{" + targeturl + " -> " + filepath + " [" + first + "," + last + ") size=" + size()
                + " hash=" + hash + " mirror=" + mirrorIndex + "}";
    }
}
