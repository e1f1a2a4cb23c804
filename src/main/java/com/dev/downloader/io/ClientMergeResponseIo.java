/*
 * Splits one 206 response that carries several byte ranges into the parent task and its child
 * tasks. The Content-Range header must match the range that was requested. The body is then read
 * in order: first the parent's own bytes, then each child's bytes after skipping any gap. Each
 * part goes to its own byte array in RAM mode or to its own temp file otherwise. Any mismatch or
 * short part marks the parent with MultiRangeError or with the failing child's state.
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
 * 内存存内存, 磁盘存磁盘
 */
public class ClientMergeResponseIo extends AbstractResponseIo {

    private static final String TAG = ClientMergeResponseIo.class.getSimpleName();

    ClientMergeResponseIo(ItemTask task) {
        super(task);
        // The RAM limit is only enforced in toEachRam.
        MAX_SIZE = task.downFile.base.ramlimit;
    }

    private final long MAX_SIZE;

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        BufferedSource src = response.body().source();
        // Only a 206 partial response is accepted; any other status means the body's bytes cannot
        // be matched to the parts' offsets.
        if (206 != response.code()) {
            ref.finishState = ErrorState.MultiRangeError;
            src.close();
            return false;
        }
        String contentRange = response.header("content-range");
        if (TextUtils.isEmpty(contentRange)) {
            LogUtil.e(TAG, "content range error - 1");
            ref.finishState = ErrorState.MultiRangeError;
            src.close();
            return false;
        }
        // Example: "bytes 31-36/4341238" is cut at '/', loses "bytes" and is trimmed to "31-36",
        // which must equal multiRange ignoring case. A header without '/' is used whole.
        int index = contentRange.indexOf("/"); // for example: content-range:bytes 31-36/4341238
        int endIndex = (index < 0) ? contentRange.length() : index;
        String range = contentRange.substring(0, endIndex).replace("bytes", "").trim();
        if (!range.equalsIgnoreCase(ref.multiRange)) {
            LogUtil.e(TAG, "content range error - 2: " + range + " vs " + ref.multiRange);
            ref.finishState = ErrorState.MultiRangeError;
            src.close();
            return false;
        }
        boolean ret = false;
        try {
            // curOff tracks the absolute file offset already consumed from the stream. Example:
            // the parent has first=0 and size 100, so curOff=100. A child with first=150 skips 50
            // bytes, which are counted in bytesTransfer. If that child has size 30, curOff becomes
            // 180.
            long off = ref.downFile.first;
            long length = ref.downFile.size();
            boolean success = toEach(src, length, ref);
            onProgress();
            if (success) {
                // 多段写入
                long curOff = off + length;
                for (ItemTask t : ref.multiChildTasks) {
                    // The stream only moves forward: a child starting below curOff is read from
                    // the current position, so children must be in ascending, non-overlapping
                    // order.
                    if (t.downFile.first > curOff) {
                        long skip = t.downFile.first - curOff;
                        src.skip(skip);
                        ref.bytesTransfer += skip;
                        curOff = t.downFile.first;
                    }
                    long childLength = t.downFile.size();
                    t.downFile.onDlStart();
                    success = toEach(src, childLength, t);
                    if (!success) {
                        // The first failing child's state is copied to the parent, and later
                        // children are not read.
                        ref.finishState = t.finishState;
                        break;
                    }
                    curOff += childLength;
                    onProgress();
                }
            }
            ret = success;
            onProgress(true);
            src.close(); // 会关闭底层流, 即关闭 inputstream
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage() + "");
            ref.finishState = ErrorState.WriteFileError;// 写入失败
        } finally {
            response.close();
        }
        return ret;
    }

    private boolean toEach(BufferedSource src, long length, ItemTask task) throws IOException {
        // A known bytesTotal must equal the part's size. A bytesTotal of zero or less skips this
        // check.
        if (length != task.bytesTotal && task.bytesTotal > 0) {
            task.finishState = ErrorState.MultiRangeError;
            return false;
        }

        if (task.downFile.base.rammode) {
            return toEachRam(src, length, task);
        } else {
            return toEachFile(src, length, task);
        }
    }

    private boolean toEachRam(BufferedSource src, long length, ItemTask task) throws IOException {
        // This IOException propagates to onResponse, which records it as WriteFileError.
        if (length > MAX_SIZE) {
            throw new IOException("max length reached");
        }

        try {
            // An allocation failure such as OutOfMemoryError is caught as an Error and reported as
            // InternalMemoryNotEnough.
            task.bytes = new byte[(int) (length)];
        } catch (Error error) {
            LogUtil.e(TAG, error + "");
            task.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }

        boolean ret = false;
        byte[] bytes = task.bytes;
        task.bytesRead = 0;
        try {
            int offset = 0;
            task.retry.reset();
            for (; ; ) {
                // Each read asks for no more than the space left, so it stops exactly at the part
                // boundary without taking the next part's bytes. Once the array is full, the
                // zero-byte read returns no data and ends the loop.
                int cur = src.read(bytes, offset, bytes.length - offset);
                if (cur <= 0) {
                    // A part that ends before its length is a size error, not a complete part.
                    if (offset < bytes.length) {
                        throw new IllegalStateException("read less than length");
                    }
                    ret = true;
                    break;
                }
                offset += cur;
                task.bytesRead += cur;
                task.bytesTransfer += cur;
                if (bytes.length < offset) {
                    throw new IllegalStateException("read more than length");
                }
                // 回调
                onProgress();
            }
        } catch (IOException e) {
            // IOExceptions go through the shared mapping; size problems become SizeError.
            handleException(e, task);
        } catch (IllegalStateException e) {
            task.finishState = ErrorState.SizeError;
        }

        return ret;
    }

    private boolean toEachFile(BufferedSource src, long length, ItemTask task) throws IOException {
        task.bytesRead = 0;
        // The temp file is opened without append, so it is overwritten from the start.
        final BufferedSink sink = Okio.buffer(Okio.sink(new File(task.downFile.tmpfilepath)));
        task.retry.reset();
        try {
            // Copies exactly length bytes and throws if the stream ends sooner, so a short part
            // falls into the exception handlers.
            sink.write(src, length);
            // Counters advance only after the whole part has been written.
            task.bytesRead += length;
            task.bytesTransfer += length;
            // 回调
            onProgress();
            return true;
        } catch (FileNotFoundException e) {
            task.finishState = ErrorState.WriteFileError;
        } catch (Exception e) {
            handleException(e, task);
        } finally {
            // The sink is always closed; a failure to close is only printed.
            try {
                sink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
