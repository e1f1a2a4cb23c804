/*
 * Base for the post-download step of one DownFile. A subclass's process picks the tmp file and
 * calls check for size and hash. On success it calls replace, which moves the file to filepath and
 * marks the DownFile finished. Outcomes are returned as ErrorState values, not thrown.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;

/**
 * Checks what a response left in a file (or in memory) and puts it in its place.
 */
public abstract class AbstractDownFileIo {

    protected final DownFile downFile;

    public AbstractDownFileIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public abstract ErrorState process();

    /**
     * Size when it is known, then the hash unless it is empty or "NotMD5".
     */
    protected ErrorState check(File tmp) {
        final long size = downFile.size();
        // A size of zero or less means unknown and leaves only the hash test; a known size must
        // match exactly, so a 100-byte tmp for a 120-byte file gives SizeError before any hashing.
        if (size > 0 && tmp.length() != size) {
            return ErrorState.SizeError;
        }
        if (!downFile.isHashEquals("NotMD5")) {
            // The fresh digest is stored on the DownFile as cachedLocalDlHash before being
            // compared.
            downFile.cachedLocalDlHash = new DigestIo(downFile).digestDl();
            if (!downFile.isHashEquals(downFile.cachedLocalDlHash)) {
                return ErrorState.HashError;
            }
        }
        return ErrorState.Success;
    }

    /**
     * The checked tmp file replaces the final file: a rename, or a copy where renaming fails.
     */
    protected ErrorState replace(File tmp) {
        final File dst = new File(downFile.filepath);
        Untitles.mkdir(dst.getParentFile());
        // The old final file is removed first because renameTo can fail onto an existing file; if
        // it cannot be deleted the tmp file stays and WriteFileError is returned.
        if (dst.exists() && !dst.delete()) {
            LogUtil.e(getClass().getSimpleName(), "cannot replace " + dst);
            return ErrorState.WriteFileError;
        }
        if (!tmp.renameTo(dst)) {
            // Copy fallback when the rename fails, for example across file systems; the tmp file
            // is deleted only after the whole copy succeeds.
            try (Source in = Okio.source(tmp); BufferedSink out = Okio.buffer(Okio.sink(dst))) {
                out.writeAll(in);
            } catch (Exception e) {
                LogUtil.e(getClass().getSimpleName(), "copy to " + dst + ": " + e);
                return ErrorState.WriteFileError;
            }
            tmp.delete();
        }
        downFile.setDlFinished(true);
        return ErrorState.Success;
    }
}
