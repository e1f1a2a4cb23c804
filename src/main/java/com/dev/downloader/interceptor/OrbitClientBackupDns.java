/*
 * One shared instance; lookup tests for an IP literal, then tries ConfigModel2.lookupHost, then
 * Dns.SYSTEM, and stores nothing afterwards.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.model.ConfigModel2;
import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolver of the backup clients: the config's host map, else the system resolver, with no
 * per-job cache or timeout, so a retry does not reuse the primary's answers.
 */
public class OrbitClientBackupDns implements Dns {
    private static final OrbitClientBackupDns INSTANCE = new OrbitClientBackupDns();

    public static OrbitClientBackupDns getInstance() {
        return INSTANCE;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // IP literals skip the host map and go straight to Dns.SYSTEM, which parses them without
        // querying a server.
        List<InetAddress> result = OrbitClientDns.isIpLiteral(hostname) ? null : ConfigModel2.lookupHost(hostname);
        return result != null ? result : Dns.SYSTEM.lookup(hostname);
    }
}
