/*
 * Reports whether any network interface other than loopback is up, by walking the interfaces that
 * java.net lists.
 */
package com.briradex.songs.miido;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, which happens when there are no interfaces, ends the loop and
            // yields false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // Reached when no interface qualifies or when listing them throws a SocketException; both
        // count as no network.
        return false;
    }
}
