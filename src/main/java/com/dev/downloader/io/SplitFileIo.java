/*
 * Checks one part of a split file by length alone; nothing here hashes the part or moves it.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

import java.io.File;

/**
 * One part of a split file: its tmp file must hold exactly last - first bytes. The whole file is
 * checked once the parts are joined.
 */
public class SplitFileIo extends AbstractDownFileIo {

    public SplitFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    public ErrorState process() {
        final File tmp = new File(downFile.tmpfilepath);
        // For first 0 and last 4096 the part must hold 4096 bytes: a shorter tmp is left in place
        // and a longer one deleted, both giving SizeError; a missing tmp has length 0.
        final long want = downFile.last - downFile.first;
        if (tmp.length() == want) {
            return ErrorState.Success;
        }
        if (tmp.length() > want) {
            tmp.delete();
        }
        return ErrorState.SizeError;
    }
}
