/*
 * Checks a download held in memory: first that the byte array exists and has the expected size,
 * then that its hash matches, returning Success, SizeError or HashError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InternalBytesIo extends AbstractDownFileIo {

    private final ItemTask task;

    public InternalBytesIo(ItemTask task) {
        super(task.downFile);
        this.task = task;
    }

    @Override
    public ErrorState process() {
        ErrorState ret = ErrorState.Success;
        byte[] bytes = task.bytes;
        long len = downFile.size();
        // A size of zero or less skips the length comparison, but a null array always fails.
        if (null == bytes || (bytes.length != len && 0 < len)) {
            ret = ErrorState.SizeError;
        }
        if (ErrorState.Success == ret) {
            // The digest is only computed once the size check has passed.
            if (!(downFile.isHashEquals("NotMD5") || downFile.isHashEquals(bytesDigest(bytes)))) {
                ret = ErrorState.HashError;
            }
        }
        return ret;
    }

    private String bytesDigest(byte[] bytes) {
        String hex = "0";
        String chf = "MD5";
        boolean sha1 = downFile.base.chf.equalsIgnoreCase("sha1");
        if (sha1) {
            chf = "SHA-1";
        }
        try {
            final MessageDigest md = MessageDigest.getInstance(chf);
            md.update(bytes);
            hex = toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hex;
    }

    private String toHex(byte[] bytes) {
        // Signum 1 treats the bytes as unsigned, and a width of twice the length keeps leading
        // zeros. Example: {0x0A, 0xFF} is 2815, formatted with "%04X" as "0AFF" and lower-cased to
        // "0aff".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bi).toLowerCase();
    }
}
