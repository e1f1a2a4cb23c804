/*
 * Reads a whole response body into ref.bytes for tasks kept in memory. When the length is known,
 * it fills a preallocated array. When it is unknown, it collects 8 KB chunks and then copies them
 * into one array. Both paths are capped by ramlimit and report progress through the base class,
 * and the response is always closed.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class InternalMemoryResponseIo extends AbstractResponseIo {

    private final static String TAG = InternalMemoryResponseIo.class.getSimpleName();

    private final long MAX_SIZE;

    InternalMemoryResponseIo(ItemTask task) {
        super(task);
        MAX_SIZE = task.downFile.base.ramlimit;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        // A bytesTotal above zero counts as a known length; the limit check rejects an oversized
        // body before any of it is read.
        long len = ref.bytesTotal;
        if (len > MAX_SIZE) {
            ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            return false;
        }
        try {
            if (0 < len) {
                return processWithLength(response, len);
            } else {
                return processWithoutLength(response);
            }
        } finally {
            response.close();
        }
    }

    private boolean processWithLength(Response response, long len) throws IOException {
        try {
            // An existing array of the same length is reused, for example on a repeated attempt.
            // An allocation failure is reported as InternalMemoryNotEnough.
            if (ref.bytes == null || len != ref.bytes.length) {
                ref.bytes = new byte[(int) len];
            }
        } catch (Error error) {
            LogUtil.e(TAG, error + "");
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }

        boolean ret = false;
        byte[] bytes = ref.bytes;
        ref.bytesRead = 0;
        InputStream is = response.body().byteStream();
        ref.retry.reset();
        try {
            int num;
            int offset = 0;
            // A read never asks for more than the space left. Example: with len 10, reads of 6 and
            // then 4 bytes fill the array, and the next read asks for 0 bytes, which returns 0 and
            // ends the loop. Any extra body bytes are left unread.
            while ((num = is.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += num;
                ref.bytesRead += num;
                ref.bytesTransfer += num;
                if (bytes.length < offset) {
                    throw new IllegalStateException("read more than length");
                }
                // 回调
                onProgress();
            }
            // A body that ends before len bytes leaves a zero-padded array: a size error.
            if (offset < bytes.length) {
                throw new IllegalStateException("read less than length");
            }
            onProgress(true);
            ret = true;
        } catch (IOException e) {
            // IOExceptions go through the shared mapping; length problems become SizeError.
            handleException(e);
        } catch (IllegalStateException e) {
            ref.finishState = ErrorState.SizeError;
        } finally {
            is.close();
        }
        return ret;
    }

    private boolean processWithoutLength(Response response) throws IOException {
        // 长度未知, 分块读入后再合并
        List<ByteUnit> list = new LinkedList<>();
        InputStream is = response.body().byteStream();
        ref.retry.reset();
        ref.bytesRead = 0;
        try {
            int num;
            byte[] buffer = new byte[8192];
            while ((num = is.read(buffer)) > 0) {
                list.add(new ByteUnit(buffer, num));
                ref.bytesRead += num;
                ref.bytesTransfer += num;
                // The limit is checked after each chunk, so up to 8192 bytes beyond ramlimit can
                // be read. Example: with ramlimit 10000, the second chunk brings the total to
                // 16384 and stops the read.
                if (ref.bytesRead > MAX_SIZE) {
                    ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                    list.clear();
                    return false;
                }
                onProgress();
                buffer = new byte[8192];
            }
            // The final array is sized to the exact byte count and filled in the order the chunks
            // arrived.
            if (ref.bytes == null || ref.bytesRead != ref.bytes.length) {
                ref.bytes = new byte[(int) (ref.bytesRead)];
            }
            int offset = 0;
            for (ByteUnit unit : list) {
                System.arraycopy(unit.bs, 0, ref.bytes, offset, unit.len);
                offset += unit.len;
            }
            list.clear();
            onProgress(true);
            return true;
        } catch (IOException e) {
            handleException(e);
        } catch (IllegalStateException e) {
            ref.finishState = ErrorState.SizeError;
        } finally {
            is.close();
        }
        return false;
    }

    private static final class ByteUnit {
        byte[] bs;
        /**
         * Chunks are at most 8192 bytes, which fits in a short.
         */
        short len;

        ByteUnit(byte[] bs, int len) {
            this.bs = bs;
            this.len = (short) len;
        }
    }
}
