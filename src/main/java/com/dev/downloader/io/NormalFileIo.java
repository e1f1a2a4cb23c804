/*
 * Runs the inherited check and replace on the DownFile's tmp file, and keepForResume decides
 * whether a tmp file that failed the check is deleted.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

import java.io.File;

/**
 * A downloaded file: checked, then moved from its tmp file to its path. A tmp file shorter than the
 * known size is kept for a resume; any other failed tmp file is dropped.
 */
public class NormalFileIo extends AbstractDownFileIo {

    public NormalFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    public ErrorState process() {
        final File tmp = new File(downFile.tmpfilepath);
        if (!tmp.isFile()) {
            // No tmp file is Success only when an earlier run already set dlFinished; otherwise
            // nothing was written, which is WriteFileError.
            return downFile.dlFinished() ? ErrorState.Success : ErrorState.WriteFileError;
        }
        final ErrorState state = check(tmp);
        if (ErrorState.Success != state) {
            if (!keepForResume(state, tmp)) {
                tmp.delete();
            }
            return state;
        }
        return replace(tmp);
    }

    protected boolean keepForResume(ErrorState state, File tmp) {
        // Example: size 1000 and tmp length 600 gives SizeError with 600 < 1000, so the file is
        // kept; a hash error or a tmp at least as long as size is deleted.
        return ErrorState.SizeError == state && tmp.length() < downFile.size();
    }
}
