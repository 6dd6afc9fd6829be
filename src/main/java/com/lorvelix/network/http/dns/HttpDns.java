/*
 * An OkHttp Dns that hands every lookup to Dns.SYSTEM, so results and UnknownHostException are the
 * system resolver's.
 */
package com.lorvelix.network.http.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves host names with the system resolver.
 */
public class HttpDns implements Dns {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return Dns.SYSTEM.lookup(hostname);
    }
}
