/*
 * Writes the parts of an HTTP 206 multipart/byteranges response to a task and its child tasks.
 * onResponse checks the status and takes the boundary from the Content-Type header. It then walks
 * the body line by line: each boundary line must be followed by a Content-Type line and a
 * Content-Range line, and that range is matched against the next task in order, the parent first
 * and then multiChildTasks[0], [1] and so on. toEach hands exactly that many bytes to an in-memory
 * array or to the task's temp file, which leaves the source at the line after the part.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * multi range response io
 *
 */
public class MultiRangeResponseIo extends AbstractResponseIo {

    private static final String TAG = MultiRangeResponseIo.class.getSimpleName();

    /**
     * Largest part, in bytes, that the in-memory path accepts; read once from the task's ramlimit
     * at construction.
     */
    private final long MAX_SIZE;

    MultiRangeResponseIo(ItemTask task) {
        super(task);
        MAX_SIZE = task.downFile.base.ramlimit;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        boolean ret = false;
        BufferedSource source = response.body().source();
        // Only a 206 carries byte ranges, so any other status, including a 200 with the whole
        // file, is rejected without reading the body.
        if (206 != response.code()) {
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }

        String contentType = response.header("content-type");
        if (TextUtils.isEmpty(contentType)) {
            LogUtil.e(TAG, "content type error - 1");
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        // Example: "multipart/byteranges; boundary=abc" splits into two pieces, and the trimmed
        // second one yields the boundary abc; if several pieces start with boundary=, the last one
        // wins.
        String[] arr = contentType.split(";");
        if (arr.length <= 0) {
            LogUtil.e(TAG, "content type error - 2, " + contentType);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        String boundary = null;
        for (String split : arr) {
            split = split.trim();
            if (split.startsWith("boundary=")) {
                boundary = split.replace("boundary=", "");
            }
        }
        if (TextUtils.isEmpty(boundary)) {
            LogUtil.e(TAG, "no boundary found - 3, " + contentType);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        // Double quotes around the value are not part of the delimiter that appears in the body,
        // so they are stripped.
        if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
            LogUtil.w(TAG, "this stupid cdn provided a stupid boundary");
        }

        // byte range start
        int partNumber = -1;
        // first and last hold the current part's range, with last as an exclusive end, and length
        // is their difference.
        long length = 0;
        long first = 0;
        long last = 0;

        try {
            // stays true unless a body part fails to be written
            boolean success = true;
            // Only delimiter and header lines are read as UTF-8 text; part bodies are consumed as
            // raw bytes by toEach, so the next readUtf8Line starts right after a body.
            String currLine = source.readUtf8Line();
            while (null != currLine) {
                // contains rather than equals, so both a delimiter line and the closing delimiter
                // with its trailing dashes match.
                if (currLine.contains(boundary)) {
                    String checkType = source.readUtf8Line();
                    // Headers must come in this fixed order, Content-Type then Content-Range. The
                    // closing delimiter is followed by no Content-Type line, so after the last
                    // part the walk also ends in this branch with finishState set, and the part
                    // count below decides the result.
                    if (null == checkType || !checkType.contains("Content-Type")) {
                        // usually Content-Range is in the next line
                        LogUtil.i(TAG, "no Content-Type found, multi bytes end here");
                        ref.finishState = ErrorState.MultiRangeError;
                        break;
                    }

                    String range = source.readUtf8Line();
                    if (null == range || !range.contains("Content-Range")) {
                        LogUtil.e(TAG, "no Content-Range found - 4");
                        ref.finishState = ErrorState.MultiRangeError;
                        break;
                    }

                    // Example: "Content-Range: bytes 0-499/1234" becomes "0-499/1234", the text
                    // before the slash gives first 0 and last 499, and last++ makes last 500, so
                    // length is 500.
                    range = range.replace("Content-Range:", "").trim();
                    if (range.contains("bytes ")) {
                        range = range.replace("bytes ", "").trim();
                    }
                    // Without a /total suffix the whole remainder is taken as the bounds.
                    int index = range.indexOf("/");
                    if (index < 0) {
                        index = range.length();
                    }
                    String bounds = range.substring(0, index).trim();
                    if (bounds.contains("-")) {
                        String[] splitRange = bounds.split("-");
                        first = Long.parseLong(splitRange[0]);
                        last = Long.parseLong(splitRange[1]);
                        last++;
                        length = last - first;
                    } else {
                        LogUtil.e(TAG, "no Content-Range invalid - 5");
                        ref.finishState = ErrorState.MultiRangeError;
                        break;
                    }

                    // skip the blank line before the body part
                    source.readUtf8Line();

                    // first part belongs to this task, the following ones to its children
                    ItemTask task = partNumber < 0 ? ref : ref.multiChildTasks[partNumber];
                    // Parts must arrive in the tasks' order and with exactly their ranges; a
                    // reordered or merged range stops the walk. More parts than child tasks makes
                    // the array index fail, which ends in the catch below.
                    if (first != task.downFile.first || last != task.downFile.last) {
                        LogUtil.e(TAG, "return range not identical with item task");
                        ref.finishState = ErrorState.MultiRangeError;
                        break;
                    }
                    task.downFile.onDlStart();
                    success = toEach(source, length, task);
                    // partNumber is the count of written parts minus one, so after n parts it is n
                    // - 1.
                    partNumber++;
                    if (!success) {
                        // The part's own failure reason is copied to the parent, which reports for
                        // the whole response.
                        ref.finishState = task.finishState;
                        break;
                    }
                }
                currLine = source.readUtf8Line();
            }
            // Success needs every part written: a break on a header error leaves parts unread.
            ret = success && partNumber == ref.multiChildTasks.length;
            onProgress(true);
            source.close();
        } catch (Exception e) {
            LogUtil.e(TAG, "" + e.getMessage());
            ref.finishState = ErrorState.WriteFileError;
        }
        return ret;
    }

    /**
     * A part whose length disagrees with the task's known total is rejected. A total of 0 or below
     * skips the check, and rammode then picks memory or file storage.
     */
    private boolean toEach(BufferedSource source, long length, ItemTask task) throws IOException {
        if (length != task.bytesTotal && task.bytesTotal > 0) {
            task.finishState = ErrorState.MultiRangeError;
            return false;
        }
        return task.downFile.base.rammode
                ? toEachRam(source, length, task)
                : toEachFile(source, length, task);
    }

    /**
     * Reads exactly length bytes into a new array on task.bytes. The requested count shrinks as
     * the array fills, so once it is full the read asks for zero bytes and gets none, which ends
     * the loop without consuming the next delimiter.
     */
    private boolean toEachRam(BufferedSource source, long length, ItemTask task) throws IOException {
        // The limit check throws before allocating, so it surfaces in onResponse as WriteFileError
        // rather than as a memory failure.
        if (length > MAX_SIZE) throw new IOException("max length reached");
        try {
            // An OutOfMemoryError from a very large array is caught as an Error and reported as
            // InternalMemoryNotEnough.
            task.bytes = new byte[(int) length];
        } catch (Error e) {
            LogUtil.e(TAG, "" + e);
            task.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        byte[] bytes = task.bytes;
        task.bytesRead = 0;
        int readCount = 0;
        boolean success = true;

        try {
            task.retry.reset();
            while (true) {
                int read = source.read(bytes, readCount, bytes.length - readCount);
                if (read <= 0) {
                    // A part that ends before its length is a size error, not a complete part.
                    if (readCount < bytes.length) throw new IllegalStateException("read less than length");
                    break;
                }
                readCount += read;
                task.bytesRead += read;
                task.bytesTransfer += read;
                if (bytes.length < readCount) {
                    throw new IllegalStateException("read more than length");
                }
                onProgress();
            }

        } catch (IOException e) {
            success = false;
            handleException(e, task);

        } catch (IllegalStateException e) {
            success = false;
            // A part whose body ends before its length ends here as SizeError.
            task.finishState = ErrorState.SizeError;
        }

        return success;
    }

    /**
     * Writes the part into the task's temp file, replacing its content. sink.write(source, length)
     * moves exactly length bytes and so stops at the part's end; if the body ends early Okio
     * throws EOFException, which goes to handleException. Progress is reported once per part.
     */
    private boolean toEachFile(BufferedSource source, long length, ItemTask task) throws IOException {
        task.bytesRead = 0;
        // Opening the sink is outside the try, so a file that cannot be opened throws out to
        // onResponse.
        BufferedSink sink = Okio.buffer(Okio.sink(new File(task.downFile.tmpfilepath)));
        boolean success = false;
        task.retry.reset();
        try {
            sink.write(source, length);
            task.bytesRead += length;
            task.bytesTransfer += length;
            onProgress();
            success = true;

        } catch (FileNotFoundException e) {
            task.finishState = ErrorState.WriteFileError;

        } catch (Exception e) {
            handleException(e, task);

        } finally {
            try {
                // Closing flushes the buffered tail of the part to disk; a failure here is only
                // printed and leaves success unchanged.
                sink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }
}
