/*
 * Same check-then-replace path as NormalFileIo; keepForResume is overridden to return false, so
 * every failed check deletes the tmp file, a short one included.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

import java.io.File;

/**
 * A list file: checked and moved like a normal file, but never resumed, so a failed tmp file is
 * always dropped and the next fetch starts from the beginning.
 */
public class ListFileIo extends NormalFileIo {

    public ListFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    protected boolean keepForResume(ErrorState state, File tmp) {
        return false;
    }
}
