/*
 * Writes a plain or ranged response body into the task's single temp file. When the server answers
 * 206 and the file already has bytes, it resumes by appending. onResponse picks append or
 * overwrite and sets bytesRead to match, writeAll streams the body in 8 KiB reads and reports
 * progress, and closing the sink flushes what remains.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;

/**
 * random response io
 *
 */
public class RandomResponseIo extends AbstractResponseIo {

    private static final String TAG = RandomResponseIo.class.getSimpleName();
    private static final int BUF_SIZE = 8 * 1024;

    public RandomResponseIo(ItemTask task) {
        super(task);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        // 416 (Range Not Satisfiable) counts as success; the body is not read and the file is left
        // as it is.
        if (416 == response.code()) {
            return true;
        }
        boolean ret = true;
        try {
            File file = new File(ref.downFile.tmpfilepath);
            BufferedSource source = response.body().source();
            BufferedSink sink;
            // Example: a 206 with 4000 bytes on disk appends and counts from 4000. A 200 or an
            // empty file truncates and counts from 0, so a server that ignores the range restarts
            // the file.
            if (206 == response.code() && file.length() > 0) {
                ref.bytesRead = file.length();
                sink = Okio.buffer(Okio.appendingSink(file));
            } else {
                ref.bytesRead = 0;
                sink = Okio.buffer(Okio.sink(file));
            }
            ref.retry.reset();
            try {
                writeAll(sink, source);
                ret = true;
            } catch (Exception e) {
                handleException(e);
                ret = false;
            } finally {
                try {
                    sink.close();
                    source.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed final flush leaves the file short.
                    if (ret) {
                        // ret is still true here only if writeAll succeeded, so an earlier failure
                        // is not handled twice.
                        handleException(e);
                        ret = false;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "" + e.getMessage());
            ref.finishState = ErrorState.WriteFileError;
            ret = false;
        }
        return ret;
    }

    private void writeAll(BufferedSink sink, Source source) throws IOException {
        Buffer buffer = sink.buffer();
        long readCount;
        // Reads go straight into the sink's buffer; emitCompleteSegments writes only full segments
        // to the file and keeps a partial one for the next round or the final close.
        while ((readCount = source.read(buffer, BUF_SIZE)) != -1) {
            sink.emitCompleteSegments();
            ref.bytesRead += readCount;
            ref.bytesTransfer += readCount;
            onProgress();
        }
        onProgress(true);
    }
}
