/*
 * Turns an exception from a download attempt into the task's finishState, and logs the task's URL,
 * path, range and status when the exception is a socket timeout.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

public class ErrorStateUtil {

    public static void setErrorCode(ItemTask task, Exception e) {
        // State 12 keeps the existing finishState and also skips the timeout log.
        if (12 == task.state) {
            return;
        }
        // 读content时state = -1

        if (e instanceof DnsTimeoutException) {
            task.finishState = ErrorState.DnsTimeout;
        }
        else if (e instanceof UnknownHostException) {
            // 域名无效
            task.finishState = ErrorState.InvalidDomain;
        }
        else if (e instanceof SSLPeerUnverifiedException) {
            task.finishState = ErrorState.LinkError;
        }
        else if (e instanceof ConnectException) {
            task.finishState = ErrorState.LinkError;
        }
        else if (e instanceof InterruptedIOException || e instanceof SocketTimeoutException) {
            // Example: a SocketTimeoutException while task.state is -1 gives ReadContentTimeout;
            // the same exception in any other state gives LinkError.
            task.finishState = task.state == -1 ? ErrorState.ReadContentTimeout : ErrorState.LinkError;
        }
        else if (e instanceof NoNetworkException) {
            task.finishState = ErrorState.LinkError;
        }
        else {
            task.finishState = ErrorState.UnknownError;
        }
        // Runs after finishState is set, so the log line carries the final code; other
        // InterruptedIOException types are not logged.
        if (e instanceof SocketTimeoutException) {
            final DownFile df = task.downFile;
            LogUtil.i("ErrorStateUtil", "(" + android.os.Process.myPid() + ") " + "Download Params=\"" + df.targeturl + " Filepath=\"" + df.filepath + "\" Range=" + task.range + " " + "Status==" + task.finishState.code + " " + "Error=\"timeout\"");
        }
    }

}
