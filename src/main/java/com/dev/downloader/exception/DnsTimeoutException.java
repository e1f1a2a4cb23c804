/*
 * Extends UnknownHostException, so code catching lookup failures also catches timeouts.
 */
package com.dev.downloader.exception;

import java.net.UnknownHostException;

/**
 * A host lookup that did not answer within dns_timeout.
 */
public class DnsTimeoutException extends UnknownHostException {
    public DnsTimeoutException(String host) {
        super(host);
    }
}
