package com.prinetra.pj;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * @return <code>true</code> when a network interface other than loopback is up
     */
    static boolean isOnline() {
        // Only tells that an interface is up, not that any server can be reached.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Null is checked, as the list may be null when no interface is found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing counts as offline.
            e.printStackTrace();
        }
        return false;
    }
}
