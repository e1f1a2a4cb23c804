/*
 * Computes the lower-case hex hash of either the downloaded temp file or the final file by
 * streaming it into a discarding sink. It uses SHA-1 when chf is "sha1" in any case and MD5
 * otherwise. It returns null if anything fails.
 */
package com.dev.downloader.io;

import com.dev.downloader.model.DownFile;
import okio.BufferedSource;
import okio.HashingSink;
import okio.Okio;

import java.io.File;

public class DigestIo {

    private final DownFile downFile;

    public DigestIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public String digestDl() {
        return digest(downFile.tmpfilepath);
    }

    public String digestOg() {
        return digest(downFile.filepath);
    }

    private String digest(String filepath) {
        String hash = null;
        // The file is closed also when reading it fails.
        try (BufferedSource source = Okio.buffer(Okio.source(new File(filepath)))) {
            boolean sha1 = downFile.base.chf.equalsIgnoreCase("sha1");
            HashingSink hashingSink;
            if (sha1) {
                hashingSink = HashingSink.sha1(Okio.blackhole());
            } else {
                hashingSink = HashingSink.md5(Okio.blackhole());
            }
            source.readAll(hashingSink);
            // okio's hex() is lower-case, which is the same form InternalBytesIo produces.
            hash = hashingSink.hash().hex();
            hashingSink.close();
            source.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
}
