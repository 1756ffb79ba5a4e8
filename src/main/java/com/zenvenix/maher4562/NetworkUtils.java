package com.zenvenix.maher4562;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    /**
     * @return true while an interface other than loopback is up
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // no interfaces can be read, so there is no network
        }
        return false;
    }
}
