// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface Dns {
    /**
     * @return the addresses of host, or null to use the system's DNS
     */
    List<InetAddress> lookup(String host) throws UnknownHostException;
}
