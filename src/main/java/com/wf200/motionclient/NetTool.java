/*
 * Finds IPv4 or IPv6 addresses for the login code: a host name resolved by DNS, or an address on
 * one of this device's own interfaces. Both methods swallow every exception, so a failed lookup
 * and an absent address look the same to the caller.
 */
package com.wf200.motionclient;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network addresses for OnLogin. Each method returns the literal "0.0.0.0" when it has no
 * answer, which OnLogin compares with ==.
 */
public class NetTool
{
    /**
     * Shared by every call on one instance: a lookup that throws or finds no IPv4 address leaves
     * whatever an earlier call stored here.
     */
    private String m_strDnsIP = "0.0.0.0";

    /**
     * IPv4 address of host as text. The lookup runs on a thread of its own, because a device
     * forbids network calls on the UI thread that OnLogin runs on.
     */
    public String getDnsIP(final String host)
    {
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    // A name may resolve to IPv6 addresses first; the loop takes the first IPv4
                    // one and stops.
                    for (InetAddress addr : InetAddress.getAllByName(host)) {
                        if (addr instanceof Inet4Address) {
                            m_strDnsIP = addr.getHostAddress();
                            break;
                        }
                    }
                } catch (Exception e) {
                    ;
                }
            }
        };
        thread.start();
        try {
            // join blocks the caller until the lookup ends, so the method stays synchronous, and
            // it makes the worker's write to m_strDnsIP visible here.
            thread.join();
        } catch (InterruptedException e) {
            ;
        }
        return m_strDnsIP;
    }

    /**
     * This device's first address that is not loopback: IPv6 when bIPv6, else IPv4.
     */
    public String getLocalIpAddress(boolean bIPv6)
    {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // The comparison picks the family: with bIPv6 false, an Inet6Address gives
                    // true != false and is skipped.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet6Address) == bIPv6) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            ;
        }
        return "0.0.0.0";
    }
}
