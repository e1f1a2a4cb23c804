/*
 * Downloads a whole response body into the task's temp file from byte zero, overwriting anything
 * there. onResponse picks a path by callbackInterval. Below 0, the body is copied in one call and
 * counted at the end; otherwise it is copied in 8192-byte reads with a progress report after each.
 * Any exception goes to handleException and yields false, and the response is closed in every
 * case.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;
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
 * sink response io
 *
 */
public class SinkResponseIo extends AbstractResponseIo {

    private static final String TAG = SinkResponseIo.class.getSimpleName();

    SinkResponseIo(ItemTask task) {
        super(task);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        ref.retry.reset();
        try {
            return ref.downFile.base.callbackInterval < 0
                    ? onResponseWithoutProgress(call, response)
                    : onResponseWithProgress(call, response);
        } catch (Exception e) {
            handleException(e);
        } finally {
            // Runs on success too, after the chosen path has already closed the source.
            response.close();
        }
        return false;
    }

    private boolean onResponseWithoutProgress(Call call, Response response) throws IOException {
        File file = new File(ref.downFile.tmpfilepath);
        BufferedSource source = response.body().source();
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        ref.bytesRead = 0;
        try {
            // writeAll returns the number of bytes moved, so bytesRead stays 0 until the whole
            // copy finishes.
            long readCount = sink.writeAll(Okio.buffer(source));
            ref.bytesRead = readCount;
            ref.bytesTransfer += readCount;
        } finally {
            // The file is closed also when the read fails.
            sink.close();
        }
        source.close();
        return true;
    }

    private boolean onResponseWithProgress(Call call, Response response) throws IOException {
        File file = new File(ref.downFile.tmpfilepath);
        BufferedSource source = response.body().source();
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        ref.bytesRead = 0;
        try {
            // Wrapping the source again only adds a buffer layer; the bytes and their order are
            // unchanged.
            writeAll(sink, Okio.buffer(source));
        } finally {
            // The file is closed also when the read fails.
            sink.close();
        }
        source.close();
        return true;
    }

    /**
     * Bytes are read into the sink's buffer, and only full segments are emitted, with the tail
     * reaching the file on close.
     */
    private void writeAll(BufferedSink sink, Source source) throws IOException {
        Buffer buffer = sink.buffer();
        long readCount = 0;
        while ((readCount = source.read(buffer, 8192)) != -1) {
            sink.emitCompleteSegments();
            // bytesRead grows with each read, so progress counts bytes received, including some
            // not yet written to disk.
            ref.bytesRead += readCount;
            ref.bytesTransfer += readCount;
            onProgress();
        }
        onProgress(true);
    }
}
